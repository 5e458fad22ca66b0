package ist.ac.simulador.nucleo;

/**
 * An output: it drives its connection and reads back what it drives. It sees the connection
 * only when strongly aware.
 */
public class SOutPort extends SPort {

  public SOutPort(String id, int bits) {
    super(id, bits);
  }

  public SOutPort(String id, int bits, IPortRun run) {
    super(id, bits, run);
  }

  protected boolean listens() {
    return fStrongAwareness;
  }

  public int getSignalValue() throws SSignalConflictException {
    // Reads back what it drives, Z when it drives nothing, never the connection.
    return getDrivenValue();
  }
}
