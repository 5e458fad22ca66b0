package ist.ac.simulador.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ist.ac.simulador.modules.ModuleTrack.SimulationInterface;
import ist.ac.simulador.nucleo.SCompoundModule;
import ist.ac.simulador.nucleo.SConnection;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.STristateOutPort;
import ist.ac.simulador.nucleo.Simulator;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class ModuleTrackTest {

	/** The processor's side of the track's bus. */
	static class Bus extends SModule {
		SOutPort cs, rd, wr, address, reset;
		STristateOutPort data;
		SInPort in;

		Bus() {
			super("BUS", "8@1");
		}

		public void setPorts() throws SException {
			addPort(cs = new SOutPort("CS", 1));
			addPort(rd = new SOutPort("RD", 1));
			addPort(wr = new SOutPort("WR", 1));
			addPort(address = new SOutPort("ADDRESS", 5));
			addPort(reset = new SOutPort("RESET", 1));
			addPort(data = new STristateOutPort("DATA", 8));
			addPort(in = new SInPort("IN", 8));
		}

		public void update() {
		}
	}

	final ModuleTrack track = new ModuleTrack("", "");
	final Bus bus = new Bus();
	final Simulator sim = new Simulator();

	void start() throws Exception {
		SCompoundModule circuit = new SCompoundModule("test");
		circuit.add(track);
		circuit.add(bus);
		for (String id : new String[] { "CS", "RD", "WR", "ADDRESS", "RESET", "DATA" }) {
			SPort p = (SPort) track.getPort(id);
			SConnection c = new SConnection("C" + id, p.getBits());
			c.addPort(p);
			c.addPort((SPort) bus.getPort(id));
			if (id.equals("DATA")) {
				c.addPort(bus.in);
			}
			circuit.add(c);
		}
		sim.attach(circuit);
		sim.reset();
		drive(bus.cs, 1);
		drive(bus.rd, 1);
		drive(bus.wr, 0);
		drive(bus.reset, 1);
		settle();
	}

	void drive(SOutPort p, int v) throws SException {
		p.setDelayedSignalValue(v, 1);
	}

	void settle() {
		while (sim.step()) {
		}
	}

	void write(int address, int value) throws SException {
		drive(bus.address, address);
		drive(bus.data, value);
		drive(bus.cs, 0);
		settle();
		drive(bus.wr, 1);
		settle();
		drive(bus.wr, 0);
		drive(bus.cs, 1);
		bus.data.setModeTristate(1);
		settle();
	}

	int read(int address) throws SException {
		drive(bus.address, address);
		drive(bus.cs, 0);
		drive(bus.rd, 0);
		settle();
		int value = bus.in.getSignalValue();
		drive(bus.rd, 1);
		drive(bus.cs, 1);
		settle();
		return value;
	}

	static Component find(Container c, String name) {
		for (Component x : c.getComponents()) {
			Component f = name.equals(x.getName()) ? x : x instanceof Container ? find((Container) x, name) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	@Test
	void lcdShowsTheCharactersWrittenAndAZeroClearsIt() throws Exception {
		start();
		write(1, 'H');
		write(1, 'i');
		SwingUtilities.invokeAndWait(() -> {
		});
		JTextField lcd = (JTextField) find(((Container) track.getGUI()), "LCD1");
		assertEquals("Hi", lcd.getText());
		write(1, 0);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals("", lcd.getText());
	}

	@Test
	void slidersWrittenAreReadBack() throws Exception {
		start();
		write(2, 0xA9); // -2 and -1
		assertEquals(0xA9, read(2));
	}

	@Test
	void aTrainReachingASensorRaisesTheInterruptAndItsEventIsReadBack() throws Exception {
		start();
		write(12, 0x10); // train 1, speed
		write(13, 127);
		SPort interrupt = (SPort) track.getPort("interrupt");
		for (long end = System.currentTimeMillis() + 5000; interrupt.getSignalValue() != 1; settle()) {
			assertTrue(System.currentTimeMillis() < end, "no sensor event");
			Thread.sleep(10);
		}
		for (long end = System.currentTimeMillis() + 5000; read(14) < 2;) {
			assertTrue(System.currentTimeMillis() < end, "the train stays on the sensor");
			Thread.sleep(10);
		}
		write(13, 0);
		assertEquals(1 << 1, read(15)); // train 1, running forward
		assertEquals(1, interrupt.getSignalValue());
		assertEquals(3, read(15)); // it has left sensor 3
		assertEquals(0, read(14));
		assertEquals(0, interrupt.getSignalValue());
	}

	@Test
	void mockupModeSendsTheBusAccessesToTheStandIn() throws Exception {
		Path link = Files.createTempDirectory("mockup").resolve("tty");
		String classes = Path.of(mockup.TrackMockup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "EXEC:" + System.getProperty("java.home")
				+ "/bin/java -cp " + classes + " mockup.TrackMockup 0 0 0 3 -2").start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
			assertEquals("ready", log.readLine());
			System.setProperty("javax.comm.port.MOCKUP", link.toString());
			SimulationInterface.SI_MOCKUP_COMPLETE.setPort("MOCKUP");
			track.setSimulationInterface(SimulationInterface.SI_MOCKUP_COMPLETE);
			start();
			write(0, 'A');
			assertEquals(0x3A, read(2)); // 3 and -2
			write(9, 5 << 2 | 2); // light 5 green
			write(12, 0x10); // train 1, speed
			write(13, 0x85); // 5 backward
			List<String> got = new ArrayList<String>();
			for (String line = ""; !line.startsWith("SPEED");) {
				line = log.readLine();
				if (!line.startsWith("SLIDER")) {
					got.add(line);
				}
			}
			assertEquals(List.of("ID", "LCD 0 65", "LIGHT 5 2", "TRAIN 1", "SPEED -5"), got);
			track.setSimulationInterface(SimulationInterface.SI_2D);
		} finally {
			SimulationInterface.SI_MOCKUP_COMPLETE.setPort(null);
			socat.destroy();
		}
	}
}
