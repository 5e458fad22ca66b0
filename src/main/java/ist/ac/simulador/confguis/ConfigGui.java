package ist.ac.simulador.confguis;

import ist.ac.simulador.nucleo.SElement;

import javax.swing.JFrame;

/**
 * Base of the property dialogs: a window that edits one element. update() loads the element's
 * values into the dialog before it is shown.
 */
public abstract class ConfigGui extends JFrame {

  private SElement element;

  public ConfigGui() {
    // Closing only hides the window, so it can be shown again after update().
    setDefaultCloseOperation(HIDE_ON_CLOSE);
  }

  public void setElement(SElement e) {
    element = e;
  }

  public SElement getElement() {
    return element;
  }

  public abstract void update();
}
