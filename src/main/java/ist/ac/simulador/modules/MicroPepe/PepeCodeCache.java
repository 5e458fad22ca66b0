package ist.ac.simulador.modules.MicroPepe;

/**
 * The code cache: direct mapped, a word a line, 2^auxRegs[1] lines (one line is just the fetch
 * buffer). It gives the word at the PC once it has it, fetching it through the memory interface
 * otherwise. An odd PC raises exception 10 (the word at PC-1 is fetched).
 */
public class PepeCodeCache {

  private IValue pc, wait, data;
  private ILatch odd;
  private PepeRegisterBank rb;
  /**
   * The tag -1 never equals an address, so the first fetch misses.
   */
  private int[] tags = {-1}, words = {0};
  private int fill, word;
  private boolean raise;

  public void setValues(IValue PC, IValue I_MEM_ESPERA, IValue MEM_ENTR, ILatch e18, ILatch e16, ILatch e10,
      ILatch e12, PepeRegisterBank rb, PepeRegisterBank rb2) {
    pc = PC;
    wait = I_MEM_ESPERA;
    data = MEM_ENTR;
    odd = e10;
    this.rb = rb;
  }

  private int address() {
    // Bit 0 is dropped, so an odd PC fetches the word at PC-1.
    return pc.get() & 0xFFFE;
  }

  private int line(int a) {
    return a >> 1 & tags.length - 1;
  }

  private boolean hit() {
    return tags[line(address())] == address();
  }

  public IValue getI_SAIDA() {
    return () -> words[line(address())];
  }

  public IValue getI_OK() {
    return () -> hit() ? 1 : 0;
  }

  public IValue getI_ACESSO() {
    return () -> hit() ? 0 : 1;
  }

  public IValue getI_MEM_LE() {
    return () -> 1;
  }

  public IValue getI_MEM_BARR_END() {
    return () -> address();
  }

  public void write() {
    // Filled only on a miss while memory is not waiting; -1 means nothing to fill.
    fill = !hit() && wait.get() == 0 ? address() : -1;
    word = data.get();
    raise = (pc.get() & 1) != 0;
  }

  public void update() {
    if (fill >= 0) {
      tags[line(fill)] = fill;
      words[line(fill)] = word;
    }
    if (raise) odd.set();
  }

  public void reset() {
    // The size comes from AUX1, capped at 2^10 lines, with 1 line before rb is set; the contents
    // are emptied.
    int n = 1 << Math.min(rb == null ? 0 : rb.auxRegs[1], 10);
    tags = new int[n];
    words = new int[n];
    java.util.Arrays.fill(tags, -1);
  }
}
