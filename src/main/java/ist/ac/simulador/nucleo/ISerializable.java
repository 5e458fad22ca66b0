/*
 * Writes an object as text with an indent, and reads it back from tokens.
 */
package ist.ac.simulador.nucleo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public interface ISerializable {

  public void save(PrintWriter w, String tab);

  public void load(StreamTokenizer in) throws SParserException, IOException;
}
