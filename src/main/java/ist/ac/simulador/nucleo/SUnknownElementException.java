/*
 * Another SException subtype, carrying only an optional message and no state.
 */
package ist.ac.simulador.nucleo;

public class SUnknownElementException extends SException {

  public SUnknownElementException() {
    super();
  }

  public SUnknownElementException(String msg) {
    super(msg);
  }
}
