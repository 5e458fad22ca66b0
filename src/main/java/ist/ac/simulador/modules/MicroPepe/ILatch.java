package ist.ac.simulador.modules.MicroPepe;

/** An exception request, kept until the exception unit takes it. */
public interface ILatch {
  /**
   * The blocks shown call it in update, after write has decided, so requests appear only between
   * clocks.
   */
  void set();
}
