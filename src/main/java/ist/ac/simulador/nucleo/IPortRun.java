package ist.ac.simulador.nucleo;

/**
 * Called by a port each time the value it sees changes, with the new value.
 */
public interface IPortRun {

  /**
   * signalValue is the new value seen, Z (-1) when nothing drives the port.
   */
  public void run(int signalValue);
}
