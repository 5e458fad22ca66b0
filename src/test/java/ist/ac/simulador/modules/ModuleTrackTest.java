/*
 * Exercises the track module through its bus pins alone. The test owns an output port for each
 * control line, plus a tristate driver and an input on DATA. It emulates write and read cycles by
 * driving levels one tick ahead and stepping the simulator until no events remain. start must run
 * before any cycle, since it builds the bench, wires the pins by name and sets the idle levels;
 * restart repeats only that last part. The tests cover the LCD, the sliders, a train reaching a
 * sensor on the 2D track, and the serial mock-up modes and their fallback, run through socat and
 * the TrackMockup program.
 */
package ist.ac.simulador.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ist.ac.simulador.Bench;
import ist.ac.simulador.modules.ModuleTrack.SimulationInterface;
import ist.ac.simulador.modules.train.MockupIOException;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.STristateOutPort;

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

/**
 * The limit applies to each test; the sensor and mock-up tests wait on wall-clock time and on a
 * child process.
 */
@Timeout(60)
class ModuleTrackTest {

	final ModuleTrack track = new ModuleTrack("", "");
	/**
	 * The test's side of the bus; each is wired to the track port with the same name.
	 */
	final SOutPort cs = new SOutPort("CS", 1), rd = new SOutPort("RD", 1), wr = new SOutPort("WR", 1);
	final SOutPort address = new SOutPort("ADDRESS", 5), reset = new SOutPort("RESET", 1);
	/**
	 * Tristate so the test can release DATA after a write and leave it to the track on reads; IN
	 * samples the same connection.
	 */
	final STristateOutPort data = new STristateOutPort("DATA", 8);
	final SInPort in = new SInPort("IN", 8);
	Bench bench;

	void start() throws Exception {
		// The Pins group puts the test's ports on the bench as a module of their own, next to the
		// track.
		bench = new Bench(track, new Bench.Pins("BUS", cs, rd, wr, address, reset, data, in));
		for (SPort p : new SPort[] { cs, rd, wr, address, reset }) {
			bench.wire((SPort) track.getPort(p.getName()), p);
		}
		bench.wire((SPort) track.getPort("DATA"), data, in);
		restart();
	}

	/** Simulate again, with the same simulator. */
	void restart() throws Exception {
		bench.start();
		// Idle levels are CS and RD high, WR low and RESET high; read and write return the lines
		// to these.
		drive(cs, 1);
		drive(rd, 1);
		drive(wr, 0);
		drive(reset, 1);
		settle();
	}

	void drive(SOutPort p, int v) throws SException {
		// Delay 1 schedules the change as an event one tick later, so the following settle has
		// something to run.
		p.setDelayedSignalValue(v, 1);
	}

	void settle() {
		// step returns false once nothing is left to simulate, so each bus phase is fully
		// propagated before the next line changes.
		while (bench.sim.step()) {
		}
	}

	/**
	 * A write cycle sets address and data, selects, then pulses WR high and back low, settling
	 * each phase, and finally deselects and floats the data driver.
	 */
	void write(int at, int value) throws SException {
		drive(address, at);
		drive(data, value);
		drive(cs, 0);
		settle();
		drive(wr, 1);
		settle();
		drive(wr, 0);
		drive(cs, 1);
		data.setModeTristate(1);
		settle();
	}

	/**
	 * IN is sampled while CS and RD are both low; both are released and settled before the sampled
	 * value is returned.
	 */
	int read(int at) throws SException {
		drive(address, at);
		drive(cs, 0);
		drive(rd, 0);
		settle();
		int value = in.getSignalValue();
		drive(rd, 1);
		drive(cs, 1);
		settle();
		return value;
	}

