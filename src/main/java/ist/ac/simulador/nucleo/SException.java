/*
 * Checked base exception extended by the simulator's other exceptions; message optional.
 */
package ist.ac.simulador.nucleo;

public class SException extends Exception {

  public SException() {
    super();
  }

  public SException(String msg) {
    super(msg);
  }
}
