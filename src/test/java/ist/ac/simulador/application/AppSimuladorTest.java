/*
 * Drives an AppSimulador as a user would: it places catalogue modules on the canvas, drags wires
 * between their ports, deletes figures through the editor, saves and reopens circuit files and
 * turns simulation on. Each test checks that the drawn graph and the simulated circuit agree,
 * including which ports share one SConnection, which modules and connections the circuit lists,
 * and what survives a save and open. The helpers find catalogue entries and ports by name, so a
 * test fails with an AssertionError naming what it could not find. JUnit makes a new instance per
 * test, so each test starts from a fresh app.
 */
package ist.ac.simulador.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ist.ac.simulador.gef.Connection;
import ist.ac.simulador.gef.GConnection;
import ist.ac.simulador.gef.Module;
import ist.ac.simulador.gef.Port;
import ist.ac.simulador.modules.ModuleClock;
import ist.ac.simulador.nucleo.SConnection;
import ist.ac.simulador.nucleo.SPort;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tigris.gef.base.CmdDeleteFromModel;
import org.tigris.gef.presentation.Fig;

class AppSimuladorTest {

  final AppSimulador app = new AppSimulador();

  /** Places the catalogue's entry of a module class, as a click on the canvas does. */
  Module place(String cls, int x, int y) {
    // Walks the catalogue tree depth first and takes the first entry whose classname attribute is
    // the full class name, so a later entry for the same class is never reached.
    Enumeration en = ((NodeElement) app.getXTree().getModel().getRoot()).depthFirstEnumeration();
    while (en.hasMoreElements()) {
      NodeElement n = (NodeElement) en.nextElement();
      if (("ist.ac.simulador.modules." + cls).equals(n.getAttribute("classname"))) {
        return app.addModule(n, new Point(x, y));
      }
    }
    throw new AssertionError(cls);
  }

  /**
   * This is a linear search by the simulated port's name; if two ports share a name, the first in
   * getPorts order wins.
   */
  static Port port(Module m, String name) {
    for (Port p : m.getPorts()) {
      if (p.getSPort().getName().equals(name)) {
        return p;
      }
    }
    throw new AssertionError(name);
  }

  /** A drag from one port to another. */
  Connection wire(Module a, String pa, Module b, String pb) {
    // Goes through the graph model's connect, as a drag does, so any joining of existing nets
    // happens there. The result is cast to the edge class asked for.
    return (Connection) app.graph.connect(port(a, pa), port(b, pb), Connection.class);
  }

  /**
   * Null when the port is on no connection, which the deletion tests rely on.
   */
  SConnection net(Module m, String p) {
    return port(m, p).getSPort().getConnection();
  }

  List<Object> connections() {
    return Collections.list(app.circuit.getConnections());
  }

  /**
   * The delete command takes no figure, so the figure has to be selected in the editor first.
   */
  void delete(Fig f) {
    app.canvas.getEditor().select(f);
    new CmdDeleteFromModel().doIt();
  }

  @Test
  void wiringPlacedModulesPutsBothPortsOnOneConnection() {
    Module clock = place("ModuleClock", 20, 20), and = place("ModuleANDBus", 200, 20);
    Connection c = wire(clock, "OUT", and, "IN0");
    // One wire makes exactly one connection in the circuit, shared by both ports.
    assertEquals(List.of(c.getSConnection()), connections());
    assertSame(c.getSConnection(), net(clock, "OUT"));
    assertSame(c.getSConnection(), net(and, "IN0"));
    assertEquals(List.of(clock.getSModule(), and.getSModule()), Collections.list(app.circuit.getModules()));
    // Placed modules are named from their kind: the clock becomes Clock1 and the gate ANDBus:1.
    assertEquals("Clock1 ANDBus:1", clock.getSModule().getName() + " " + and.getSModule().getName());
  }

  @Test
  void wiringTwoNetsJoinsThem() {
    Module clock = place("ModuleClock", 20, 20), a = place("ModuleANDBus", 200, 20), b = place("ModuleANDBus", 200, 200);
    Connection c1 = wire(clock, "OUT", a, "IN0"), c2 = wire(b, "IN0", b, "IN1");
    // c1 holds clock.OUT and a.IN0, and c2 holds b.IN0 and b.IN1. Joining a.IN0 to b.IN1 merges
    // both nets, so all three edges end on one connection with those four ports.
    Connection c3 = wire(a, "IN0", b, "IN1");
    assertEquals(List.of(c3.getSConnection()), connections());
    assertSame(c3.getSConnection(), c1.getSConnection());
    assertSame(c3.getSConnection(), c2.getSConnection());
    assertEquals(4, c3.getSConnection().getSubElements().length);
  }

  @Test
  void deletingAnEdgeOrAModuleTakesItOutOfTheCircuit() {
    Module clock = place("ModuleClock", 20, 20), a = place("ModuleANDBus", 200, 20), b = place("ModuleANDBus", 200, 200);
    Connection ca = wire(clock, "OUT", a, "IN0");
    wire(clock, "OUT", b, "IN0");
    // Removing the edge frees a.IN0, but clock.OUT stays on the net it shares with b.IN0.
    delete(ca.getGConnection());
    assertNull(net(a, "IN0"));
    assertEquals(List.of(net(b, "IN0")), connections());
    assertSame(net(b, "IN0"), net(clock, "OUT"));
    // With b gone, clock.OUT is left alone on its net and that connection leaves the circuit too,
    // so none remain.
    delete(b.getGModule());
    assertEquals(List.of(clock.getSModule(), a.getSModule()), Collections.list(app.circuit.getModules()));
    assertEquals(List.of(), connections());
    assertNull(net(clock, "OUT"));
    assertEquals(List.of(clock, a), app.graph.getNodes());
  }

