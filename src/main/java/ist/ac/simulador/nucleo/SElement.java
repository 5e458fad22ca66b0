package ist.ac.simulador.nucleo;

import ist.ac.simulador.confguis.ConfigGui;

/**
 * Root of the simulated elements. The priority orders the updates within one simulation time:
 * modules 0, connections and bridges 1, ports 2.
 */
public abstract class SElement implements Comparable {

  /** No value: nothing drives the signal (high impedance). */
  public static final int Z = -1;
  public static final int MAX_WORD_SIZE = 32;

  private final int fPriority;
  private String fId;
  private String fName;
  private SModule fModule;
  private Object fGUI;
  private ConfigGui fConfigGui;
  private boolean fEnabled = true;

  protected Simulator fSimulator;
  /** True while the element waits in the simulator's set of modified elements. */
  protected boolean fModified;
  protected SElementRegistry fRegistry;
  /**
   * The registry's configuration as last frozen by lockConfig.
   */
  protected Object[] aRegistry;

  public SElement(int priority, String id) {
    fPriority = priority;
    fId = id;
    fName = id;
    fRegistry = new SElementRegistry();
    aRegistry = new Object[0];
  }

  public int getPriority() {
    return fPriority;
  }

  public String getId() {
    return fId;
  }

  public void setId(String id) {
    fId = id;
  }

  /** The id as given, never qualified by the module. */
  public String getStrictId() {
    return fId;
  }

  public String getName() {
    return fName;
  }

  public void setName(String name) {
    fName = name;
  }

  public SModule getModule() {
    return fModule;
  }

  public void setModule(SModule m) {
    fModule = m;
  }

  public Object getGUI() {
    return fGUI;
  }

  public void setGUI(Object gui) {
    fGUI = gui;
  }

  public ConfigGui getConfigGui() {
    return fConfigGui;
  }

  public void setConfigGui(ConfigGui gui) {
    fConfigGui = gui;
  }

  /** A disabled module is woken only by its enable ports (SEnPort and its kind). */
  public void setEnable(boolean enable) {
    fEnabled = enable;
  }

  public boolean isEnabled() {
    return fEnabled;
  }

  public Simulator getSimulator() {
    return fSimulator;
  }

  public void setSimulator(Simulator s) {
    fSimulator = s;
    fRegistry.setSimulator(s);
    // Joining a simulator freezes the order of the sub-elements.
    lockConfig();
  }

  /** Freezes the order of the sub-elements, which events refer to by index. */
  public void lockConfig() {
    aRegistry = fRegistry.getConfig();
  }

  /**
   * Reads the configuration afresh, unlike the frozen aRegistry.
   */
  public Object[] getSubElements() {
    return fRegistry.getConfig();
  }

  /** Asks the simulator to update this element in the current simulation time. */
  public void setModified() {
    if (fSimulator != null) {
      fSimulator.addModifiedElement(this);
    }
  }

  /**
   * The same on behalf of caller, which may not have a lower priority than this element.
   */
  public void setModified(SElement caller) throws SInsufficientPriorityException {
    // Priority numbers are 0 for modules, 1 for connections and 2 for ports, so a port may modify
    // its module but a module may not modify a port.
    if (caller != null && caller.fPriority < fPriority) {
      throw new SInsufficientPriorityException(caller + " can't modify " + this);
    }
    setModified();
  }

  public void setDelayedModify(SElement caller, int delay) {
    if (fSimulator != null) {
      // Delayed modifies all use event index 0, which handleEvent ignores.
      fSimulator.addEvent(delay, 0, this);
    }
  }

  /** Called by the simulator when an event of this element is due. */
  public void handleEvent(int index) {
    setModified();
  }

  public abstract void update() throws SException;

  public void reset() {
    // The simulator's set is touched only while the element is still queued there.
    if (fSimulator != null && fModified) {
      fSimulator.removeModifiedElement(this);
    }
    fModified = false;
    // A reset also re-enables the element.
    fEnabled = true;
    fRegistry.reset();
  }

  /** By priority, then by id; distinct elements never compare equal. */
  public int compareTo(Object o) {
    SElement e = (SElement) o;
    if (e == this) {
      return 0;
    }
    if (fPriority != e.fPriority) {
      return fPriority < e.fPriority ? -1 : 1;
    }
    // String.valueOf lets a null id compare instead of throwing.
    int c = String.valueOf(getId()).compareTo(String.valueOf(e.getId()));
    if (c != 0) {
      return c;
    }
    // The identity hash breaks ties, so sorted sets keep distinct elements that share an id.
    return Integer.compare(System.identityHashCode(this), System.identityHashCode(e));
  }

  public String toString() {
    return "E<" + getId() + ">";
  }
}
