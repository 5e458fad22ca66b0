/*
 * Tests the UART module. Two UARTs with crossed TX1 and RX1 lines exchange bytes written through
 * the first one's bus or by writeData, and REP and INT0 show the transmit and receive state. A
 * second test keeps the external clock choice through a reset and a save and load, then clocks a
 * frame with no stop bit into RX1.
 */
package ist.ac.simulador.modules;

import static ist.ac.simulador.modules.BasicModulesTest.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import ist.ac.simulador.Bench;
import ist.ac.simulador.Bench.Pins;
import ist.ac.simulador.nucleo.SCompoundModule;
import ist.ac.simulador.nucleo.SOutPort;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ModuleMUARTTest {

  @Test
  void byteWrittenToOneUartIsReceivedByAnother() throws Exception {
    // Only a's bus is wired to the test; b is reached through its methods.
    ModuleMUART a = new ModuleMUART("a", "8@10"), b = new ModuleMUART("b", "8@10");
    SOutPort data = new SOutPort("D", 8), addr = new SOutPort("A", 4), cs = new SOutPort("CS", 1),
        wr = new SOutPort("WR", 1);
    Bench bench = new Bench(a, b, new Pins("T", data, addr, cs, wr));
    bench.wire(data, port(a, "Data"));
    bench.wire(addr, port(a, "A0-3"));
    bench.wire(cs, port(a, "CS"));
    bench.wire(wr, port(a, "WR"));
    bench.wire(port(a, "TX1"), port(b, "RX1"));
    bench.wire(port(b, "TX1"), port(a, "RX1"));
    bench.start();
    // A write to RDU1: CS low from unit 1 and a WR pulse from unit 2 to 4 latch 0xA5 and start
    // sending it on TX1.
    addr.setDelayedSignalValue(ModuleMUART.RDU1, 1);
    data.setDelayedSignalValue(0xA5, 1);
    cs.setDelayedSignalValue(0, 1);
    wr.setDelayedSignalValue(0, 2);
    wr.setDelayedSignalValue(1, 4);
    bench.run(20);
    // ETX1 is clear while the byte is being sent.
    assertEquals(0, a.readReg(ModuleMUART.REP) & ModuleMUART.ETX1);
    // By 2200 the whole frame has reached b, whose REP then has exactly ERX1, ETX1 and ETX2 set;
    // both INT0 outputs are 1 and a's TX1 rests at 1.
    bench.runTo(2200);
    assertEquals(0xA5, b.readReg(ModuleMUART.RDU1));
    assertEquals(ModuleMUART.ERX1 | ModuleMUART.ETX1 | ModuleMUART.ETX2, b.readReg(ModuleMUART.REP));
    assertEquals(1, port(b, "INT0").getSignalValue());
    assertEquals(1, port(a, "INT0").getSignalValue());
    assertEquals(1, port(a, "TX1").getSignalValue());

    // a second byte: reading the first while it arrives keeps both
    wr.setDelayedSignalValue(0, 1);
    data.setDelayedSignalValue(0x3C, 1);
    wr.setDelayedSignalValue(1, 3);
    bench.runTo(3000);
    // At 3000 the second byte is still arriving, and reading the first then must not lose it.
    assertEquals(0xA5, b.readData(ModuleMUART.RDU1));
    bench.runTo(4400);
    assertEquals(0x3C, b.readReg(ModuleMUART.RDU1));

    // sending before reading: the read takes the byte received, the line the byte written
    b.writeData(ModuleMUART.RDU1, 0x5A);
    // b's writeData to RDU1 sends 0x5A while its receive side keeps 0x3C for this read.
    assertEquals(0x3C, b.readData(ModuleMUART.RDU1));
    bench.runTo(6600);
    assertEquals(0x5A, a.readReg(ModuleMUART.RDU1));
  }

  /** The Clock port choice survives a reset and a save and load, and then clocks the receiver. */
  @Test
  void externalClockIsKeptAndBadStopBitIsFlagged() throws Exception {
    ModuleMUART m = new ModuleMUART("u", "8@10");
    // Chooses the external clock, which reset must not undo.
    m.setClockType(false);
    m.reset();
    assertFalse(m.getClockType());
    StringWriter text = new StringWriter();
    new Bench(m).circuit.save(new PrintWriter(text));
    // The save and load build a new module, which must still take its clock from the Clock port.
    m = (ModuleMUART) Collections.list(SCompoundModule.load(
        new ByteArrayInputStream(text.toString().getBytes("Cp1252"))).getModules()).get(0);
    SOutPort clock = new SOutPort("CK", 1), rx = new SOutPort("RX", 1);
    Bench bench = new Bench(m, new Pins("T", clock, rx));
    bench.wire(clock, port(m, "Clock"));
    bench.wire(rx, port(m, "RX1"));
    bench.start();
    // RX1 stays 0 throughout, so the frame has no valid stop bit.
    rx.setDelayedSignalValue(0, 1);
    // 400 changes of 5 units each give 200 clock periods of 10.
    for (int i = 0; i < 400; i++) {
      clock.setDelayedSignalValue(i & 1, 1);
      bench.run(5);
    }
    // Only IRX1 is set, not ERX1, and INT0 is not raised.
    assertEquals(ModuleMUART.IRX1, m.readReg(ModuleMUART.REP) & (ModuleMUART.IRX1 | ModuleMUART.ERX1));
    assertNotEquals(1, port(m, "INT0").getSignalValue());
  }
}
