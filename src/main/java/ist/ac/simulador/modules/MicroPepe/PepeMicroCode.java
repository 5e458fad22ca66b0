package ist.ac.simulador.modules.MicroPepe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * The microprogram memory: per micro-address a name, an RTL text and the fields of the
 * microinstruction, grouped in families; a field's key is (family << 4) | field.
 * <p>
 * Control: SEQ next address (NEXT, JUMP to label LBL, IFNOT: to label LBL unless the condition of
 * the instruction's bits 11-8 holds, as in Jcc).
 * Datapath: SELA/SELB operands (registers named by the instruction's a, b or f field, SP, SSP,
 * USP, RE, PC = address of the instruction, NPC = PC+2; constant K, the instruction's b or bits
 * 7-0 signed/unsigned, D8/D12 = 2 x offset, VEC = 2 x exception number), ALU operation, FLG
 * (write Z N C V), SELC destination (PC = jump), WRC result from ALU or MEM, MEM access at REM
 * (read/write, word/byte), LREM (REM := ALU), EXC raise exception n, ACK take the pending
 * exception, MAP (27) dispatch the next instruction through the mapping ROM.
 * <p>
 * Text form, a line per used address: "ADDRESS NAME FIELD=VALUE ... ; RTL" (hexadecimal, only
 * fields not 0, '#' comments).
 */
public class PepeMicroCode {

  /**
   * A key is family << 4 | field. Family 0 is control and family 1 is datapath, so MAP = 0x1B is
   * datapath field 11.
   */
  public static final int SEQ = 0x00, LBL = 0x01, SELA = 0x10, SELB = 0x11, K = 0x12, ALU = 0x13,
      FLG = 0x14, SELC = 0x15, WRC = 0x16, MEM = 0x17, LREM = 0x18, EXC = 0x19, ACK = 0x1A, MAP = 0x1B;

  /**
   * SIZE must be a power of two, because get() masks addresses with it.
   */
  private static final int SIZE = 256;
  private static final String[] FAMILIES = {"Control", "Datapath"};
  private static final String[][] FIELDS = {{"SEQ", "LBL"},
      {"SELA", "SELB", "K", "ALU", "FLG", "SELC", "WRC", "MEM", "LREM", "EXC", "ACK", "MAP"}};
  /**
   * A field's value is the index of its name. Null means a plain hex number. The order must match
   * the decoders: SELA 7/8 is PC/NPC and SELC 8 is the jump.
   */
  private static final String[][][] VALUES = {{{"NEXT", "JUMP", "IFNOT"}, null},
      {{"RA", "RB", "RF", "SP", "SSP", "USP", "RE", "PC", "NPC"},
          {"RB", "RA", "K", "S4", "U4", "S8", "U8", "D8", "D12", "VEC"}, null,
          {"ADD", "ADDC", "SUB", "SUBB", "CMP", "MUL", "DIV", "MOD", "AND", "OR", "XOR", "TEST", "SHL",
              "SHR", "SHRA", "A", "B", "MOVH"}, null,
          {"-", "RA", "RB", "RF", "SP", "SSP", "USP", "RE", "PC"}, {"ALU", "MEM"},
          {"-", "RDW", "RDB", "WRW", "WRB"}, null, null, null, null}};
  /**
   * MAX is the largest hex value each field accepts. For named fields it is the name count minus
   * 1, so SELA with 9 names allows 8.
   */
  private static final int[][] MAX = {{2, 15}, {8, 9, 0xFFFF, 17, 1, 8, 1, 4, 1, 18, 1, 1}};

  /**
   * 32 keys per address hold both families (keys 0-31).
   */
  private final int[][] fields = new int[SIZE][32];
  private final String[] names = new String[SIZE], rtls = new String[SIZE];

  public static int getSize() {
    return SIZE;
  }

  public static int getNFamilies() {
    return FAMILIES.length;
  }

  public static String getFamilyName(int family) {
    return FAMILIES[family];
  }

  public static int getNFields(int family) {
    return FIELDS[family].length;
  }

  public static String getFieldName(int field, int family) {
    return FIELDS[family][field];
  }

  public static String getFieldName(int key) {
    return getFieldName(key & 15, key >> 4);
  }

  public static String value2string(int value, int field, int family) {
    String[] v = VALUES[family][field];
    // Values without a name, or outside the table, print as uppercase hex, so load() reads them
    // back.
    return v != null && value >= 0 && value < v.length ? v[value] : Integer.toHexString(value).toUpperCase();
  }

  public static String value2string(int value, int key) {
    return value2string(value, key & 15, key >> 4);
  }

  /** The value the text gives the field, -1 if none. */
  private static int string2value(String s, int field, int family) {
    String[] v = VALUES[family][field];
    for (int i = 0; v != null && i < v.length; i++) {
      // Names are tried first, case-insensitively, then hex.
      if (v[i].equalsIgnoreCase(s.trim())) return i;
    }
    try {
      int n = Integer.parseInt(s.trim(), 16);
      // Negative values and values over MAX are rejected as -1.
      return n >= 0 && n <= MAX[family][field] ? n : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public int get(int address, int key) {
    return fields[address & (SIZE - 1)][key & 31];
  }

  public String getNamefor(int address) {
    // Out of range and unset addresses give "" rather than null.
    return address < 0 || address >= SIZE || names[address] == null ? "" : names[address];
  }

  public String getRTLfor(int address) {
    return address < 0 || address >= SIZE || rtls[address] == null ? "" : rtls[address];
  }

  public void setNamefor(int address, String name) {
    // Spaces become '_' so the name stays one token in the text form.
    names[address] = name.trim().replace(' ', '_');
  }

  public void setRTLfor(int address, String rtl) {
    rtls[address] = rtl.trim();
  }

  public Object getStringValue(int address, int field, int family) {
    return value2string(get(address, family << 4 | field), field, family);
  }

  public boolean isStringValidFor(String s, int field, int family) {
    return string2value(s, field, family) >= 0;
  }

  public void setStringValue(String s, int field, int address, int family) {
    // Text that string2value rejects stores -1, so check it with isStringValidFor first. Unlike
    // get(), the address is not masked.
    fields[address][family << 4 | field] = string2value(s, field, family);
  }

  /** Reads the text form; addresses it does not list are left empty. */
  public void load(InputStream in) throws IOException {
    for (int a = 0; a < SIZE; a++) {
      java.util.Arrays.fill(fields[a], 0);
      names[a] = rtls[a] = null;
    }
    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    String line;
    for (int n = 1; (line = r.readLine()) != null; n++) {
      int semi = line.indexOf(';');
      // The RTL after ';' is kept out of the split and the '#' stripping, so it may contain '#'
      // and '='.
      String[] t = (semi < 0 ? line : line.substring(0, semi)).replaceAll("#.*", "").trim().split("\\s+");
      if (t[0].isEmpty()) continue;
      try {
        int a = Integer.parseInt(t[0], 16);
        // "-" stands for no name, as save() writes it.
        if (t.length > 1 && !t[1].equals("-")) setNamefor(a, t[1]);
        if (semi >= 0) setRTLfor(a, line.substring(semi + 1));
        for (int i = 2; i < t.length; i++) {
          String[] kv = t[i].split("=");
          int key = key(kv[0]);
          // An unknown field, a missing value or "a=b=c" gives -1, so the line is rejected.
          int v = kv.length == 2 && key >= 0 ? string2value(kv[1], key & 15, key >> 4) : -1;
          if (v < 0) throw new IllegalArgumentException("bad field " + t[i]);
          // A field given twice keeps the last value.
          fields[a][key] = v;
        }
      } catch (RuntimeException e) {
        // A bad hex address or one past 255 also ends here, as an IOException naming the line.
        throw new IOException("microcode line " + n + ": " + e.getMessage());
      }
    }
    r.close();
  }

  private static int key(String name) {
    for (int f = 0; f < FIELDS.length; f++) {
      for (int i = 0; i < FIELDS[f].length; i++) {
        if (FIELDS[f][i].equalsIgnoreCase(name)) return f << 4 | i;
      }
    }
    return -1;
  }

  public void save(PrintWriter w) {
    w.println("# address name field=value ... ; RTL");
    for (int a = 0; a < SIZE; a++) {
      StringBuilder s = new StringBuilder();
      for (int f = 0; f < FIELDS.length; f++) {
        for (int i = 0; i < FIELDS[f].length; i++) {
          int v = fields[a][f << 4 | i];
          // Zero fields are left out because load() defaults them to 0.
          if (v != 0) s.append(' ').append(FIELDS[f][i]).append('=').append(value2string(v, i, f));
        }
      }
      // Addresses with no fields, name or RTL are skipped, matching what load() leaves empty.
      if (s.length() > 0 || names[a] != null || rtls[a] != null) {
        String name = getNamefor(a);
        // For example "05 - SEQ=JUMP LBL=3 ; RTL", where SEQ=JUMP is value 1.
        w.println(String.format("%02X %s%s ; %s", a, name.isEmpty() ? "-" : name, s, getRTLfor(a)));
      }
    }
    w.close();
  }
}
