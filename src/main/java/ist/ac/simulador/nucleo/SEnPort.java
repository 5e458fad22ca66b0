package ist.ac.simulador.nucleo;

/**
 * An enable input (chip select, read, write, reset): it wakes its module even while the module
 * is disabled.
 */
public class SEnPort extends SInPort {

  public SEnPort(String id, int bits) {
    super(id, bits);
  }

  /**
   * Any change on this port wakes its module, enabled or not.
   */
  protected boolean isEnablePort() {
    return true;
  }
}
