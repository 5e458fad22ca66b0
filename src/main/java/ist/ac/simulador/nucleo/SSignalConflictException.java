/*
 * An SException subtype with an optional message and nothing else.
 */
package ist.ac.simulador.nucleo;

public class SSignalConflictException extends SException {

  public SSignalConflictException() {
    super();
  }

  public SSignalConflictException(String msg) {
    super(msg);
  }
}
