package ist.ac.simulador.nucleo;

/**
 * An edge triggered input that wakes its module even while the module is disabled.
 */
public class SEnEdgeTriggerPort extends SEdgeTriggerPort {

  public SEnEdgeTriggerPort(String id, int bits) {
    super(id, bits);
  }

  /**
   * It wakes a disabled module, but only on the rising edge.
   */
  protected boolean isEnablePort() {
    return true;
  }
}
