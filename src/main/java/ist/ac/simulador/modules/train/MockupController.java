package ist.ac.simulador.modules.train;

import ist.ac.simulador.nucleo.SException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * The physical mock-up over a serial port (9600 baud, 8N1). The protocol is plain text, one
 * command a line ending in '\n'; numbers are decimal. Commands that set something get no answer;
 * the others get one line holding a number (ID gets "TRACK").
 * <pre>
 * ID             answers TRACK: tells the mock-up apart from other devices
 * LCD d c        character code c at the cursor of LCD d (0 top, 1 bottom)
 * LEDS v         the eight LEDs, bit i for LED i
 * LIGHT n s      traffic light n: 0 off, 1 red, 2 green, 3 yellow
 * CROSSING n s   crossing light n: 0 off, 1 red
 * ELEMENT n i    rotating element n: 1 to its first, 2 to its last position
 * TRAIN n        train n is the one the next TRAINLIGHT and SPEED are for
 * TRAINLIGHT b   its light off (0) or on (1)
 * SPEED v        its speed, -127 to 127, negative backward
 * SLIDER d       answers speed slider d (0 top, 1 bottom), -7 to 7
 * KEYS           answers the keys: bits 0-15 the two grids, 16-20 the arrows
 * PUSH           answers the push buttons held down, bit i for button i
 * TOGGLE         answers the toggle buttons that are on
 * EVENTS         answers how many sensor events wait
 * EVENT          answers the oldest and drops it: the sensor id when a sensor was cleared,
 *                else train id * 2, plus 1 if the train ran backward
 * </pre>
 */
public class MockupController {

	/**
	 * Top of the SPEED range in either direction.
	 */
	public static final int MAXIMUM_TRAIN_SPEED = 127;

	public enum LcdDisplay { TOP, BOTTOM }

	public enum SpeedSlider { TOP, BOTTOM }

	private static final int BAUD_RATE = 9600;
	/**
	 * Milliseconds a read waits for the mock-up; ask takes a negative read as no answer.
	 */
	private static final int ANSWER_TIMEOUT = 2000;

	private SerialPort port;
	private InputStream in;
	private OutputStream out;

	/** Looks for the mock-up on every serial port. */
	public MockupController() throws MockupIOException {
		// The first port whose device answers ID with TRACK is kept; connect closes each port that
		// fails before the next is tried.
		for (String name : getSerialPortNames()) {
			try {
				connect(name);
				return;
			} catch (MockupIOException e) {
				// Not this one.
			}
		}
		throw new MockupIOException("No mock-up answers on any serial port");
	}

	public MockupController(String portName) throws MockupIOException {
		connect(portName);
	}

	public static String[] getSerialPortNames() throws MockupIOException {
		ArrayList<String> names = new ArrayList<String>();
		try {
			for (Enumeration en = CommPortIdentifier.getPortIdentifiers(); en.hasMoreElements();) {
				CommPortIdentifier id = (CommPortIdentifier) en.nextElement();
				if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					names.add(id.getName());
				}
			}
		} catch (RuntimeException | LinkageError e) {
			throw new MockupIOException("The serial ports can't be listed (" + e.getClass().getSimpleName() + ")");
		}
		return names.toArray(new String[0]);
	}

	private void connect(String name) throws MockupIOException {
		try {
			// No wait for another owner: over jSerialComm it would be a sleep at every setting.
			port = (SerialPort) CommPortIdentifier.getPortIdentifier(name).open("ist.ac.simulador.modules.train", 0);
		} catch (NoSuchPortException e) {
			throw new MockupIOException("There is no serial port " + name);
		} catch (PortInUseException e) {
			throw new MockupIOException("The serial port " + name + " is in use");
		}
		try {
			// 9600 baud, 8N1 and no flow control, as the protocol expects.
			port.setSerialPortParams(BAUD_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			port.enableReceiveTimeout(ANSWER_TIMEOUT);
			in = port.getInputStream();
			out = port.getOutputStream();
			// A device that answers anything but TRACK, or nothing, is not taken.
			if (!"TRACK".equals(ask("ID"))) {
				// Thrown only to reach the catch below, which closes the port.
				throw new IOException();
			}
		} catch (IOException | UnsupportedCommOperationException e) {
			// The port is open at this point; closing it frees it for the next try.
			close();
			throw new MockupIOException("No mock-up answers on " + name);
		}
	}

	public void close() {
		port.close();
	}

	private void send(String line) throws IOException {
		// Each command is ASCII text ending in one newline.
		out.write((line + "\n").getBytes("US-ASCII"));
		out.flush();
	}

	private String ask(String line) throws IOException {
		send(line);
		StringBuilder answer = new StringBuilder();
		// Reads byte by byte up to the newline, which is not kept.
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new IOException("The mock-up did not answer " + line);
			}
			answer.append((char) c);
		}
		// trim drops a trailing '\r' and any padding.
		return answer.toString().trim();
	}

	/** Commands run inside the simulation, where a failure is reported as an SException. */
	private void command(String line) throws SException {
		try {
			send(line);
		} catch (IOException e) {
			throw new SException("Mock-up: " + e.getMessage());
		}
	}

	/**
	 * A failed read, or an answer that is not a decimal int, becomes an SException.
	 */
	private int query(String line) throws SException {
		try {
			return Integer.parseInt(ask(line));
		} catch (IOException | NumberFormatException e) {
			throw new SException("Mock-up: " + e.getMessage());
		}
	}

	public void writeToLcd(LcdDisplay display, char c) throws SException {
		// The character is sent as its decimal code, e.g. 'A' on TOP gives "LCD 0 65".
		command("LCD " + display.ordinal() + " " + (int) c);
	}

	public int getSpeedSliderValue(SpeedSlider slider) throws SException {
		// ordinal gives 0 for TOP and 1 for BOTTOM, the protocol's numbering.
		return query("SLIDER " + slider.ordinal());
	}

	public int getKeyPadValue() throws SException {
		return query("KEYS");
	}

	public int getPushButtonsValue() throws SException {
		return query("PUSH");
	}

	public int getToggleButtonsValue() throws SException {
		return query("TOGGLE");
	}

	public void setLedsValue(int value) throws SException {
		command("LEDS " + value);
	}

	public void setTrafficLight(int id, int state) throws SException {
		command("LIGHT " + id + " " + state);
	}

	public void setCrossRoadLight(int id, int state) throws SException {
		command("CROSSING " + id + " " + state);
	}

	public void setTrackElement(int id, int instruction) throws SException {
		command("ELEMENT " + id + " " + instruction);
	}

	public void setTrain(int id) throws SException {
		// Selects the train that the following TRAINLIGHT and SPEED commands act on, so it is sent
		// before them.
		command("TRAIN " + id);
	}

	public void setTrainLight(boolean on) throws SException {
		command("TRAINLIGHT " + (on ? 1 : 0));
	}

	/**
	 * The value is sent as given; the protocol takes -127 to 127.
	 */
	public void setTrainSpeed(int speed) throws SException {
		command("SPEED " + speed);
	}

	public int getNumberOfEvents() throws SException {
		return query("EVENTS");
	}

	/**
	 * The mock-up also drops the event it reports, so each event is read once.
	 */
	public int getTopEventInfo() throws SException {
		return query("EVENT");
	}
}
