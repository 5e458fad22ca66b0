/*
 * Checked exception for GUI errors; its message is prefixed with "GUI: ".
 */
package ist.ac.simulador.application;

public class GException extends Exception{
  
  public GException() { }
  
  public GException(String arg) { 
    super("GUI: "+arg);
  }; 
};
