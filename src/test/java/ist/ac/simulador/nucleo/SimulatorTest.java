/*
 * Checks the simulation core on small benches built from Pins groups and a Probe module that logs
 * the time and hex value on each update. The tests follow a delayed output to an input at its
 * time, merge drivers on one connection by their masks until a clash is reported, and map port
 * bits onto connection bits through start bits and repeat. They also check that a lone weak driver
 * is seen, that event ordering is antisymmetric, that timed module events run once each, and that
 * a bridge does not echo a signal back.
 */
package ist.ac.simulador.nucleo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ist.ac.simulador.Bench;
import ist.ac.simulador.Bench.Pins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimulatorTest {

  /** Records each value it sees and when. */
  static class Probe extends SModule {
    SInPort in;
    List<String> seen = new ArrayList<>();

    Probe(String id) {
      super(id, "8@1");
    }

    public void setPorts() throws SException {
      addPort(in = new SInPort("IN", NBITS));
    }

    /**
     * Each update appends time:value with the value in hex, so an input nothing has driven yet
     * shows as ffffffff.
     */
    public void update() throws SException {
      seen.add(fSimulator.getTime() + ":" + Integer.toHexString(in.getSignalValue()));
    }
  }

  @Test
  void delayedValueReachesInputAtItsTime() throws SException {
    SOutPort out = new SOutPort("OUT", 8);
    Probe p = new Probe("P");
    Bench b = new Bench(new Pins("D", out), p);
    b.wire(out, p.in);
    b.start();
    // At start the probe updates once, at time 0, and sees -1, printed as ffffffff.
    assertEquals(List.of("0:ffffffff"), p.seen);

    // 0x15A on an 8-bit port arrives as 0x5a at time 7: the value is cut to the port's width, and
    // the delay counts from time 0.
    out.setDelayedSignalValue(0x15A, 7);
    b.runTo(7);
    assertEquals(List.of("0:ffffffff", "7:5a"), p.seen);
    assertTrue(p.in.isChanged());
    assertEquals(7, p.in.lastTimeChanged());
  }

  @Test
  void strongDriversMergeByMaskAndConflictIsReported() throws SException {
    SOutPort low = new SOutPort("L", 4), high = new SOutPort("H", 4), other = new SOutPort("O", 8);
    SInPort in = new SInPort("IN", 8);
    // H covers connection bits 4 to 7, so L's 0x5 and H's 0xA join as 0xA5 with a full mask.
    high.setStartConnectionBit(4);
    Bench b = new Bench(new Pins("D", low, high, other, in));
    SConnection c = b.wire(low, high, other, in);
    b.start();

    low.setDelayedSignalValue(0x5, 1);
    high.setDelayedSignalValue(0xA, 1);
    b.run(1);
    assertEquals(0xA5, in.getSignalValue());
    assertEquals(0xFF, c.getLastBroadcastedSignal().getMask());

    // O drives all eight bits with the value already on the connection, so no conflict is
    // reported.
    other.setDelayedSignalValue(0xA5, 1);
    b.run(1);
    assertTrue(b.errors.isEmpty(), b.errors.toString());

    // A differing strong value gives exactly one error, and the input keeps the earlier 0xA5.
    other.setDelayedSignalValue(0x00, 1);
    b.run(1);
    assertEquals(1, b.errors.size());
    assertTrue(b.errors.get(0).contains("STRONG CONFLICT"), b.errors.get(0));
    assertEquals(0xA5, in.getSignalValue());
  }

  @Test
  void startBitsAndRepeatMapPortBitsOntoTheConnection() throws SException {
    SOutPort out = new SOutPort("OUT", 4);
    SInPort whole = new SInPort("W", 8), slice = new SInPort("S", 8), spread = new SInPort("R", 8);
    out.setRepeat(2);
    slice.setStartBit(4);
    slice.setStartConnectionBit(2);
    spread.setRepeat(-4);
    spread.setStartConnectionBit(7);
    Bench b = new Bench(new Pins("D", out, whole, slice, spread));
    b.wire(out, whole, slice, spread);
    b.start();

    // 0x9 repeated twice gives connection 1001 1001; slice, spread and whole each read their own
    // bits of that byte.
    out.setDelayedSignalValue(0x9, 1);
    b.run(1);
    // 1001 twice along the connection
    assertEquals(0x99, whole.getSignalValue());
    // connection bits 2..5 (0110) on port bits 4..7, the rest undriven
    assertEquals(0x60, slice.getSignalValue());
    // connection bit 7 copied to the four 2-bit slots of the port
    assertEquals(0x55, spread.getSignalValue());
  }

  @Test
  void aWeakDriverAloneIsSeen() throws SException {
    // getSignal always returns a fixed signal of value 0x5A with mask 0xFF; with no other driver,
    // that value alone reaches the input at start.
    SOutPort weak = new SOutPort("W", 8) {
      public SSignal getSignal() {
        return new SSignal(1, 0x5A, 0xFF);
      }
    };
    SInPort in = new SInPort("IN", 8);
    Bench b = new Bench(new Pins("D", weak, in));
    b.wire(weak, in);
    b.start();
    assertEquals(0x5A, in.getSignalValue());
  }

  @Test
  void eventsAtOneTimeCompareBothWays() {
    SEvent a = new SEvent(5, 0, new SOutPort("A", 1)), b = new SEvent(5, 1, new SOutPort("B", 1));
    Comparator c = SEvent.compareTime();
    // Two events at time 5 that differ only in the second argument must order oppositely from
    // either side, as the Comparator contract requires for sorting.
    assertEquals(-Integer.signum(c.compare(a, b)), Integer.signum(c.compare(b, a)));
  }

  @Test
  void timedEventsOfAModuleEachRunOnce() throws SException {
    Probe p = new Probe("P");
    Bench b = new Bench(p);
    b.start();
    for (int i = 1; i <= 2; i++) {
      final int n = i;
      // Events at times 1 and 2, all run by time 2, each add one line in time order after the
      // probe's start entry, with no error.
      p.onTime(new RunningEvent() {
        protected void perform() {
          p.seen.add("event " + n);
        }
      }, i);
    }
    b.run(2);
    assertEquals(List.of("0:ffffffff", "event 1", "event 2"), p.seen);
    assertTrue(b.errors.isEmpty(), b.errors.toString());
  }

  @Test
  void aBridgeDoesNotGetItsOwnSignalBack() throws SException {
    SOutPort out = new SOutPort("OUT", 8);
    SInPort near = new SInPort("N", 8), far = new SInPort("F", 8);
    Bench b = new Bench(new Pins("D", out, near, far));
    // c2 holds only far until the bridge joins both connections; the bridge is added to the
    // circuit as well.
    SConnection c1 = b.wire(out, near), c2 = b.wire(far);
    SBridge bridge = new SBridge("B", 8);
    c1.addPort(bridge);
    c2.addPort(bridge);
    b.circuit.addPort(bridge);
    b.start();
    out.setDelayedSignalValue(0x15, 1);
    b.run(1);
    assertEquals(0x15, far.getSignalValue());

    // Replaying an empty signal as coming from c1 must leave near at 0x15, so the bridge does not
    // drive c1 with what came from c1.
    bridge.updateStartingWithSignal(new SSignal(), c1);
    assertEquals(0x15, near.getSignalValue());
  }
}
