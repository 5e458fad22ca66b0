package ist.ac.simulador.assembler;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A processor's assembler: turns a source file into blocks of memory words, each block placed at
 * its start address.
 */
public interface IParser {

  /** Assembles src; false when it found errors. */
  public boolean parse(File src) throws IOException;

  /** One message per error, each starting with its source line: "line 12: ...". */
  public List<String> getErrors();

  /**
   * Valid after parse; blocks are indexed from 0 to this count minus 1.
   */
  public int getNumberOfBlocks();

  /**
   * Byte address of the block's first word.
   */
  public int getBlockAddress(int block);

  /**
   * One int per word, the words of the block in address order.
   */
  public int[] getBlock(int block);

  /** Source line (from 1) of the instruction at address, -1 if none. */
  public int getLineOfAddress(int address);
}
