package ist.ac.simulador.nucleo;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.application.IMessager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Event driven simulator of a circuit (an SCompoundModule and all it holds).
 * <p>
 * Each simulation time runs in delta cycles: the events due are handed to their elements, then
 * the modified connections and bridges are resolved, then the modified modules are updated. New
 * work at the same time (events of delay 0, modules marked again) runs in the next delta cycle;
 * then the time moves to the next event. Windows and alarms may mark elements from other threads.
 */
public class Simulator implements IMessager {

  /**
   * This bounds the delta cycles at one time, so a circuit that never settles stops the run
   * instead of hanging it.
   */
  private static final int MAX_DELTAS = 1000;
  /**
   * In milliseconds: the longest idle wait, and the shortest gap between window refreshes.
   */
  private static final long WAKE_PERIOD = 50;

  private long fTime = 0;
  /**
   * Keyed by absolute time, so firstKey is the next time due; events at one time keep the order
   * they were added in.
   */
  private final TreeMap<Long, List<SEvent>> fEvents = new TreeMap<Long, List<SEvent>>();
  /**
   * Insertion order keeps elements updated in marking order; with the fModified flag, an element
   * is never queued twice.
   */
  private final LinkedHashSet<SElement> fModified = new LinkedHashSet<SElement>();
  private final List<SElement> fElements = new ArrayList<SElement>();
  /**
   * This lock serialises step, attach, reset and wakeGuis, while "this" guards only the queues, so
   * other threads can add work during a step. Take fStepLock before "this", never the other way.
   */
  private final Object fStepLock = new Object();
  private IMessager fMessager = null;
  private volatile boolean fRunning = false;
  private Thread fThread = null;
  private long fLastWake = 0;
  private final List<Runnable> fListeners = new CopyOnWriteArrayList<Runnable>();

  public long getTime() {
    return fTime;
  }

  public void setMessager(IMessager m) {
    fMessager = m;
  }

  public void dbgMsg(String msg) {
    if (fMessager != null) {
      fMessager.dbgMsg(msg);
    } else {
      System.out.println(msg);
    }
  }

  public void dbgErrorMsg(String msg) {
    if (fMessager != null) {
      fMessager.dbgErrorMsg(msg);
    } else {
      System.err.println(msg);
    }
  }

  /** Binds the simulator to every module, connection and bridge of the circuit. */
  public void attach(SCompoundModule root) {
    synchronized (fStepLock) {
      fElements.clear();
      collect(root);
      for (SElement e : fElements) {
        // Elements already bound to this simulator only get their configuration locked.
        if (e.getSimulator() != this) {
          e.setSimulator(this);
        } else {
          e.lockConfig();
        }
      }
    }
  }

  private void collect(SCompoundModule cm) {
    fElements.add(cm);
    for (Enumeration en = cm.getConnections(); en.hasMoreElements();) {
      fElements.add((SElement) en.nextElement());
    }
    for (Enumeration en = cm.getBridges(); en.hasMoreElements();) {
      fElements.add((SElement) en.nextElement());
    }
    for (Enumeration en = cm.getModules(); en.hasMoreElements();) {
      SModule m = (SModule) en.nextElement();
      if (m instanceof SCompoundModule) {
        collect((SCompoundModule) m);
      } else {
        fElements.add(m);
      }
    }
  }

  /**
   * Back to time 0: every element is reset, then all of them are marked so that the first step
   * propagates the initial values and gives each module its first update.
   */
  public void reset() {
    boolean running = isRunning();
    // The thread is stopped first so it cannot step while the queues are cleared; it is restarted
    // at the end if it was running.
    stop();
    synchronized (fStepLock) {
      synchronized (this) {
        fTime = 0;
        fEvents.clear();
        // The flags must be cleared too, or addModifiedElement would skip these elements from now
        // on.
        for (SElement e : fModified) {
          e.fModified = false;
        }
        fModified.clear();
      }
      for (SElement e : fElements) {
        e.reset();
      }
      // Every element is marked only after all are reset, so no update sees an element that is
      // still unreset.
      for (SElement e : fElements) {
        e.setModified();
      }
    }
    if (running) {
      start();
    }
  }

  /** The element gets handleEvent(index) delay time units from now. */
  public synchronized void addEvent(int delay, int index, SElement e) {
    // A negative delay counts as 0: the event runs in the next delta cycle of the current time. At
    // time 10, a delay of 5 gives time 15.
    long t = fTime + Math.max(0, delay);
    List<SEvent> l = fEvents.get(t);
    if (l == null) {
      fEvents.put(t, l = new ArrayList<SEvent>());
    }
    l.add(new SEvent(t, index, e));
    // This wakes run() from its idle wait.
    notifyAll();
  }

  public synchronized void addModifiedElement(SElement e) {
    if (!e.fModified) {
      e.fModified = true;
      fModified.add(e);
      notifyAll();
    }
  }

