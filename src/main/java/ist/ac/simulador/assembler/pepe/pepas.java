package ist.ac.simulador.assembler.pepe;

import ist.ac.simulador.assembler.IParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assembler of the 16-bit Pepe.
 * <p>
 * Memory is byte addressed and big-endian: a word lies at an even address, its high byte there.
 * Block b holds getBlock(b)[i] at getBlockAddress(b)+2i.
 * <p>
 * Registers: R0-R11, R14, R15 general; R12 = SP (the system stack pointer SSP, or the user one USP
 * when RE.U is set; USP is reached from system mode by MOV Rd,USP / MOV USP,Rs); R13 = RE, the
 * status register: bit 0 Z, 1 N, 2 C, 3 V, 4 O (V raises exception 4 when set), 8-11 IE0-IE3
 * (INT0-3 enabled), 14 U (user mode), 15 IE (interrupts enabled).
 * <p>
 * Every instruction is one 16-bit word: op = bits 15-12, f = bits 11-8, a = bits 7-4, b = bits 3-0.
 * Bits 15-8 alone tell the instruction (the mapping ROM's index).
 * <pre>
 * op 0  f: 0 NOP  1 RET  2 RFE  3 EI  4 DI                        (a = b = 0)
 * op 1  ALU f Ra,Rb     Ra := Ra f Rb
 * op 2  ALU f Ra,k      Ra := Ra f k, k = b sign-extended (-8..7); shifts take b as 0..15
 *       f: 0 ADD 1 ADDC 2 SUB 3 SUBB 4 CMP 5 MUL 6 DIV 7 MOD 8 AND 9 OR A XOR B TEST C SHL D SHR E SHRA
 * op 3  f: 0 MOV Ra,Rb  1 MOV Ra,[Rb]  2 MOV [Ra],Rb  3 MOVB Ra,[Rb]  4 MOVB [Ra],Rb
 *          5 MOV Ra,USP  6 MOV USP,Rb  7 PUSH Rb  8 POP Ra  9 JMP Rb  A CALL Rb   (unused field = 0)
 * op 4  MOVL Rf,k       Rf := k (bits 7-0) sign-extended
 * op 5  MOVH Rf,k       high byte of Rf := k (bits 7-0)
 * op 6  Jcc d           f: 0 JZ 1 JNZ 2 JN 3 JNN 4 JC 5 JNC 6 JV 7 JNV 8 JGT 9 JGE A JLT B JLE
 * op 7  JMP d           op 8  CALL d
 * </pre>
 * d is a signed word offset (bits 7-0 for Jcc, 11-0 for JMP and CALL): target = address + 2 + 2d.
 * Flags: ADD ADDC SUB SUBB CMP set Z N C V (C is the carry, on subtraction the borrow); MUL sets
 * Z N, V when the signed product does not fit 16 bits; DIV MOD (signed) set Z N, divisor 0 raises
 * exception 5; AND OR XOR TEST set Z N; shifts set Z N and C = last bit out. CMP and TEST write no
 * register. Moves set no flag. SHL/SHR/SHRA by register take its bits 3-0.
 * PUSH: SP -= 2, [SP] := Rb. POP: Ra := [SP], SP += 2. CALL pushes the next address; RET pops PC.
 * An exception n pushes RE then the next address on SSP, clears U and IE and jumps to the word at
 * IntBase+2n; RFE pops PC then RE. EI/DI set/clear IE. MOVB reads a byte zero-extended.
 * <p>
 * Source: [label:] [instruction] [; comment]. Operands: R0-R15, SP, RE, USP, [Rn], numbers
 * (12, -3, 0x1F, 0b101, 'c'), labels and constants, joined with + and -. MOV Rd,k gives MOVL for a
 * number in -128..127, otherwise MOVL then MOVH. Directives: NAME EQU k; PLACE address (next words
 * from there, a new block); WORD k,...; STRING "text" or bytes, ... (packed two a word, 0 padded);
 * TABLE n (n zero words).
 */
public class pepas implements IParser {

  /**
   * The index in each list is the f field of the instruction.
   */
  private static final List<String> MISC = Arrays.asList("NOP", "RET", "RFE", "EI", "DI");
  /**
   * Indexes 12 to 14 are the shifts, which take an unsigned constant.
   */
  private static final List<String> ALU = Arrays.asList("ADD", "ADDC", "SUB", "SUBB", "CMP", "MUL",
      "DIV", "MOD", "AND", "OR", "XOR", "TEST", "SHL", "SHR", "SHRA");
  private static final List<String> JCC = Arrays.asList("JZ", "JNZ", "JN", "JNN", "JC", "JNC", "JV",
      "JNV", "JGT", "JGE", "JLT", "JLE");

  /**
   * Applied to the text before the first comma: "loop: ADD R1, R2" gives label loop, mnemonic ADD
   * and first operand R1.
   */
  private static final Pattern LINE = Pattern.compile("(?:(\\w+)\\s*:)?\\s*(\\S*)\\s*(.*)");

  private final List<String> errors = new ArrayList<String>();
  private final List<Integer> addresses = new ArrayList<Integer>();
  private final List<List<Integer>> blocks = new ArrayList<List<Integer>>();
  /**
   * Byte address of each word emitted to the source line that emitted it.
   */
  private final Map<Integer, Integer> lines = new HashMap<Integer, Integer>();
  /**
   * Cleared once per parse, not per pass, so pass 2 knows the labels defined further down in pass
   * 1.
   */
  private final Map<String, Integer> symbols = new HashMap<String, Integer>();
  /**
   * Cleared every pass, so a name is reported as defined twice only within one pass.
   */
  private final Set<String> defined = new HashSet<String>();
  private List<Integer> block;
  private boolean lastPass;
  private int pc, lineNo;

  public boolean parse(File src) throws IOException {
    // ISO-8859-1 maps each byte to one char, so STRING text keeps the file's byte values.
    List<String> text = Files.readAllLines(src.toPath(), StandardCharsets.ISO_8859_1);
    symbols.clear();
    // Pass 1 learns the addresses of labels, pass 2 emits with them; every line must give the same
    // number of words in both passes.
    for (int pass = 1; pass <= 2; pass++) {
      lastPass = pass == 2;
      // Only the errors of pass 2 remain.
      errors.clear();
      addresses.clear();
      blocks.clear();
      lines.clear();
      defined.clear();
      block = null;
      pc = 0;
      for (lineNo = 1; lineNo <= text.size(); lineNo++) {
        try {
          line(text.get(lineNo - 1));
        } catch (IllegalArgumentException e) {
          errors.add("line " + lineNo + ": " + e.getMessage());
        }
      }
    }
    return errors.isEmpty();
  }

  public List<String> getErrors() {
    return errors;
  }

  public int getNumberOfBlocks() {
    return blocks.size();
  }

  public int getBlockAddress(int b) {
    return addresses.get(b);
  }

  public int[] getBlock(int b) {
    return blocks.get(b).stream().mapToInt(Integer::intValue).toArray();
  }

  public int getLineOfAddress(int address) {
    Integer l = lines.get(address);
    return l == null ? -1 : l;
  }

  private void line(String s) {
    List<String> o = split(s);
    if (o.isEmpty()) return;
    Matcher x = LINE.matcher(o.get(0));
    if (!x.matches()) throw new IllegalArgumentException("bad line");
    if (x.group(1) != null) define(x.group(1), pc);
    String m = x.group(2).toUpperCase();
    // "NAME EQU k": the mnemonic field holds the name; a label on the same line still gets the
    // current address.
    if (x.group(3).matches("(?i)EQU\\s.*")) {
      count(o, 1);
      define(x.group(2), value(x.group(3).substring(4)));
      return;
    }
    if (m.isEmpty()) return;
    // The first operand is whatever followed the mnemonic; with nothing there the list is one
    // shorter, so "NOP" has no operands.
    o.set(0, x.group(3));
    if (x.group(3).isEmpty()) o.remove(0);
    int i;
    if ((i = MISC.indexOf(m)) >= 0) {
      count(o, 0);
      // NOP is 0x0000, RET 0x0100, DI 0x0400.
      emit(i << 8);
    } else if ((i = ALU.indexOf(m)) >= 0) {
      count(o, 2);
      int a = reg(o.get(0));
      if (isReg(o.get(1))) {
        emit(0x1000 | i << 8 | a << 4 | reg(o.get(1)));
      } else {
        int k = value(o.get(1));
        // Shifts take 0..15, the others -8..7, both kept in 4 bits: ADD R1,-1 gives 0x201F.
        emit(0x2000 | i << 8 | a << 4 | (i >= 12 ? check(k, 0, 15) : check(k, -8, 7)) & 15);
      }
    } else if ((i = JCC.indexOf(m)) >= 0) {
      count(o, 1);
      // JZ at 0x100 to 0x108 gives d = (0x108 - 0x102) / 2 = 3, that is 0x6003.
      emit(0x6000 | i << 8 | relative(o.get(0), 8));
    } else if (m.equals("MOV") || m.equals("MOVB")) {
      count(o, 2);
      mov(m.equals("MOVB"), o.get(0).toUpperCase(), o.get(1).toUpperCase());
    } else if (m.equals("MOVL") || m.equals("MOVH")) {
      count(o, 2);
      // The register sits in bits 11-8; -128..255 admits both signed and unsigned bytes.
      emit((m.equals("MOVL") ? 0x4000 : 0x5000) | reg(o.get(0)) << 8 | check(value(o.get(1)), -128, 255) & 0xFF);
    } else if (m.equals("PUSH")) {
      count(o, 1);
      emit(0x3700 | reg(o.get(0)));
    } else if (m.equals("POP")) {
      count(o, 1);
      // POP takes its register in bits 7-4, PUSH in bits 3-0.
      emit(0x3800 | reg(o.get(0)) << 4);
    } else if (m.equals("JMP") || m.equals("CALL")) {
      count(o, 1);
      boolean jmp = m.equals("JMP");
      if (isReg(o.get(0)))
        emit((jmp ? 0x3900 : 0x3A00) | reg(o.get(0)));
      else
        emit((jmp ? 0x7000 : 0x8000) | relative(o.get(0), 12));
    } else if (m.equals("PLACE")) {
      count(o, 1);
      pc = check(value(o.get(0)), 0, 0xFFFF);
      if ((pc & 1) != 0) throw new IllegalArgumentException("odd address");
      // The next word opens a new block at the new address.
      block = null;
    } else if (m.equals("WORD")) {
      // Negative values are stored in two's complement: -1 gives 0xFFFF. WORD with no operands
      // emits nothing.
      for (String v : o) emit(check(value(v), -0x8000, 0xFFFF) & 0xFFFF);
    } else if (m.equals("TABLE")) {
      count(o, 1);
      // At most 0x8000 words, the whole 64 KiB space.
      for (int n = check(value(o.get(0)), 0, 0x8000); n > 0; n--) emit(0);
    } else if (m.equals("STRING")) {
      List<Integer> bytes = new ArrayList<Integer>();
      for (String v : o) {
        // Quoted text gives one byte per char; any other operand is one byte value.
        if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
          for (char c : v.substring(1, v.length() - 1).toCharArray()) bytes.add(c & 0xFF);
        else
          bytes.add(check(value(v), -128, 255) & 0xFF);
      }
      // Two bytes a word, the first high; an odd count is padded with 0, so "abc" gives 0x6162
      // then 0x6300.
      for (int n = 0; n < bytes.size(); n += 2)
        emit(bytes.get(n) << 8 | (n + 1 < bytes.size() ? bytes.get(n + 1) : 0));
    } else {
      throw new IllegalArgumentException("unknown instruction " + x.group(2));
    }
  }

  private void mov(boolean bytes, String a, String b) {
    if (a.startsWith("[")) {
      emit((bytes ? 0x3400 : 0x3200) | indirect(a) << 4 | reg(b));
    } else if (b.startsWith("[")) {
      emit((bytes ? 0x3300 : 0x3100) | reg(a) << 4 | indirect(b));
    } else if (bytes) {
      throw new IllegalArgumentException("MOVB needs [Rn]");
    } else if (a.equals("USP")) {
      emit(0x3600 | reg(b));
    } else if (b.equals("USP")) {
      emit(0x3500 | reg(a) << 4);
    } else if (isReg(b)) {
      emit(0x3000 | reg(a) << 4 | reg(b));
    } else {
      // A number in -128..127 needs MOVL only; any other value needs MOVL then MOVH. MOVL
      // sign-extends and MOVH overwrites the high byte, so 0x00FF loads 0xFFFF first and ends as
      // 0x00FF.
      int r = reg(a), k = check(value(b), -0x8000, 0xFFFF);
      // For 0x1234 this gives MOVL 0x34 and then MOVH 0x12.
      emit(0x4000 | r << 8 | k & 0xFF);
      // the size must not depend on labels, which pass 1 may not know yet
      if (!b.matches("-?(0X[0-9A-F]+|0B[01]+|\\d+)") || k < -128 || k > 127)
        emit(0x5000 | r << 8 | k >> 8 & 0xFF);
    }
  }

  /** The operands, split at the commas outside quotes; the comment is cut off first. */
  private List<String> split(String s) {
    List<String> o = new ArrayList<String>();
    StringBuilder t = new StringBuilder();
    char q = 0;
    // The added ';' closes the last operand the same way a comment does.
    for (char c : (s + ";").toCharArray()) {
      if (q == 0 && (c == ';' || c == ',')) {
        // An empty operand between commas or before a trailing comma is an error; a blank or
        // comment-only line gives an empty list.
        if (t.toString().trim().isEmpty() && (c == ',' || !o.isEmpty()))
          throw new IllegalArgumentException("missing operand");
        if (!t.toString().trim().isEmpty()) o.add(t.toString().trim());
        t.setLength(0);
        if (c == ';') break;
        continue;
      }
      // Commas and ';' inside quotes belong to the operand; a quote closes only on its own kind of
      // quote.
      if (q == 0 && (c == '"' || c == '\'')) q = c;
      else if (c == q) q = 0;
      t.append(c);
    }
    return o;
  }

  private void define(String name, int v) {
    // Register names cannot be symbols; symbols are case-insensitive.
    if (!name.matches("[A-Za-z_]\\w*") || isReg(name))
      throw new IllegalArgumentException("bad name " + name);
    name = name.toUpperCase();
    if (!defined.add(name)) throw new IllegalArgumentException(name + " defined twice");
    symbols.put(name, v);
  }

  private void emit(int word) {
    if (block == null) {
      // The first word after the start or after PLACE opens a block at pc.
      addresses.add(pc);
      blocks.add(block = new ArrayList<Integer>());
    }
    block.add(word);
    lines.put(pc, lineNo);
    // Words are two bytes wide and addresses count bytes.
    pc += 2;
  }

  private void count(List<String> o, int n) {
    if (o.size() != n) throw new IllegalArgumentException(n + " operand(s) expected");
  }

  private boolean isReg(String s) {
    // USP is not accepted here; mov handles it alone.
    return s.toUpperCase().matches("R(1[0-5]|[0-9])|SP|RE");
  }

  private int reg(String s) {
    if (!isReg(s)) throw new IllegalArgumentException("register expected: " + s);
    s = s.toUpperCase();
    // SP is R12 and RE is R13.
    return s.equals("SP") ? 12 : s.equals("RE") ? 13 : Integer.parseInt(s.substring(1));
  }

  private int indirect(String s) {
    if (!s.endsWith("]")) throw new IllegalArgumentException("] expected: " + s);
    return reg(s.substring(1, s.length() - 1).trim());
  }

  /** Word offset from the next instruction to the label, in a field of the given bits. */
  private int relative(String s, int bits) {
    // Bytes from the next instruction to the target; the field holds that halved, so the target
    // must be even.
    int d = value(s) - pc - 2;
    if ((d & 1) != 0) throw new IllegalArgumentException("odd target " + s);
    // For 8 bits the offset lies in -128..127 words, masked into the field.
    return check(d >> 1, -(1 << bits - 1), (1 << bits - 1) - 1) & (1 << bits) - 1;
  }

  /** Range errors wait for pass 2, where all labels are known. */
  private int check(int v, int min, int max) {
    // In pass 1 an unknown label reads as 0, so a range check there could fail wrongly.
    if (lastPass && (v < min || v > max))
      throw new IllegalArgumentException(v + " out of range " + min + ".." + max);
    return v;
  }

  private int value(String s) {
    int v = 0, sign = 1, terms = 0;
    s = s.trim();
    // Splits at each sign and keeps it: "A+4-2" gives A, +, 4, -, 2.
    for (String t : s.split("(?=[+-])|(?<=[+-])")) {
      t = t.trim();
      if (t.equals("+") || t.equals("-")) {
        // Signs in a row combine: "5--3" gives 8, and a leading '-' negates the first term.
        sign = t.equals("-") ? -sign : sign;
        continue;
      }
      v += sign * term(t);
      sign = 1;
      terms++;
    }
    if (terms == 0) throw new IllegalArgumentException("value expected: " + s);
    return v;
  }

  private int term(String t) {
    try {
      // A quoted char gives its code.
      if (t.length() == 3 && t.charAt(0) == '\'' && t.charAt(2) == '\'') return t.charAt(1);
      if (t.toLowerCase().startsWith("0x")) return Integer.parseInt(t.substring(2), 16);
      if (t.toLowerCase().startsWith("0b")) return Integer.parseInt(t.substring(2), 2);
      if (Character.isDigit(t.charAt(0))) return Integer.parseInt(t);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("bad number " + t);
    }
    Integer v = symbols.get(t.toUpperCase());
    // In pass 1 an unknown symbol counts as 0 so the pass can go on; pass 2 reports it.
    if (v == null && lastPass) throw new IllegalArgumentException("unknown symbol " + t);
    return v == null ? 0 : v;
  }
}
