package ist.ac.simulador.modules;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.confguis.GuiModuleProperties;
import ist.ac.simulador.guis.GuiElevador;
import ist.ac.simulador.nucleo.Alarm;
import ist.ac.simulador.nucleo.IAlarmable;
import ist.ac.simulador.nucleo.RunningEvent;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPullDownInPort;

/**
 * ModuleElevador.java Represents an Elevador module. Outputs the state of the
 * 6 call buttons and an 8-bit word with the cabine buttons and floor sensors;
 * reads the call lights, the cabine lights and miscellaneous signals; also
 * outputs a stop signal and a real time clock signal.
 */
public class ModuleElevador extends SModule {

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

	private SPullDownInPort miscSignals;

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

	public ModuleElevador(String name, String config) {
		// The name gets an ELEV prefix unless it already has one, so "ELEV2" stays "ELEV2" rather
		// than "ELEVELEV2".
		super("ELEV" + name, config);
		if (name.startsWith("ELEV"))
			setName(name);
		GuiElevador gui = new GuiElevador();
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
		addPort(miscSignals = new SPullDownInPort("MISC", 5));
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

		// Disabling the pending clock event keeps a scheduled RTClock pulse from reaching the
		// reset module.
		if (clockEvent != null)
			clockEvent.disable();
		clockEvent = null;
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

	/**
	 * Each call creates and starts a new Alarm that fires obj after delay.
	 */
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

	/**
	 * This only raises a flag and marks the module modified; the RTClock port itself is driven in
	 * update.
	 */
	class RTClockEvent extends RunningEvent {
		protected void perform() {
			rtClockEventTrue = true;
			ModuleElevador.this.setModified();
		}
	}

	public void stopElevator(boolean value) {
		stopElevatorActive = value;
		setModified();
	}

	public void startRTClock() {
		// Only one clock event is kept pending: the old one is disabled before a new one is armed.
		// perform does not re-arm, so each call yields one rising edge after RTCLOCKPERIOD.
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
		// In BUTTONSTATE, bits 1-6 are the six call buttons and bits 8-15 the cabin buttons and
		// sensors; bits 0 and 7 are not output. For example, 0x0304 gives BUTT 2 and SENS 3.
		return BUTTONSTATE >> 1 & 63;
	}

	private int getSensorsAndButtons() {
		return BUTTONSTATE >> 8 & 255;
	}

	private int buildElevatorWord(int lightsCall, int lights, int miscSigs) {
		// GUI word: bit 0 is MISC bit 4, bits 1-6 are the call lights, bits 8-11 the cabin lights,
		// and bits 12-15 MISC bits 0-3; bit 7 is always 0. Call 1, cabin 2 and MISC 0x11 give
		// 0x1203.
		int value = miscSigs >> 4 & 1;
		value |= lightsCall << 1 & 126;
		value |= lights << 8 & 3840;
		value |= miscSigs << 12 & 61440;
		return value;
	}

	public void update() throws SException {
		try {
			signalRTClock();
			signalStopElevator();
			// BUTT and SENS follow BUTTONSTATE after readDelay units, while RTClock and STOP are
			// driven with no delay.
			callButtons.setDelayedSignalValue(getCallButtons(), readDelay);
			cabineButtonsSensors.setDelayedSignalValue(getSensorsAndButtons(),
					readDelay);

			if (getGUI() != null) {
				int data = buildElevatorWord(callLights.getSignalValue(),
						cabineLights.getSignalValue(), miscSignals
								.getSignalValue());
				((GuiElevador) getGUI()).getUpdateMsg(data).execute();
			}
		} catch (SException ex) {
			// The error is logged and rethrown so the simulator still sees the failure.
			fSimulator.dbgErrorMsg("error on update elevator");
			throw ex;
		}
	}
}
