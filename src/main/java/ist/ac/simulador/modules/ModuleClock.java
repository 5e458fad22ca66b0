package ist.ac.simulador.modules;

import ist.ac.simulador.application.GException;
import ist.ac.simulador.confguis.GuiClockProperties;
import ist.ac.simulador.guis.GuiClock;
import ist.ac.simulador.nucleo.SDuplicateElementException;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SSignalConflictException;

/**
 * ModuleClock.java Represents a clock source for sequential modules. It has
 * only one output port and a parameterizable period.
 */
public class ModuleClock extends SModule {

	// Counter of cycles of the clock.
	private int cycles;

	// Half period.
	protected int halfPeriod;

	// Whether the clock is free-running or not.
	private boolean running;

	// Whether the clock is in half of a cycle or not.
	private boolean clocking;

	// The next outPort value.
	private int value;

	// The next time for updating the outPort.
	private long nextUpdateTime;

	// The clock output port.
	protected SOutPort outPort;

	/**
	 * Class constructor.
	 * 
	 * @param name
	 *            The name of the clock.
	 * @param config
	 *            The configuration of the clock.
	 */
	public ModuleClock(String name, String config) {
		// An empty name falls back to "Clock"; any other name is kept as given.
		super(name.equals("") ? "Clock" : name, config);
		GuiClock gui = new GuiClock();
		try {
			gui.setBaseElement(this);
		} catch (GException ex) {
		}
		setGUI(gui);
		GuiClockProperties configGui = new GuiClockProperties();
		configGui.setElement(this);
		setConfigGui(configGui);
		// This must run after setGUI and setConfigGui, because reset calls setPeriod, which casts
		// and updates both GUIs.
		reset();
	}

	/**
	 * Brings the clock to its initial state.
	 */
	public void reset() {
		// Period as passed in the constructor.
		setPeriod(delay);
		// Stopped and idle: update does nothing until start or oneShot sets clocking.
		cycles = 0;
		clocking = false;
		running = false;
		nextUpdateTime = 0;
		super.reset();
		outPort.setStrongAwarness(true);
	}

	/**
	 * Creates and adds the port to this Module. The clock has only one output.
	 */
	public void setPorts() throws SDuplicateElementException {
		addPort(outPort = new SOutPort("OUT", 1));
	}

	/**
	 * Updates the state of the clock. Produces a pulse of 50% duty cycle. 
	 */
	public void update() throws SSignalConflictException {
		// If it is not the time for changing the output, does nothing.
		if (!clocking || fSimulator.getTime() < nextUpdateTime)
			return;
		// A shot from the window may have read an earlier time than the one it runs at.
		nextUpdateTime = fSimulator.getTime();
		// So nextUpdateTime equals the current time, and the delay is just halfPeriod.
		// With halfPeriod 5 and oneShot at time 0, OUT goes to 1 at 5 and back to 0 at
		// 10.
		outPort.forceDelayedSignalValue(value, (int) (nextUpdateTime
				- fSimulator.getTime())
				+ halfPeriod);
		if (value == 1) {
			// It was clocking, so it will now switch the value of the signal.
			value = 0;
			nextUpdateTime += halfPeriod;
		} else {
			// A cycle is counted only on the 1-to-0 half. A running clock arms the next high half
			// at once; otherwise it stops.
			cycles++;
			// Updates the number of cycles. Only updates when the value
			// changes from 1 to 0.
			((GuiClock) getGUI()).updateCycles();
			if (running) {
				clock();
				nextUpdateTime += halfPeriod;
			} else {
				stop();
			}
		}
	}

	/**
	 * Sets the clock period in time units. The period must be positive.
	 * 
	 * @param period
	 *            The value of the period in time units.
	 */
	public void setPeriod(int period) {
		// Zero or negative periods are ignored and leave the old period in place.
		if (period > 0) {
			delay = period;
			// config becomes wordSize@period, e.g. "1@10".
			config = new String(Integer.toString(getWordSize()) + "@"
					+ Integer.toString(delay));
			// Integer division: an odd period such as 7 gives halfPeriod 3, so each half lasts 3
			// units.
			halfPeriod = delay / 2;
			((GuiClock) getGUI()).updatePeriod();
			((GuiClockProperties) getConfigGui()).updatePeriod();
		}
	}

	/**
	 * Returns the value of the period.
	 * 
	 * @return The period.
	 */
	public int getPeriod() {
		return delay;
	}

	/**
	 * Returns the number of full cycles of the clock.
	 * 
	 * @return The number of cycles that the clock has done. Half period doesn't
	 *         count.
	 */
	public int getCycles() {
		return cycles;
	}

	/**
	 * Returns true if the clock is running.
	 * 
	 * @return Whether the clock is running.
	 */
	public boolean getRunning() {
		return running;
	}

	/**
	 * Returns true if the clock is clocking.
	 * 
	 * @return Whether the clock is clocking.
	 */
	public boolean getClocking() {
		return clocking;
	}

	/**
	 * Actually performs a clock tick, that is, changes the value of the clock
	 * signal. The clock cycle hasn't to be into his half period.
	 */
	private void clock() {
		clocking = true;
		value = 1;
		// Guarantees that the nextUpdateTime is in the future and not in the
		// past.
		if (nextUpdateTime < fSimulator.getTime())
			nextUpdateTime = fSimulator.getTime();
	}

	/**
	 * Makes a one shot clock. This means that it will toggle the clock port if
	 * it is already in rest mode. The use of this method while the clock is
	 * already clocking has not any effect.
	 */
	public void oneShot() {
		// Ignored while a cycle is in progress, so repeated shots cannot restart a half period.
		if (clocking)
			return;
		clock();
		setModified();
	}

	/**
	 * Starts making the clock run. The clock is still stopped until the next
	 * time unit.
	 */
	public void start() {
		// running is set before oneShot so the started cycle re-arms itself at its falling edge.
		// If a one-shot cycle is already in progress, that cycle just keeps running.
		if (running)
			return;
		running = true;
		oneShot();
	}

	/**
	 * Finishes the effect of the toggle or the one shot functions.
	 */
	public void stop() {
		running = false;
		clocking = false;
		// clocking false keeps update idle until clock() sets it again.
		nextUpdateTime = fSimulator.getTime();
		value = -1;
		((GuiClock) getGUI()).update();
	}

}
