package ist.ac.simulador.nucleo;

/**
 * An element that carries a resolved signal: a connection or a bridge.
 */
public interface IValue {

  /**
   * The resolved value as an int; the broadcast signal also carries strength and mask.
   */
  public int getLastSignal();

  public SSignal getLastBroadcastedSignal();

  /**
   * Schedules this element to be updated delay time units from now on behalf of caller.
   */
  public void setDelayedModify(SElement caller, int delay);
}
