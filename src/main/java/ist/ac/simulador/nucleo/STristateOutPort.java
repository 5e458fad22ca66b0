package ist.ac.simulador.nucleo;

/**
 * An output that can let go of its connection.
 */
public class STristateOutPort extends SOutPort {

  public STristateOutPort(String id, int bits) {
    super(id, bits);
  }

  /**
   * run is passed on to SOutPort as is.
   */
  public STristateOutPort(String id, int bits, IPortRun run) {
    super(id, bits, run);
  }

  /** Drives nothing delay time units from now. */
  public void setModeTristate(int delay) {
    // This only schedules the release, so the port keeps driving until delay elapses.
    release(delay);
  }

  /** Cancels a coming release; once released, the port drives again from its next value. */
  public void setModeActive() {
    cancelRelease();
  }
}
