/*
 * A single no-argument action that an implementer runs through execute.
 */
package ist.ac.simulador.nucleo;

public interface IAlarmable {

  public void execute();
}