  public synchronized void removeModifiedElement(SElement e) {
    fModified.remove(e);
    e.fModified = false;
  }

  private synchronized boolean idle() {
    return fModified.isEmpty() && fEvents.isEmpty();
  }

  private synchronized List<SEvent> takeEvents() {
    List<SEvent> l = fEvents.remove(fTime);
    return l == null ? new ArrayList<SEvent>() : l;
  }

  /** Takes the modified connections and bridges (first) or modules. */
  private synchronized List<SElement> takeModified(boolean first) {
    List<SElement> l = new ArrayList<SElement>();
    for (Iterator<SElement> it = fModified.iterator(); it.hasNext();) {
      SElement e = it.next();
      // Elements with priority above 0 are taken on the first pass and the rest on the second.
      if ((e.getPriority() > 0) == first) {
        it.remove();
        e.fModified = false;
        l.add(e);
      }
    }
    return l;
  }

  private synchronized boolean moreNow() {
    return !fModified.isEmpty() || fEvents.containsKey(fTime);
  }

  /** Runs the next simulation time to the end; false when there is nothing to do. */
  public boolean step() {
    synchronized (fStepLock) {
      synchronized (this) {
        // Work marked at the current time runs before time moves on, as after reset at time 0.
        if (fModified.isEmpty()) {
          if (fEvents.isEmpty()) {
            return false;
          }
          fTime = fEvents.firstKey();
        }
      }
      // This is checked again after each delta cycle, so delay-0 events and elements marked again
      // run at this same time.
      for (int delta = 0; moreNow(); delta++) {
        if (delta == MAX_DELTAS) {
          dbgErrorMsg("Simulation does not settle at time " + fTime + ": stopped");
          // This ends the run loop, but step still returns true.
          fRunning = false;
          break;
        }
        for (SEvent ev : takeEvents()) {
          // A failing element is reported and the other events still run.
          try {
            ev.getElement().handleEvent(ev.getSignalValue());
          } catch (RuntimeException ex) {
            dbgErrorMsg(ev.getElement() + ": " + ex);
          }
        }
        // Connections and bridges are resolved before modules update, so modules read values
        // settled in this cycle.
        update(takeModified(true));
        update(takeModified(false));
      }
      // Listeners run once per time, after it settles, with fStepLock held.
      for (Runnable r : fListeners) {
        r.run();
      }
      return true;
    }
  }

  private void update(List<SElement> elements) {
    for (SElement e : elements) {
      try {
        e.update();
      } catch (SException ex) {
        dbgErrorMsg(ex.toString());
      } catch (RuntimeException ex) {
        dbgErrorMsg(e + ": " + ex);
      }
    }
  }

  /** r runs on the simulator's thread at the end of each simulation time (breakpoints). */
  public void addStepListener(Runnable r) {
    fListeners.add(r);
  }

  public void removeStepListener(Runnable r) {
    fListeners.remove(r);
  }

  public boolean isRunning() {
    return fRunning;
  }

  /** Runs on a thread of its own until stopped, waiting while there is nothing to do. */
  public synchronized void start() {
    // A second start while running does nothing.
    if (fRunning) {
      return;
    }
    fRunning = true;
    fThread = new Thread(this::run, "Simulator");
    // As a daemon thread, the simulator does not keep the JVM alive.
    fThread.setDaemon(true);
    fThread.start();
  }

  public void stop() {
    Thread t;
    synchronized (this) {
      fRunning = false;
      t = fThread;
      fThread = null;
      notifyAll();
    }
    // Called on the simulator thread itself (from a listener), joining would wait forever, so the
    // join is skipped.
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    wakeGuis();
  }

  private void run() {
    boolean shown = true;
    while (fRunning) {
      synchronized (this) {
        // The wait is bounded and stop notifies, so a stop is seen quickly.
        if (idle()) {
          try {
            wait(WAKE_PERIOD);
          } catch (InterruptedException ex) {
            return;
          }
        }
      }
      // fRunning is checked again because stop may have come during the wait.
      if (fRunning && step()) {
        shown = false;
      }
      // Windows refresh at most once per WAKE_PERIOD, and only after a step has run since the last
      // refresh.
      if (!shown && System.currentTimeMillis() - fLastWake >= WAKE_PERIOD) {
        wakeGuis();
        shown = true;
      }
    }
  }

  /** Refreshes the windows of the modules that are showing. */
  public void wakeGuis() {
    fLastWake = System.currentTimeMillis();
    final List<Gui> guis = new ArrayList<Gui>();
    // The windows are gathered under the lock but touched later, outside it.
    synchronized (fStepLock) {
      for (SElement e : fElements) {
        if (e.getGUI() instanceof Gui) {
          guis.add((Gui) e.getGUI());
        }
      }
    }
    // Swing components are used only on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (Gui g : guis) {
          if (g.isVisible()) {
            g.wake();
          }
        }
      }
    });
  }
}
