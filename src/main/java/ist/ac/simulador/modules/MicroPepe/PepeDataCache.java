package ist.ac.simulador.modules.MicroPepe;

import static ist.ac.simulador.modules.MicroPepe.PepeMicroCode.*;

/**
 * The data cache of the write stage: the access the microinstruction asks for (MEM) at REM,
 * writing the ALU result. Direct mapped, a word a line, 2^auxRegs[2] lines or none when 0; writes
 * go through to memory. D_ESPERA holds the pipeline until the access is done. A word at an odd
 * address raises exception 9 (the word at REM-1 is used).
 */
public class PepeDataCache {

  private IValues ctl;
  private IValue rem, out, wait, data;
  private ILatch odd;
  private PepeRegisterBank rb;
  private int[] tags = {}, words = {};
  private int fill, word;
  private boolean raise;

  public void setValues(IValues rsa_control, IValue REM, IValue rsa_saida_alu, IValue D_MEM_ESPERA, IValue MEM_ENTR,
      ILatch e13, ILatch e17, ILatch e15, ILatch e9, ILatch e11, ILatch e7, PepeRegisterBank rb,
      PepeRegisterBank rb2) {
    ctl = rsa_control;
    rem = REM;
    out = rsa_saida_alu;
    wait = D_MEM_ESPERA;
    data = MEM_ENTR;
    odd = e9;
    this.rb = rb;
  }

  /** 0 none, 1 read word, 2 read byte, 3 write word, 4 write byte */
  private int op() {
    return ctl.get(MEM);
  }

  private int address() {
    // Word accesses clear bit 0 and byte accesses keep it. A word read at REM 0x1235 uses 0x1234.
    return rem.get() & (op() == 2 || op() == 4 ? 0xFFFF : 0xFFFE);
  }

  private int line() {
    // The line is the word index modulo the number of lines, which is a power of two. Callers test
    // tags.length > 0 first, because with no lines the mask is -1.
    return address() >> 1 & tags.length - 1;
  }

  private boolean hit() {
    // Only reads can hit, so a write always goes to memory. An empty tag (-1) never equals a
    // masked address.
    return tags.length > 0 && (op() == 1 || op() == 2) && tags[line()] == (address() & 0xFFFE);
  }

  private int wordRead() {
    return hit() ? words[line()] : data.get();
  }

  public IValue getD_ESPERA() {
    // The wait comes only from memory, so a hit never stalls the pipeline.
    return () -> op() != 0 && !hit() && wait.get() == 1 ? 1 : 0;
  }

  public IValue getD_SAIDA() {
    // On a byte read the even address gives the high byte. For the word 0xABCD, 0x1234 reads 0xAB
    // and 0x1235 reads 0xCD.
    return () -> op() != 2 ? wordRead() : ((address() & 1) == 0 ? wordRead() >> 8 : wordRead()) & 0xFF;
  }

  public IValue getD_ACESSO() {
    return () -> op() != 0 && !hit() ? 1 : 0;
  }

  public IValue getD_MEM_BA() {
    return () -> op() == 2 || op() == 4 ? 1 : 0;
  }

  public IValue getD_MEM_LE() {
    return () -> op() == 1 || op() == 2 ? 1 : 0;
  }

  public IValue getD_MEM_ESCR() {
    return () -> op() >= 3 ? 1 : 0;
  }

  public IValue getD_MEM_BARR_END() {
    return () -> address();
  }

  public IValue getD_MEM_SAIDA() {
    return () -> out.get() & (op() == 4 ? 0xFF : 0xFFFF);
  }

  /** On the clock that ends an access: fills the line on a word read, updates it on a write. */
  public void write() {
    int o = op(), a = address();
    boolean done = o != 0 && getD_ESPERA().get() == 0;
    fill = -1;
    // A word read fills its line. A write updates the line only if the line already holds that
    // word (no fill on write). Byte reads never fill.
    if (done && tags.length > 0 && (o == 1 || o >= 3 && tags[line()] == (a & 0xFFFE))) {
      fill = a & 0xFFFE;
      int v = out.get();
      // A byte write merges into the cached word. At an even address it replaces bits 15-8, at an
      // odd one bits 7-0.
      word = o == 1 ? wordRead() : o == 3 ? v : (a & 1) == 0 ? words[line()] & 0xFF | (v & 0xFF) << 8
          : words[line()] & 0xFF00 | v & 0xFF;
    }
    // This tests REM itself, because address() has already cleared bit 0 for word accesses.
    raise = done && (o == 1 || o == 3) && (rem.get() & 1) != 0;
  }

  public void update() {
    if (fill >= 0) {
      tags[fill >> 1 & tags.length - 1] = fill;
      words[fill >> 1 & tags.length - 1] = word;
    }
    if (raise) odd.set();
  }

  public void reset() {
    // The cache is capped at 2^10 = 1024 lines. With no register bank there is no cache.
    int n = rb == null || rb.auxRegs[2] == 0 ? 0 : 1 << Math.min(rb.auxRegs[2], 10);
    tags = new int[n];
    words = new int[n];
    java.util.Arrays.fill(tags, -1);
  }
}
