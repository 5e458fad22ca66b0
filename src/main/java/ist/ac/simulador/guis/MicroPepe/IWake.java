package ist.ac.simulador.guis.MicroPepe;

/** Something of a window that refreshes itself when woken. */
public interface IWake {
  /**
   * Rereads what the window shows; GuiMicroPepe calls it again after a reset while it is visible.
   */
  void wake();
}
