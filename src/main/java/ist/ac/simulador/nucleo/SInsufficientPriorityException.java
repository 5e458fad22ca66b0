/*
 * Thrown when an element of lower priority tries to modify another.
 */
package ist.ac.simulador.nucleo;

public class SInsufficientPriorityException extends SException {

  public SInsufficientPriorityException() {
    super();
  }

  public SInsufficientPriorityException(String msg) {
    super(msg);
  }
}
