package ist.ac.simulador.modules;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.confguis.GuiModuleProperties;
import ist.ac.simulador.guis.GuiElevador1;
import ist.ac.simulador.nucleo.Alarm;
import ist.ac.simulador.nucleo.IAlarmable;
import ist.ac.simulador.nucleo.RunningEvent;
import ist.ac.simulador.nucleo.SEnPort;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPullDownInPort;

/**
 * ModuleElevador1.java Represents an Elevador module. Outputs the state of the
 * 6 call buttons and an 8-bit word with the cabine buttons and floor sensors;
 * reads the call lights, the cabine lights, the motor, level and door signals
 * and a reset signal; also outputs a stop signal and a real time clock signal.
 */
public class ModuleElevador1 extends SModule {

	// the value in units of time for each sensor to read the state of the
	// elevator
	private final int readDelay = 3;

	// Typical output port.
	private SOutPort callButtons;

	// Typical output port.
	private SOutPort cabineButtonsSensors;

	// Typical input port delayed
	private SPullDownInPort callLights;

	// Typical input port
	private SPullDownInPort cabineLights;

	private SPullDownInPort motorSignals;

	private SPullDownInPort levelSignals;

	private SPullDownInPort doorSignal;

	private SEnPort resetSignal;

	private SOutPort intPort;

	private SOutPort rtClockPort;

	// by default the stop signal is not active
	private boolean stopElevatorActive;

	private boolean startRTClock;

	private boolean rtClockEventTrue;

	private RunningEvent clockEvent = null;

	private final int RTCLOCKPERIOD = 3000;

	private final int ELEVATORDELAY = 3000;

	private final int INLEVELDELAY = 1000;

	private int BUTTONSTATE;

	// Whether the module has already been cleared since the last reset.
	private boolean reseted = false;

	public ModuleElevador1(String name, String config) {
		// The name gets an ELEV prefix unless it already has one.
		super("ELEV" + name, config);
		if (name.startsWith("ELEV"))
			setName(name);
		GuiElevador1 gui = new GuiElevador1();
		try {
			gui.setBaseElement(this);
			// setGUI is skipped if setBaseElement fails, so the module may have no GUI; reset and
			// update check for null.
			setGUI(gui);
		} catch (Exception ex) {
			// Failed setting up the gui.
		}
		GuiModuleProperties configGui = new GuiModuleProperties();
		configGui.setElement(this);
		setConfigGui(configGui);
		reset();
	}

	/**
	 * Left empty so the name is not read as configuration.
	 */
	protected void parseName(String name) {
		// name does not contain any extra info, it is built from the number of
		// the module
	}

	/**
	 * Creates and adds the ports to this Module.
	 */
	public void setPorts() throws SException {
		addPort(callButtons = new SOutPort("BUTT", 6));
		addPort(callLights = new SPullDownInPort("BLEDS", 6));
		addPort(cabineButtonsSensors = new SOutPort("SENS", 8));
		addPort(cabineLights = new SPullDownInPort("CLEDS", 4));
		addPort(motorSignals = new SPullDownInPort("MOTOR", 2));
		addPort(levelSignals = new SPullDownInPort("LEVEL", 2));
		addPort(doorSignal = new SPullDownInPort("DOOR", 1));
		// While RESET reads 0, update holds the module cleared.
		addPort(resetSignal = new SEnPort("RESET", 1));
		addPort(intPort = new SOutPort("STOP", 1));
		addPort(rtClockPort = new SOutPort("RTClock", 1));
	}

	/**
	 * Resets all buttons to disabled state.
	 */
	public void reset() {
		super.reset();
		stopElevatorActive = false;
		startRTClock = false;
		rtClockEventTrue = false;

		if (getGUI() != null)
			((Gui) getGUI()).reset();

		if (clockEvent != null)
			clockEvent.disable();
		clockEvent = null;
		// With reseted true, a low RESET does not call clear again.
		reseted = true;
	}

	/**
	 * Resets all buttons to disabled state but input from reset buffer
	 */
	public void clear() {
		// Unlike reset, this leaves the base module state alone and calls the GUI's clear instead
		// of reset. A pending clock event is still cancelled.
		stopElevatorActive = false;
		startRTClock = false;
		rtClockEventTrue = false;

		if (getGUI() != null)
			((GuiElevador1) getGUI()).clear();

		if (clockEvent != null)
			clockEvent.disable();
		clockEvent = null;
		reseted = true;
	}

	/**
	 * Gets the state of the buttons.
	 * 
	 * @return The current state of the buttons.
	 */
	public int getOutState() {
		return BUTTONSTATE;
	}

