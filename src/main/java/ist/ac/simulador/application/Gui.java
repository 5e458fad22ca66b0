/*
 * Base frame for a module's window, bound to one simulator orchestrator and to one element of the
 * class given at construction. setParent and setBaseElement check those types and throw GException
 * when they do not match. reportMsg passes text to the orchestrator's messager, or does nothing
 * when no orchestrator is set.
 */
package ist.ac.simulador.application;

import ist.ac.simulador.nucleo.SElement;

import javax.swing.JFrame;

public class Gui extends JFrame  {

  protected ISimulatorOrchestrator simulator=null;
  protected SElement element=null;
  private static final long serialVersionUID = 3012006L;
  private Class elementClass=null ;
  protected boolean  isShowing=false ;
  
  public Gui(Class cls) {
    elementClass=cls;
  };
  
  public void wake() { }
  
  public SElement getBaseElement() {
    return element;
  };
  
  public ISimulatorOrchestrator getSimulation() {
    return simulator;
  };
  
  public void setParent(Object cmp) throws GException{
    if (!ISimulatorOrchestrator.class.isAssignableFrom(cmp.getClass()) )
      throw new GException("Parent / Gui mismatch");
    simulator=(ISimulatorOrchestrator)cmp;
  };
  
  public void setBaseElement(SElement e) throws GException {
    if (e==null) {
      element=null;
      return;
    };
    // Accepts an element of the given class or of any subclass. A null element clears the binding
    // and leaves the title unchanged.
    if (!elementClass.isInstance(e)) throw new GException("Module / Gui msimatch");
    element=e;
    setTitle(e.getName());
  };
  
  public void setVisible(boolean v) {
    // isShowing becomes true the first time the window is shown, and nothing in this class sets it
    // back to false.
    if (v && !isShowing) {
      isShowing=true;
    };
    super.setVisible(v);
  };
 
  private void exitForm(java.awt.event.WindowEvent evt) {                                                
      setVisible(false);
  };
  
  protected void reportMsg(String msg) {
    if (simulator==null) return;
    simulator.getMessager().dbgErrorMsg(msg);
  };
  
  public String toString() {
    return "GUI for: "+(element==null ? "(null)" : element.getName());
  };

  public void reset() {
    setVisible(false);
  }
  
} //--- Gui
