package ist.ac.simulador.nucleo;

/**
 * An input: any change it sees wakes its module. It may be tied to GND or VCC.
 */
public class SInPort extends SPort {

  public SInPort(String id, int bits) {
    super(id, bits);
  }

  public SInPort(String id, int bits, IPortRun run) {
    super(id, bits, run);
  }

  public int getSignalValue() throws SSignalConflictException {
    if (getFixedValue() != -1) {
      // A tie overrides the connection: GND reads 0, VCC all ones of the port's width, e.g. 255
      // for 8 bits.
      return getFixedValue() == 0 ? 0 : ones(getBits());
    }
    return super.getSignalValue();
  }
}
