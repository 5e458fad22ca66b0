package ist.ac.simulador.nucleo;

/**
 * An enable input whose undriven bits read 1.
 */
public class SPullUpEnPort extends SEnPort {

  public SPullUpEnPort(String id, int bits) {
    super(id, bits);
  }

  /**
   * Bits that nothing drives read as all ones, across the whole port width.
   */
  protected int floating() {
    return ones(getBits());
  }
}
