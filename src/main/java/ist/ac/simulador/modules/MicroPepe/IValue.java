package ist.ac.simulador.modules.MicroPepe;

/** A signal of the processor's inside, read when it is needed. */
public interface IValue {
  /**
   * The blocks return lambdas, so each call reads their current state.
   */
  int get();
}
