package ist.ac.simulador.nucleo;

/**
 * An input whose undriven bits read 0.
 */
public class SPullDownInPort extends SInPort {

  public SPullDownInPort(String id, int bits) {
    super(id, bits);
  }

  /**
   * Bits that nothing drives read 0, so a floating input counts as low.
   */
  protected int floating() {
    return 0;
  }
}
