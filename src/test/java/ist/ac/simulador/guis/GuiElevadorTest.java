/*
 * Drives the elevator windows through a test bench: each test wires its own ports to the module's
 * ports of the same names. It then either presses the window's buttons and reads the circuit-side
 * values, or drives the light and motor ports and reads the window or the sensors. The bench is
 * advanced with run, and window colours are read only after the Swing event queue is flushed.
 */
package ist.ac.simulador.guis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ist.ac.simulador.Bench;
import ist.ac.simulador.Bench.Pins;
import ist.ac.simulador.modules.ModuleElevador;
import ist.ac.simulador.modules.ModuleElevador1;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;

import java.awt.Color;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GuiElevadorTest {

  /**
   * Inputs of the test, reading the module's outputs; widths match the module's ports of the same
   * names.
   */
  SInPort butt = new SInPort("BUTT", 6), sens = new SInPort("SENS", 8), stop = new SInPort("STOP", 1);
  /**
   * Outputs of the test, driving the module's inputs.
   */
  SOutPort bleds = new SOutPort("BLEDS", 6), cleds = new SOutPort("CLEDS", 4),
      misc = new SOutPort("MISC", 5), motor = new SOutPort("MOTOR", 2), reset = new SOutPort("RESET", 1);

  /** The elevator on a bench, each port of the test wired to the module's port of its name. */
  Bench bench(SModule elevator, SPort... ports) throws Exception {
    Bench b = new Bench(elevator, new Pins("T", ports));
    for (SPort p : ports) {
      // Every module port is compared by name, so test ports with no match stay unwired and the
      // same fields serve both elevator modules.
      for (Object q : elevator.getPorts()) {
        if (((SPort) q).getName().equals(p.getName())) {
          b.wire(p, (SPort) q);
        }
      }
    }
    b.start();
    return b;
  }

  /** Runs the simulation until port reads value, for at most 8 s of real time. */
  static void await(Bench b, SPort port, int value) throws Exception {
    // Each round lets 20 ms of real time pass as well as 10 simulation units, and the deadline is
    // in real time.
    long end = System.currentTimeMillis() + 8000;
    while (port.getSignalValue() != value && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      b.run(10);
    }
    assertEquals(value, port.getSignalValue());
  }

  static boolean lit(javax.swing.JButton button) throws Exception {
    // The empty task runs only after every event already queued, so changes posted to the window
    // are applied before the colour is read.
    SwingUtilities.invokeAndWait(() -> { });
    return Color.YELLOW.equals(button.getBackground());
  }

  @Test
  void buttonsAndStopReachTheCircuit() throws Exception {
    ModuleElevador elevator = new ModuleElevador("1", "");
    Bench b = bench(elevator, butt, sens, stop);
    GuiElevador gui = (GuiElevador) elevator.getGUI();
    b.run(5);
    // Before any press SENS already reads 0x10; the presses below add to it.
    assertEquals(0x10, sens.getSignalValue());
    gui.calls[4].getModel().setPressed(true);
    gui.cabin[2].getModel().setPressed(true);
    gui.stop.doClick();
    b.run(5);
    assertEquals(0x10, butt.getSignalValue());
    // Cabin button 2 shows up in SENS as 0x04, and call button 4 in BUTT as 0x10.
    assertEquals(0x14, sens.getSignalValue());
    assertEquals(1, stop.getSignalValue());
    gui.calls[4].getModel().setPressed(false);
    b.run(5);
    assertEquals(0, butt.getSignalValue());
  }

  @Test
  void lightsReachTheWindow() throws Exception {
    ModuleElevador elevator = new ModuleElevador("1", "");
    Bench b = bench(elevator, bleds, cleds);
    GuiElevador gui = (GuiElevador) elevator.getGUI();
    // Bit 5 of BLEDS should light call button 5 and bit 1 of CLEDS cabin button 1, leaving the
    // others unlit.
    bleds.setDelayedSignalValue(0x20, 1);
    cleds.setDelayedSignalValue(0x2, 1);
    b.run(3);
    assertEquals(true, lit(gui.calls[5]));
    assertEquals(true, lit(gui.cabin[1]));
    assertEquals(false, lit(gui.calls[0]));
    assertEquals(false, lit(gui.cabin[0]));
  }

  @Test
  void motorMovesTheCabinToTheNextFloorWhereItStops() throws Exception {
    ModuleElevador1 elevator = new ModuleElevador1("1", "");
    Bench b = bench(elevator, sens, motor);
    // Motor value 1 moves the cabin; SENS first clears as it leaves its sensor and then reads 0x20
    // at the next one.
    motor.setDelayedSignalValue(1, 1);
    b.run(5);
    await(b, sens, 0);
    await(b, sens, 0x20);
    motor.setDelayedSignalValue(0, 1);
    b.run(5);
    // Over a second of real time with the motor off, SENS must keep 0x20, so the cabin has stopped
    // there.
    Thread.sleep(1200);
    b.run(5);
    assertEquals(0x20, sens.getSignalValue());
  }

  @Test
  void resetLowClearsTheElevator() throws Exception {
    ModuleElevador1 elevator = new ModuleElevador1("1", "");
    Bench b = bench(elevator, butt, sens, bleds, reset);
    GuiElevador1 gui = (GuiElevador1) elevator.getGUI();
    // RESET starts high so the presses and the light take effect. Driving it low must then clear
    // BUTT, the light and bit 0 of SENS, while 0x10 stays.
    reset.setDelayedSignalValue(1, 1);
    bleds.setDelayedSignalValue(1, 1);
    gui.calls[0].getModel().setPressed(true);
    gui.cabin[0].getModel().setPressed(true);
    b.run(5);
    assertEquals(true, lit(gui.calls[0]));
    assertEquals(1, butt.getSignalValue());
    assertEquals(0x11, sens.getSignalValue());
    reset.setDelayedSignalValue(0, 1);
    b.run(10);
    assertEquals(0, butt.getSignalValue());
    assertEquals(0x10, sens.getSignalValue());
    assertEquals(false, lit(gui.calls[0]));
  }
}
