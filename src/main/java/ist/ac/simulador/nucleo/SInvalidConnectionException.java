/*
 * Thrown by SPort.addConnection when the port already has another connection.
 */
package ist.ac.simulador.nucleo;

public class SInvalidConnectionException extends SException {

  public SInvalidConnectionException() {
    super();
  }

  public SInvalidConnectionException(String msg) {
    super(msg);
  }
}
