package ist.ac.simulador.nucleo;

/**
 * An input that wakes its module only on a rising edge of bit 0.
 */
public class SEdgeTriggerPort extends SInPort {

  public SEdgeTriggerPort(String id, int bits) {
    super(id, bits);
  }

  protected boolean triggers(int old, int nv) {
    // Z counts as low, so bit 0 going from Z to 1 is a rising edge.
    return (nv & 1) == 1 && (old == Z || (old & 1) == 0);
  }
}
