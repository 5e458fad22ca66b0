package ist.ac.simulador.application;

/**
 * Where the simulation reports its trace and error messages.
 */
public interface IMessager {

  public void dbgMsg(String msg);

  /**
   * An error, to be shown apart from trace messages.
   */
  public void dbgErrorMsg(String msg);
}
