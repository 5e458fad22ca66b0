package ist.ac.simulador.application;

/**
 * The program that runs the simulation and hosts the modules' windows.
 */
public interface ISimulatorOrchestrator {

  /**
   * Where the modules send their messages; AppSimulador returns itself.
   */
  public IMessager getMessager();
}
