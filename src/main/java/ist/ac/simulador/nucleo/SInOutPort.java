package ist.ac.simulador.nucleo;

/**
 * A bidirectional port: an input that may drive its connection while in output mode. It starts
 * as an input.
 */
public class SInOutPort extends SPort {

  private boolean fOutput = false;

  public SInOutPort(String id, int bits) {
    super(id, bits);
  }

  /** Output at once; it drives from its next value on. */
  public void setModeOutput() {
    // Otherwise a release already scheduled would later turn the port back into an input.
    cancelRelease();
    fOutput = true;
  }

  /** Lets go of the connection delay time units from now, and is an input again from then. */
  public void setModeInput(int delay) {
    release(delay);
  }

  public boolean isOutput() {
    // Takes due drives first, so a release that has fallen due already reads as input.
    advance();
    return fOutput;
  }

  protected void released() {
    fOutput = false;
  }

  public void reset() {
    super.reset();
    fOutput = false;
  }
}