	/**
	 * Depth-first search of the component tree, returning the first component whose name matches,
	 * or null when none does.
	 */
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
		// An empty invokeAndWait returns only after the Swing events queued before it have run, so
		// the field already shows the written text.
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
		// The byte written to register 2 must come back unchanged.
		assertEquals(0xA9, read(2));
	}

	@Test
	void aTrainReachingASensorRaisesTheInterruptAndItsEventIsReadBack() throws Exception {
		start();
		write(12, 0x10); // train 1, speed
		write(13, 127);
		SPort interrupt = (SPort) track.getPort("interrupt");
		// The track moves in real time, so the loop sleeps between settles and gives the train
		// five seconds to reach a sensor.
		for (long end = System.currentTimeMillis() + 5000; interrupt.getSignalValue() != 1; settle()) {
			assertTrue(System.currentTimeMillis() < end, "no sensor event");
			Thread.sleep(10);
		}
		// Waits until register 14 reports at least 2. The asserts below take two bytes from
		// register 15 for one event, after which 14 reads 0.
		for (long end = System.currentTimeMillis() + 5000; read(14) < 2;) {
			assertTrue(System.currentTimeMillis() < end, "the train stays on the sensor");
			Thread.sleep(10);
		}
		// The train is stopped before the event is read, so no new sensor event can join the queue
		// during the reads.
		write(13, 0);
		assertEquals(1 << 1, read(15)); // train 1, running forward
		// The interrupt stays high while an event byte is unread and falls once register 14 reads
		// 0.
		assertEquals(1, interrupt.getSignalValue());
		assertEquals(3, read(15)); // it has left sensor 3
		assertEquals(0, read(14));
		assertEquals(0, interrupt.getSignalValue());
	}

	@Test
	void mockupModeSendsTheBusAccessesToTheStandIn() throws Exception {
		// A fresh temporary directory holds the pseudo-terminal link that socat creates.
		Path link = Files.createTempDirectory("mockup").resolve("tty");
		// The class directory of TrackMockup becomes the class path of the child JVM.
		String classes = Path.of(mockup.TrackMockup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// Per the mock-up's arguments, keys, push buttons and toggles are 0 and the two sliders
		// are 3 and -2.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "EXEC:" + System.getProperty("java.home")
				+ "/bin/java -cp " + classes + " mockup.TrackMockup 0 0 0 3 -2").start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
			// The mock-up prints ready on stderr once it reads its input, so the port is opened
			// only after that line.
			assertEquals("ready", log.readLine());
			// This property maps the port name MOCKUP to the link path in the javax.comm layer.
			System.setProperty("javax.comm.port.MOCKUP", link.toString());
			SimulationInterface.SI_MOCKUP_COMPLETE.setPort("MOCKUP");
			track.setSimulationInterface(SimulationInterface.SI_MOCKUP_COMPLETE);
			start();
			write(0, 'A');
			assertEquals(0x3A, read(2)); // 3 and -2
			write(9, 5 << 2 | 2); // light 5 green
			write(12, 0x10); // train 1, speed
			write(13, 0x85); // 5 backward
			write(12, 0x0F); // physics, which the mock-up has not
			write(13, 1);
			List<String> got = new ArrayList<String>();
			// Collects the mock-up's log up to the SPEED line, leaving out SLIDER lines. In that
			// log, 'A' shows as LCD 0 65, 5 << 2 | 2 as LIGHT 5 2, and 0x85 as SPEED -5.
			for (String line = ""; !line.startsWith("SPEED");) {
				line = log.readLine();
				if (!line.startsWith("SLIDER")) {
					got.add(line);
				}
			}
			assertEquals(List.of("ID", "LCD 0 65", "LIGHT 5 2", "TRAIN 1", "SPEED -5"), got);
			assertEquals(List.of(), bench.errors);
			// Partial mode uses the same port; reading register 14 through it must not add a bench
			// error.
			SimulationInterface.SI_MOCKUP_PARTIAL.setPort("MOCKUP");
			track.setSimulationInterface(SimulationInterface.SI_MOCKUP_PARTIAL);
			read(14); // the mock-up's events
			assertEquals(List.of(), bench.errors);
			// NONE names no existing port, so switching to the complete mode throws, and the read
			// that follows still works with no bench error.
			SimulationInterface.SI_MOCKUP_COMPLETE.setPort("NONE");
			assertThrows(MockupIOException.class, () -> track.setSimulationInterface(SimulationInterface.SI_MOCKUP_COMPLETE));
			assertEquals(0, read(14)); // the 2D track's
			assertEquals(List.of(), bench.errors);
			// Switches back to the 2D track and restarts on the same simulator; the event count
			// still reads 0.
			track.setSimulationInterface(SimulationInterface.SI_2D);
			restart();
			assertEquals(0, read(14));
			assertEquals(List.of(), bench.errors);
		} finally {
			// The ports are cleared and socat stopped even when an assert fails.
			SimulationInterface.SI_MOCKUP_COMPLETE.setPort(null);
			SimulationInterface.SI_MOCKUP_PARTIAL.setPort(null);
			socat.destroy();
		}
	}
}