  /** Nodes with their places, edges with their ports and points. */
  String drawing() {
    // Lists node names with locations, then each edge as module.port at both ends with its route
    // points. Two drawings are equal only if names, places, endpoints and bends all match.
    String s = "";
    for (Object o : app.graph.getNodes()) {
      s += ((Module) o).getSModule().getName() + ((Module) o).getGModule().getLocation() + "\n";
    }
    for (Object o : app.graph.getEdges()) {
      Connection c = (Connection) o;
      SPort a = ((Port) c.getSourcePort()).getSPort(), b = ((Port) c.getDestPort()).getSPort();
      s += a.getModule().getName() + "." + a.getName() + "-" + b.getModule().getName() + "." + b.getName()
          + Arrays.toString(c.getGConnection().getPoints()) + "\n";
    }
    return s;
  }

  @Test
  void aSavedCircuitOpensWithItsNodesEdgesAndBends(@TempDir Path dir) throws Exception {
    Module clock = place("ModuleClock", 20, 40), a = place("ModuleANDBus", 250, 20), b = place("ModuleANDBus", 250, 160);
    wire(clock, "OUT", a, "IN0");
    GConnection g = wire(clock, "OUT", b, "IN0").getGConnection();
    // Keeps the two end points and adds bends at x 180, so the saved file must carry more than the
    // edge's ports.
    g.setPoints(new Point[] {g.getPoint(0), new Point(180, 80), new Point(180, 190), g.getPoint(1)});
    g.computeRoute();
    String before = drawing();
    File f = dir.resolve("circuit.txt").toFile();
    app.save(f);
    // A new circuit empties the graph, so the later match can only come from the file.
    app.newCircuit();
    assertEquals("", drawing());
    app.open(f);
    assertEquals(before, drawing());
    // Both edges start at clock.OUT, so the opened circuit again has a single connection.
    assertEquals(1, connections().size());
    // A circuit just opened from a file counts as not dirty.
    assertFalse(app.circuit.isDirty());
  }

  @Test
  void modulesOfOneNameWiredToOneNetAllOpen(@TempDir Path dir) throws Exception {
    Module clock = place("ModuleClock", 20, 20), a = place("ModuleANDBus", 200, 20), b = place("ModuleANDBus", 200, 200);
    // A fourth, unwired gate checks that opening keeps modules that are on no net.
    place("ModuleANDBus", 400, 200);
    // Renaming both a and b to X puts two modules of one name in the file; the checks show both
    // still open and both stay on the clock's net.
    a.getSModule().setName("X");
    b.getSModule().setName("X");
    wire(clock, "OUT", a, "IN0");
    wire(clock, "OUT", b, "IN0");
    File f = dir.resolve("circuit.txt").toFile();
    app.save(f);
    // Opens without calling newCircuit first; the count of 4 shows the file replaces the drawn
    // circuit rather than adding to it.
    app.open(f);
    assertEquals(4, app.graph.getNodes().size());
    // The three ports are clock.OUT, a.IN0 and b.IN0.
    assertEquals(3, ((SConnection) connections().get(0)).getSubElements().length);
  }

  @Test
  void deletingInAnOpenedCircuitTakesItOutOfTheFile(@TempDir Path dir) throws Exception {
    Module clock = place("ModuleClock", 20, 20), and = place("ModuleANDBus", 200, 20);
    wire(clock, "OUT", and, "IN0");
    // Both gate inputs share the clock's one connection.
    wire(clock, "OUT", and, "IN1");
    File f = dir.resolve("circuit.txt").toFile();
    app.save(f);
    app.newCircuit();
    app.open(f);
    // Deleting one of the two edges leaves the connection, which still joins clock.OUT and the
    // other input.
    delete(((Connection) app.graph.getEdges().get(0)).getGConnection());
    assertEquals(1, connections().size());
    // Node 1 here is the gate; with it gone, the connection has only clock.OUT left and leaves the
    // circuit.
    delete(((Module) app.graph.getNodes().get(1)).getGModule());
    assertEquals(List.of(), connections());
    app.save(f);
    // After the second save, the file names neither input of the deleted gate.
    assertFalse(new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("ANDBus:1.IN"));
  }

  @Test
  void simulationRunsAClockIntoAGate() throws Exception {
    Module clock = place("ModuleClock", 20, 20), and = place("ModuleANDBus", 200, 20);
    wire(clock, "OUT", and, "IN0");
    wire(clock, "OUT", and, "IN1");
    // Both gate inputs follow the clock, so the gate's output follows the clock too.
    app.setSimulation(true);
    ((ModuleClock) clock.getSModule()).start();
    SPort out = port(and, "OUT").getSPort();
    boolean one = false, zero = false;
    // Busy-polls for at most ten seconds. A zero only counts once a one has been seen, so an
    // initial 0 on its own does not pass.
    for (long end = System.currentTimeMillis() + 10000; !(one && zero) && System.currentTimeMillis() < end;) {
      one |= out.getSignalValue() == 1;
      zero |= one && out.getSignalValue() == 0;
    }
    // Turning simulation off must also stop the simulator's thread.
    app.setSimulation(false);
    assertTrue(one && zero);
    assertFalse(app.simulator.isRunning());
  }
}
