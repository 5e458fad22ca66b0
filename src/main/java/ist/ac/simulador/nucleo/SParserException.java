/*
 * Reports a load failure; ISerializable.load declares it beside IOException.
 */
package ist.ac.simulador.nucleo;

public class SParserException extends SException {

  public SParserException() {
    super();
  }

  public SParserException(String msg) {
    super(msg);
  }
}