	/**
	 * Sets the state of the corresponding out port of the buttons according to
	 * a received word.
	 * 
	 * @param button
	 *            The word with the state of the outPort.
	 */
	public void setOutState(int button) {
		BUTTONSTATE = button;
		setModified();
	}

	private void rtOnTime(IAlarmable obj, int delay) {
		Alarm myAlarm = new Alarm(delay, obj);
		myAlarm.start();
	}

	public void setDelayedSensor(RunningEvent callEvent) {
		rtOnTime(callEvent, ELEVATORDELAY);
	}

	public void resetDelayedSensor(RunningEvent callEvent) {
		rtOnTime(callEvent, INLEVELDELAY);
	}

	class RTClockEvent extends RunningEvent {
		protected void perform() {
			rtClockEventTrue = true;
			ModuleElevador1.this.setModified();
		}
	}

	public void stopElevator(boolean value) {
		stopElevatorActive = value;
		setModified();
	}

	public void startRTClock() {
		// Only one clock event is kept pending. perform does not re-arm, so each call yields one
		// rising edge after RTCLOCKPERIOD.
		if (clockEvent != null)
			clockEvent.disable();
		startRTClock = true;
		setModified();
		clockEvent = new RTClockEvent();
		rtOnTime(clockEvent, RTCLOCKPERIOD);
	}

	public void stopRTClock() {
		if (clockEvent != null) {
			clockEvent.disable();
			clockEvent = null;
		}
	}

	/**
	 * RTClock goes low on the update after startRTClock, and high on the update after the event
	 * fires.
	 */
	private void signalRTClock() throws SException {
		if (startRTClock) {
			startRTClock = false;
			rtClockPort.setDelayedSignalValue(0, 0);
		}
		// it is not the time to set the clock to true
		if (!rtClockEventTrue)
			return;

		rtClockEventTrue = false;
		rtClockPort.setDelayedSignalValue(1, 0);
	}

	/**
	 * Whether to signal if the elevator is stopped.
	 */
	private void signalStopElevator() throws SException {
		intPort.setDelayedSignalValue(stopElevatorActive ? 1 : 0, 0);
	}

	private int getCallButtons() {
		// In BUTTONSTATE, bits 1-6 are the call buttons and bits 8-15 the cabin buttons and
		// sensors; bits 0 and 7 are not output.
		return BUTTONSTATE >> 1 & 63;
	}

	private int getSensorsAndButtons() {
		return BUTTONSTATE >> 8 & 255;
	}

	private int buildElevatorWord(int lightsCall, int lights, int motor,
			int level, int door) {
		// GUI word: bit 0 is DOOR, bits 1-6 the call lights, bits 8-11 the cabin lights, bits
		// 12-13 MOTOR and bits 14-15 LEVEL; bit 7 is always 0. Door 1, motor 2 and level 1 give
		// 0x6001.
		int value = door & 1;
		value |= lightsCall << 1 & 126;
		value |= lights << 8 & 3840;
		value |= motor << 12 & 12288;
		value |= level << 14 & 49152;
		return value;
	}

	public void update() throws SException {
		try {
			// BUTT and SENS are driven before the RESET check, so they follow BUTTONSTATE even
			// while RESET is low.
			callButtons.setDelayedSignalValue(getCallButtons(), readDelay);
			cabineButtonsSensors.setDelayedSignalValue(getSensorsAndButtons(),
					readDelay);

			// While the reset signal is low the module is held cleared.
			if (resetSignal.getSignalValue() == 0) {
				// clear runs once per low period of RESET, and not at all right after reset().
				// RTClock, STOP and the GUI are not updated while RESET is held low.
				if (!reseted)
					clear();
				return;
			}
			// A high RESET re-arms clear for the next time RESET goes low.
			reseted = false;
			signalRTClock();
			signalStopElevator();
			callButtons.setDelayedSignalValue(getCallButtons(), readDelay);
			cabineButtonsSensors.setDelayedSignalValue(getSensorsAndButtons(),
					readDelay);

			if (getGUI() != null) {
				int data = buildElevatorWord(callLights.getSignalValue(),
						cabineLights.getSignalValue(), motorSignals
								.getSignalValue(), levelSignals
								.getSignalValue(), doorSignal.getSignalValue());
				((GuiElevador1) getGUI()).getUpdateMsg(data).execute();
			}
		} catch (SException ex) {
			// The error is logged and rethrown so the simulator still sees the failure.
			fSimulator.dbgErrorMsg("error on update elevator");
			throw ex;
		}
	}
}
