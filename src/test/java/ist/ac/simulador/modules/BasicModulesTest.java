/*
 * Unit tests of simple modules on a bench: a bus AND, the clock, a decoder, a ROM, three kinds of
 * RAM and the processor memory decoder, plus a save and load of a small circuit. Most tests wire
 * test ports to module ports found by name, drive values with a delay of one unit, run a few units
 * and read the results. Active-low strobes are held at 1 while idle.
 */
package ist.ac.simulador.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ist.ac.simulador.Bench;
import ist.ac.simulador.Bench.Pins;
import ist.ac.simulador.nucleo.ILink;
import ist.ac.simulador.nucleo.SInOutPort;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicModulesTest {

  /**
   * A missing name throws AssertionError, which Master catches to skip strobes that a RAM does not
   * have.
   */
  static SPort port(SModule m, String name) throws Exception {
    for (Object p : m.getPorts()) {
      if (((SPort) p).getName().equals(name)) {
        return (SPort) p;
      }
    }
    throw new AssertionError(name);
  }

  @Test
  void andBusCombinesTwoBuses() throws Exception {
    ModuleANDBus and = new ModuleANDBus("a", "2x8@3");
    SOutPort a = new SOutPort("A", 8), b = new SOutPort("B", 8);
    SInPort out = new SInPort("OUT", 8);
    Bench bench = new Bench(and, new Pins("T", a, b, out));
    bench.wire(a, port(and, "IN0"));
    bench.wire(b, port(and, "IN1"));
    bench.wire(out, port(and, "OUT"));
    bench.start();
    // 0xCC AND 0xAA is 0x88, which OUT shows after a few units.
    a.setDelayedSignalValue(0xCC, 1);
    b.setDelayedSignalValue(0xAA, 1);
    bench.run(4);
    assertEquals(0x88, out.getSignalValue());
  }

  @Test
  void clockTicksWithItsPeriodCountsCyclesAndStartsAgainAfterAStop() throws Exception {
    // With period 10 the output changes every 5 units, as the expected string below traces.
    ModuleClock clock = new ModuleClock("", "1@10");
    SInPort in = new SInPort("CK", 1);
    Bench bench = new Bench(clock, new Pins("T", in));
    bench.wire(in, port(clock, "OUT"));
    bench.start();
    clock.start();
    StringBuilder edges = new StringBuilder();
    // Steps one event at a time, stopping at time 30 or when no event is left, and records each
    // change on CK with its time.
    while (bench.sim.getTime() < 30 && bench.sim.step()) {
      if (in.isChanged()) {
        edges.append(bench.sim.getTime()).append(':').append(in.getSignalValue()).append(' ');
      }
    }
    assertEquals("5:1 10:0 15:1 20:0 25:1 30:0 ", edges.toString());
    // Six edges in 30 units make 3 cycles.
    assertEquals(3, clock.getCycles());
    clock.stop();
    bench.run(10);
    // Once the stop has taken effect, CK no longer changes: its last change time stays the same
    // over 40 more units.
    long changed = in.lastTimeChanged();
    bench.run(40);
    assertEquals(changed, in.lastTimeChanged());
    assertFalse(clock.getRunning());
    // the stop left OUT high; started again, the clock goes on
    assertEquals(1, in.getSignalValue());
    clock.start();
    bench.run(40);
    // After the restart, 40 more units bring the count to 7.
    assertEquals(7, clock.getCycles());
  }

  /** The clock's window takes a shot at one time; a UART's timer moves the time on before it runs. */
  @Test
  void oneShotSeenAfterTheTimeMovedOnStillEndsItsCycle() throws Exception {
    ModuleClock clock = new ModuleClock("", "1@10");
    Bench bench = new Bench(clock, new ModuleMUART("u", "8@10"));
    bench.start();
    clock.oneShot();
    // The shot is taken out of the modified list so the first step runs only the UART's timer,
    // which moves the time past 0. setModified then hands the shot over late, and it must still
    // end after exactly one cycle with clocking off.
    bench.sim.removeModifiedElement(clock);
    bench.sim.step();
    assertTrue(bench.sim.getTime() > 0);
    clock.setModified();
    bench.run(20);
    assertEquals(1, clock.getCycles());
    assertFalse(clock.getClocking());
  }

  @Test
  void decoderSelectsOneOutputWhileEnabled() throws Exception {
    // Two address bits give four active-low outputs. A1A0 = 10 selects OUT2, so OUT0 to OUT3 read
    // 1101; with EN low all stay 1.
    ModuleDecoder dec = new ModuleDecoder("", "2@1");
    SOutPort a0 = new SOutPort("A0", 1), a1 = new SOutPort("A1", 1), en = new SOutPort("EN", 1);
    Bench bench = new Bench(dec, new Pins("T", a0, a1, en));
    bench.wire(a0, port(dec, "A0"));
    bench.wire(a1, port(dec, "A1"));
    bench.wire(en, port(dec, "EN"));
    bench.start();
    a0.setDelayedSignalValue(0, 1);
    a1.setDelayedSignalValue(1, 1);
    en.setDelayedSignalValue(1, 1);
    bench.run(3);
    assertEquals("1101", outputs(dec));
    en.setDelayedSignalValue(0, 1);
    bench.run(3);
    assertEquals("1111", outputs(dec));
  }

  private static String outputs(ModuleDecoder dec) throws Exception {
    String s = "";
    for (int i = 0; i < 4; i++) {
      s += port(dec, "OUT" + i).getSignalValue();
    }
    return s;
  }

  @Test
  void romDrivesTheAddressedWord() throws Exception {
    // 4 address and 8 data bits; the word is set before the bench starts.
    ModuleMemory rom = new ModuleMemory("rom", "4x8@2");
    rom.setValueAt(5, 0x3C);
    SOutPort address = new SOutPort("A", 4);
    SInPort data = new SInPort("D", 8);
    Bench bench = new Bench(rom, new Pins("T", address, data));
    bench.wire(address, port(rom, "ADDRESS"));
    bench.wire(data, port(rom, "DATA"));
    bench.start();
    address.setDelayedSignalValue(5, 1);
    bench.run(3);
    assertEquals(0x3C, data.getSignalValue());
    // The error list must stay empty even though the address is only driven after the start.
    assertTrue(bench.errors.isEmpty(), "undriven address at start: " + bench.errors);
  }

  /** A processor's side of a RAM: address, data and active low strobes. */
  static class Master {
    SOutPort address = new SOutPort("A", 4), cs = new SOutPort("CS", 1), rd = new SOutPort("RD", 1),
        wr = new SOutPort("WR", 1);
    SInOutPort data = new SInOutPort("D", 8);
    Bench bench;

    /**
     * Wires address and data, then each strobe the RAM has, finding the matching test field by
     * reflection from the lower-cased name. All strobes then go high, inactive, before the first
     * access.
     */
    Master(SModule ram) throws Exception {
      bench = new Bench(ram, new Pins("T", address, cs, rd, wr, data));
      bench.wire(address, port(ram, "ADDRESS"));
      bench.wire(data, port(ram, "DATA"));
      for (String s : new String[] {"CS", "RD", "WR"}) {
        try {
          bench.wire((SPort) getClass().getDeclaredField(s.toLowerCase()).get(this), port(ram, s));
        } catch (AssertionError e) {
          // this RAM has no such strobe
        }
      }
      bench.start();
      for (SOutPort p : new SOutPort[] {cs, rd, wr}) {
        p.setDelayedSignalValue(1, 1);
      }
      bench.run(5);
    }

    /**
     * Each change is followed by 5 units so the RAM reacts before the next change.
     */
    void set(SPort p, int v) throws Exception {
      p.setDelayedSignalValue(v, 1);
      bench.run(5);
    }
  }

  @Test
  void ramsStoreAWriteAndGiveItBack() throws Exception {
    // The same write and read sequence runs on a RAM with RD and WR only and on one with CS too;
    // Master leaves CS unwired for the first.
    for (SModule ram : new SModule[] {new ModuleRAMRdWr("", "4x8@2"), new ModuleRAMCsRdWr("", "4x8@2")}) {
      Master m = new Master(ram);
      m.set(m.address, 9);
      m.set(m.cs, 0);
      // The test drives DATA only while writing; it returns to input before RD falls, so the RAM
      // alone drives the bus.
      m.data.setModeOutput();
      m.set(m.data, 0x5A);
      // A low pulse on WR stores the data at address 9.
      m.set(m.wr, 0);
      m.set(m.wr, 1);
      m.data.setModeInput(0);
      m.set(m.data, 0);
      assertEquals(0x5A, ((IMemDefinition) ram).getValueAt(9), ram.getClass().getSimpleName());
      m.set(m.rd, 0);
      assertEquals(0x5A, m.data.getSignalValue(), ram.getClass().getSimpleName());
      m.set(m.rd, 1);
      // With RD high again the RAM releases DATA, which reads high impedance.
      assertEquals(SModule.Z, m.data.getSignalValue());
    }
  }

  @Test
  void ramWithChipSelectAndOneWriteLineStoresAndReads() throws Exception {
    ModuleRAMCsWr ram = new ModuleRAMCsWr("", "4x8@2");
    Master m = new Master(ram);
    // With this RAM, WR low selects a write and the CS pulse performs it; with WR high, CS low
    // reads.
    m.set(m.wr, 0);
    m.set(m.address, 3);
    m.data.setModeOutput();
    m.set(m.data, 0xA7);
    m.set(m.cs, 0);
    m.set(m.cs, 1);
    m.data.setModeInput(0);
    m.set(m.wr, 1);
    assertEquals(0xA7, ram.getValueAt(3));
    m.set(m.cs, 0);
    assertEquals(0xA7, m.data.getSignalValue());
  }

  @Test
  void ramWithChipSelectKeepsItsFileAtTheStart(@TempDir Path dir) throws Exception {
    ModuleRAMCsWr ram = new ModuleRAMCsWr("", "4x8@2");
    Path file = dir.resolve("ram.mem");
    // One line giving address 3 and value A7 in hexadecimal; the file is read when the bench
    // starts.
    Files.writeString(file, "3 A7\n");
    ram.setConfigFileName(file.toString());
    new Bench(ram).start();
    assertEquals(0xA7, ram.getValueAt(3));
  }

  @Test
  void memoryDecoderSendsStrobesToMemoryOrIO() throws Exception {
    // Addresses 0x7F00 to 0x7FFF go to I/O and all others to memory.
    ModulePepeMemDecoder dec = new ModulePepeMemDecoder("", "7F00 7FFF");
    SOutPort address = new SOutPort("A", 15), rd = new SOutPort("RD", 1), wr = new SOutPort("WR", 1);
    Bench bench = new Bench(dec, new Pins("T", address, rd, wr));
    bench.wire(address, port(dec, "Address"));
    bench.wire(rd, port(dec, "nReadPepe"));
    bench.wire(wr, port(dec, "nWritePepe"));
    bench.start();
    address.setDelayedSignalValue(0x1234, 1);
    rd.setDelayedSignalValue(0, 1);
    wr.setDelayedSignalValue(1, 1);
    bench.run(5);
    // Strobe order is nReadMemory, nWriteMemory, nReadIO, nWriteIO, so a read at 0x1234 lowers
    // only the memory read.
    assertEquals("0111", strobes(dec));
    address.setDelayedSignalValue(0x7F10, 1);
    bench.run(5);
    // 0x7F10 falls in the I/O range, so the same read lowers nReadIO instead.
    assertEquals("1101", strobes(dec));
  }

  private static String strobes(SModule dec) throws Exception {
    String s = "";
    for (String n : new String[] {"nReadMemory", "nWriteMemory", "nReadIO", "nWriteIO"}) {
      s += port(dec, n).getSignalValue();
    }
    return s;
  }

  @Test
  void circuitIsSavedAndLoadedBack() throws Exception {
    java.io.File romFile = java.io.File.createTempFile("rom", ".mem");
    romFile.deleteOnExit();
    // The ROM's contents come from a file, so the saved circuit refers to it by its CF path.
    ist.ac.simulador.guis.GuiProm.save(romFile, 2, new int[] {0x11, 0x22});
    ModuleMemory rom = new ModuleMemory("rom", "4x8@2");
    ((ist.ac.simulador.guis.GuiProm) rom.getGUI()).load(romFile);
    ModuleANDBus and = new ModuleANDBus("a", "2x8@3");
    and.setPosition(40, 50);
    Bench bench = new Bench(rom, and);
    SPort data = port(rom, "DATA"), in0 = port(and, "IN0"), in1 = port(and, "IN1");
    // Start bit, repeat and the tie to Vcc are port settings the save must keep; after the load
    // the tie reads as fixed value 1.
    in1.setStartBit(2);
    in1.setRepeat(2);
    in1.setPort2Vcc();
    ist.ac.simulador.nucleo.SConnection c = bench.wire(data, in0);
    // A segment through (10,30) and (20,40); after the load its second point must still be
    // (20,40).
    c.addSegment(new ist.ac.simulador.application.ASegment(data, in0, new int[] {10, 20}, new int[] {30, 40}));

    java.io.StringWriter text = new java.io.StringWriter();
    bench.circuit.save(new java.io.PrintWriter(text));
    assertTrue(text.toString().contains("CF= \"" + romFile.getPath() + "\""), text.toString());
    ist.ac.simulador.nucleo.SCompoundModule back = ist.ac.simulador.nucleo.SCompoundModule.load(
        new java.io.ByteArrayInputStream(text.toString().getBytes("Cp1252")));

    java.util.List<Object> modules = java.util.Collections.list(back.getModules());
    assertEquals(2, modules.size());
    // Modules come back in the order they were given to the bench, ROM first.
    ModuleMemory rom2 = (ModuleMemory) modules.get(0);
    ModuleANDBus and2 = (ModuleANDBus) modules.get(1);
    assertEquals(4, rom2.getAddressBits());
    assertEquals(8, rom2.getDataBits());
    // The ROM's size and its word 0x22 at address 3 survive the round trip.
    assertEquals(0x22, rom2.getValueAt(3));
    assertEquals(romFile.getPath(), rom2.getConfigFileName());
    assertEquals(40, and2.getPositionX());
    SPort in1b = port(and2, "IN1");
    assertEquals(2, in1b.getStartBit());
    assertEquals(2, in1b.getRepeat());
    assertEquals(1, in1b.getFixedValue());
    ist.ac.simulador.nucleo.SConnection c2 = back.getConnectionAt(0);
    // Both ports must point to the same loaded connection, the compound module's first.
    assertTrue(port(rom2, "DATA").getConnection() == c2 && port(and2, "IN0").getConnection() == c2);
    ist.ac.simulador.application.ASegment s = (ist.ac.simulador.application.ASegment) c2.getSegments()[0];
    assertEquals(port(rom2, "DATA"), (ILink) s.lOrig);
    assertEquals(20, s.x[1]);
    assertEquals(40, s.y[1]);
  }
}
