package ist.ac.simulador.nucleo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ist.ac.simulador.application.IMessager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimulatorTest {

  /** Drives its port with what a test gives it. */
  static class Driver extends SModule {
    SOutPort out;

    Driver(String id, String config) {
      super(id, config);
    }

    public void setPorts() throws SException {
      addPort(out = new SOutPort("OUT", NBITS));
    }

    public void update() {
    }
  }

  /** Records each value it sees and when. */
  static class Probe extends SModule {
    SInPort in;
    List<String> seen = new ArrayList<>();

    Probe(String id, String config) {
      super(id, config);
    }

    public void setPorts() throws SException {
      addPort(in = new SInPort("IN", NBITS));
    }

    public void update() throws SException {
      seen.add(fSimulator.getTime() + ":" + Integer.toHexString(in.getSignalValue()));
    }
  }

  final SCompoundModule circuit = new SCompoundModule("test");
  final Simulator sim = new Simulator();
  final List<String> errors = new ArrayList<>();

  SConnection wire(int bits, SPort... ports) throws SException {
    SConnection c = new SConnection("C" + circuit.getPortCount() + ports[0].getId(), bits);
    for (SPort p : ports) {
      c.addPort(p);
    }
    circuit.add(c);
    return c;
  }

  void start(SModule... modules) throws SException {
    for (SModule m : modules) {
      circuit.add(m);
    }
    sim.setMessager(new IMessager() {
      public void dbgMsg(String msg) {
      }

      public void dbgErrorMsg(String msg) {
        errors.add(msg);
      }
    });
    sim.attach(circuit);
    sim.reset();
    sim.step();
  }

  void runTo(long time) {
    while (sim.getTime() < time && sim.step()) {
    }
  }

  @Test
  void delayedValueReachesInputAtItsTime() throws SException {
    Driver d = new Driver("D", "8@1");
    Probe p = new Probe("P", "8@1");
    wire(8, d.out, p.in);
    start(d, p);
    assertEquals(List.of("0:ffffffff"), p.seen);

    d.out.setDelayedSignalValue(0x15A, 7);
    runTo(7);
    assertEquals(List.of("0:ffffffff", "7:5a"), p.seen);
    assertTrue(p.in.isChanged());
    assertEquals(7, p.in.lastTimeChanged());
  }

  @Test
  void strongDriversMergeByMaskAndConflictIsReported() throws SException {
    Driver low = new Driver("L", "4@1");
    Driver high = new Driver("H", "4@1");
    Driver other = new Driver("O", "8@1");
    Probe p = new Probe("P", "8@1");
    high.out.setStartConnectionBit(4);
    SConnection c = wire(8, low.out, high.out, other.out, p.in);
    start(low, high, other, p);

    low.out.setDelayedSignalValue(0x5, 1);
    high.out.setDelayedSignalValue(0xA, 1);
    runTo(1);
    assertEquals(0xA5, p.in.getSignalValue());
    assertEquals(0xFF, c.getLastBroadcastedSignal().getMask());

    other.out.setDelayedSignalValue(0xA5, 1);
    runTo(2);
    assertTrue(errors.isEmpty(), errors.toString());

    other.out.setDelayedSignalValue(0x00, 1);
    runTo(3);
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).contains("STRONG CONFLICT"), errors.get(0));
    assertEquals(0xA5, p.in.getSignalValue());
  }

  @Test
  void startBitsAndRepeatMapPortBitsOntoTheConnection() throws SException {
    Driver d = new Driver("D", "4@1");
    Probe whole = new Probe("W", "8@1");
    Probe slice = new Probe("S", "8@1");
    Probe spread = new Probe("R", "8@1");
    d.out.setRepeat(2);
    slice.in.setStartBit(4);
    slice.in.setStartConnectionBit(2);
    spread.in.setRepeat(-4);
    spread.in.setStartConnectionBit(7);
    wire(8, d.out, whole.in, slice.in, spread.in);
    start(d, whole, slice, spread);

    d.out.setDelayedSignalValue(0x9, 1);
    runTo(1);
    // 1001 twice along the connection
    assertEquals(0x99, whole.in.getSignalValue());
    // connection bits 2..5 (0110) on port bits 4..7, the rest undriven
    assertEquals(0x60, slice.in.getSignalValue());
    // connection bit 7 copied to the four 2-bit slots of the port
    assertEquals(0x55, spread.in.getSignalValue());
  }
}
