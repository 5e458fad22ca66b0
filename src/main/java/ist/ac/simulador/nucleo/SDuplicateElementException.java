/*
 * Simulator exception, with or without a message, declared by ILink.addConnection.
 */
package ist.ac.simulador.nucleo;

public class SDuplicateElementException extends SException {

  public SDuplicateElementException() {
    super();
  }

  public SDuplicateElementException(String msg) {
    super(msg);
  }
}
