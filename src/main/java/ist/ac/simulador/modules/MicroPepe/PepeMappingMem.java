package ist.ac.simulador.modules.MicroPepe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * A table of micro-addresses: the mapping ROM (bits 15-8 of an instruction to the address of its
 * microcode) or the label memory (label to address). Text form, hexadecimal: "INDEX ADDRESS" or
 * "FIRST-LAST ADDRESS" a line, later lines overriding earlier ones, '#' comments.
 */
public class PepeMappingMem {

  private final int[] table;

  public PepeMappingMem(int size) {
    table = new int[size];
  }

  public int getSize() {
    return table.length;
  }

  public int get(int i) {
    // The table size must be a power of two for this mask to wrap indexes.
    return table[i & (table.length - 1)];
  }

  /** Returns the previous address. */
  public int set(int i, int address) {
    int old = get(i);
    // Addresses wrap to the microprogram size (256).
    table[i & (table.length - 1)] = address & (PepeMicroCode.getSize() - 1);
    return old;
  }

  public void load(InputStream in) throws IOException {
    // Indexes the text does not list map to address 0.
    java.util.Arrays.fill(table, 0);
    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    String line;
    for (int n = 1; (line = r.readLine()) != null; n++) {
      // Splitting on '-' too turns "10-1F 040" into three tokens and "10 040" into two. A lone
      // index is then both first and last, and a line with one token fails.
      String[] t = line.replaceAll("#.*", "").trim().split("[\\s-]+");
      if (t[0].isEmpty()) continue;
      try {
        int v = Integer.parseInt(t[t.length - 1], 16);
        for (int i = Integer.parseInt(t[0], 16); i <= Integer.parseInt(t[t.length - 2], 16); i++) set(i, v);
      } catch (RuntimeException e) {
        throw new IOException("line " + n + ": " + line);
      }
    }
    r.close();
  }

  public void save(PrintWriter w) {
    for (int i = 0, j; i < table.length; i = j) {
      // j ends past the run of entries equal to table[i].
      for (j = i + 1; j < table.length && table[j] == table[i]; j++) {
      }
      // "%3$" skips the unused end index on single entries. Entries 10-1F at 0x040 save as "10-1F
      // 040".
      w.println(String.format(j > i + 1 ? "%02X-%02X %03X" : "%02X %3$03X", i, j - 1, table[i]));
    }
    w.close();
  }
}
