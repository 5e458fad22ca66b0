package ist.ac.simulador;

import ist.ac.simulador.application.IMessager;
import ist.ac.simulador.nucleo.SCompoundModule;
import ist.ac.simulador.nucleo.SConnection;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.Simulator;

import java.util.ArrayList;
import java.util.List;

/**
 * A circuit for tests: modules, wires between ports, and a simulator whose error messages are
 * kept in errors.
 */
public class Bench implements IMessager {

  public final SCompoundModule circuit = new SCompoundModule("bench");
  public final Simulator sim = new Simulator();
  public final List<String> errors = new ArrayList<>();

  /** A module of the test's own: the test drives and reads its ports. */
  public static class Pins extends SModule {
    /**
     * "1@1" is passed as it stands; the configuration is locked only after every port is added.
     */
    public Pins(String id, SPort... ports) throws SException {
      super(id, "1@1");
      for (SPort p : ports) {
        addPort(p);
      }
      lockConfig();
    }

    public void setPorts() {
    }

    public void update() {
    }
  }

  public Bench(SModule... modules) throws SException {
    for (SModule m : modules) {
      circuit.add(m);
    }
  }

  /** One connection, as wide as the widest port. */
  public SConnection wire(SPort... ports) throws SException {
    int bits = 0;
    for (SPort p : ports) {
      bits = Math.max(bits, p.getBits());
    }
    // The connection is named after the first port, so at least one port must be given.
    SConnection c = new SConnection("C" + ports[0].getId(), bits);
    for (SPort p : ports) {
      c.addPort(p);
    }
    circuit.add(c);
    return c;
  }

  /** Attaches and resets the simulator, then runs time 0. */
  public void start() {
    sim.setMessager(this);
    sim.attach(circuit);
    sim.reset();
    // reset marks every element, so this step spreads the initial values at time 0.
    sim.step();
  }

  /** Runs every simulation time up to time (and the first one past it, if none falls on it). */
  public void runTo(long time) {
    // step jumps to the next event time. At time 0 with events at 5 and 12, runTo(10) ends at 12.
    while (sim.getTime() < time && sim.step()) {
    }
  }

  /** Runs t more time units. */
  public void run(long t) {
    runTo(sim.getTime() + t);
  }

  public void dbgMsg(String msg) {
  }

  public void dbgErrorMsg(String msg) {
    errors.add(msg);
  }
}
