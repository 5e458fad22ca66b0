/*
 * Models a memory-mapped train-track peripheral that a simulated CPU reaches over an 8-bit data
 * bus and a 5-bit address bus, with RD, CS and RESET strobes and WR taken on its rising edge. Each
 * accepted access in update picks a device by address and sends the write to, or takes the read
 * from, one of three backends: the 2D GUI with its Controller, a MockupController connection, or,
 * for SI_3D, mostly nothing. Train commands take two writes: the first latches a train id and
 * opcode and the second carries the argument and runs it. In the 2D interface, pending sensor
 * events raise the interrupt line, and reads at address 15 take events off the queue.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.application.GException;
import ist.ac.simulador.confguis.GuiTrackProperties;
import ist.ac.simulador.guis.GuiTrainInterface;
import ist.ac.simulador.modules.train.Controller;
import ist.ac.simulador.modules.train.MockupController;
import ist.ac.simulador.modules.train.MockupIOException;
import ist.ac.simulador.modules.train.SensorEvent;
import ist.ac.simulador.modules.train.SensorEventQueue;
import ist.ac.simulador.modules.train.Train;
import ist.ac.simulador.nucleo.SEnPort;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInOutPort;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.SSignalConflictException;
import ist.ac.simulador.nucleo.Simulator;

import java.awt.Color;
import java.awt.Point;

import javax.swing.SwingUtilities;

public class ModuleTrack extends SModule {
	
	// PORTS:
	
	private static final int DATA_BUS_SIZE = 8;
	private static final String DATA_BUS_ID = "DATA";
	private static final int ADDRESS_BUS_SIZE = 5;
	private static final String ADDRESS_BUS_ID = "ADDRESS";
	private static final String WRITE_ID = "WR";
	private static final String READ_ID = "RD";
	private static final String CHIP_SELECT_ID = "CS";
	private static final String INTERRUPT = "interrupt"; //Interrupt updated when a sensor changes state
	private static final String INTERRUPT2 = "interrupt2";
	private static final String RESET_ID = "RESET";
	
	// BASE ADDRESSES:
	
	/*
	 * A0:A4
	 * 0: Write to top LCD display
	 * 1: Write to bottom LCD display
	 * 2: Modify speed sliders
	 * 3: Read button grid 1
	 * 4: Read button grid 2
	 * 5: Read arrows
	 * 6: Read push buttons
	 * 7: Read toggle buttons
	 * 8: Update LEDs
	 * 9: Modify a traffic light
	 * 10: Modify a cross road light
	 * 11: Modify elements
	 * 12: Prepare train instruction
	 * 13: Send train instruction
	 * 14: See how many sensor events exist
	 * 15: Read value of a sensor event
	 * 16-31: Unused addresses 
	 */
	
	private static final int LCD_DISPLAY_0 = 0;
	/**
	 * selectedDisplay is the address minus LCD_DISPLAY_0, so these two must stay adjacent and give
	 * the display indices 0 and 1.
	 */
	private static final int LCD_DISPLAY_1 = 1;
	private static final int SPEED_SLIDERS = 2;
	private static final int BUTTON_GRID_1 = 3;
	private static final int BUTTON_GRID_2 = 4;
	private static final int ARROWS = 5;
	private static final int PRESS_BUTTONS = 6;
	private static final int TOGGLE_BUTTONS = 7;
	private static final int LEDS = 8;
	private static final int TRAFFIC_LIGHTS = 9;
	private static final int CROSS_ROAD_LIGHTS = 10;
	private static final int ELEMENTS = 11;
	/**
	 * A write here only latches trainId and trainOperation; no train changes until a write to
	 * TRAINS_ARG uses the latched pair.
	 */
	private static final int TRAINS_ID_OP = 12;
	private static final int TRAINS_ARG = 13;
	private static final int NUMBER_SENSOR_EVENTS = 14;
	private static final int SENSOR_READ = 15;

	/**
	 * Created by setSimulator when the interface is SI_2D, by setSimulationInterface when
	 * switching to SI_2D, and rebuilt by reset; switching away from SI_2D does not clear it, and
	 * the SI_2D branches of update expect it to be non-null.
	 */
	private Controller trainController;
	
	/**
	 * Delays passed to setDelayedSignalValue, the first for the interrupt line and the second for
	 * values driven onto the data bus.
	 */
	private int interruptDelay = 1;
	private int readDelay = 1;
	
	/**
	 * Low nibble of the last TRAINS_ID_OP write; neither this nor trainId is cleared after use, so
	 * several TRAINS_ARG writes can reuse one id and opcode.
	 */
	private int trainOperation;
	
	/**
	 * Two-bit state field of a TRAFFIC_LIGHTS write; CROSS_ROAD_LIGHTS reuses GRAY and RED for its
	 * one-bit state.
	 */
	private static final int TRAFFIC_LIGHT_GRAY = 0;
	private static final int TRAFFIC_LIGHT_RED = 1;
	private static final int TRAFFIC_LIGHT_GREEN = 2;
	private static final int TRAFFIC_LIGHT_YELLOW = 3;
	
	/**
	 * Low two bits of an ELEMENTS write; in 2D the values 0 and 3 match neither, so the element
	 * stays put but a repaint is still requested.
	 */
	private static final int ELEMENTS_PULL_TO_FIRST = 1;
	private static final int ELEMENTS_PULL_TO_LAST = 2;
	
	/**
	 * Opcodes in the low nibble of a TRAINS_ID_OP write; any other opcode makes a TRAINS_ARG write
	 * do nothing.
	 */
	private static final int TRAINS_OP_CHANGE_SPEED = 0;
	private static final int TRAINS_OP_CHANGE_LIGHT = 1;
	private static final int TRAINS_OP_CHANGE_PHYSICS = 15;
	
	/**
	 * High nibble of a TRAINS_ID_OP write, so 0 to 15.
	 */
	private int trainId;
	
	/**
	 * Chooses which backend update talks to. Each constant holds a mutable port string that every
	 * holder of that constant shares; a null port makes setSimulationInterface use the no-argument
	 * MockupController constructor.
	 */
	public enum SimulationInterface {
		
		SI_2D,
		SI_3D,
		SI_MOCKUP_COMPLETE,
		SI_MOCKUP_PARTIAL;

		public void setPort(String port) {
			this.port = port;
		}

		public String getPort() {
			return port;
		}

		private String port = null;
	}

	private static final String moduleNamePreamble = "TrackInterface";
	
	// GLOBAL VARIABLES:
	
	private int lastReadingValue;
	/**
	 * Previous WR level, used to find the 0-to-1 edge that counts as a write; it is tracked even
	 * while CS is high, so a WR edge seen while deselected is not taken as a write later. reset
	 * sets it to Z.
	 */
	private int lastWritingValue;
	private SensorEventQueue sensorEventQueue;
	/**
	 * Previous RESET level; starts at 0, so the first cycle that sees RESET at 1 also runs
	 * reset(false).
	 */
	private int lastResetValue;
	
	/**
	 * Created in setPorts; the data port switches between input and output as RD and CS change.
	 */
	SInOutPort dataPort;
	SInPort addressPort;
	SInPort rdPort;
	SInPort wrPort;
	SEnPort csPort;
	SEnPort resetPort;
	SOutPort interruptPort; 	// Raised in the 2D interface while sensor events are pending.
								
	
	/**
	 * Built in setSimulator. It is also the default branch of several switches in update, so SI_3D
	 * and SI_MOCKUP_PARTIAL read buttons and sliders from it and write the LCDs and LEDs to it.
	 */
	private GuiTrainInterface gui;
	
	
	private SimulationInterface simulationInterface = SimulationInterface.SI_2D;
        /**
         * Open only while a mock-up interface is selected; setSimulationInterface closes the old
         * one before any switch, even between the two mock-up modes.
         */
        private MockupController mockupController = null;
	
	/**
	 * An empty name falls back to a default label; the configuration GUI is attached here, before
	 * any simulator is set.
	 */
	public ModuleTrack( String name, String config ){
		
		super( name.equals("") ? "Train Track" : name, config );
		
	    
	    GuiTrackProperties configGui = new GuiTrackProperties();
	    configGui.setElement(this);
		this.setConfigGui(configGui);
	}
	
	/**
	 * Ignores config and always sets NBITS to 16.
	 */
	@Override
	protected void parseName(String config) {
		
		NBITS = 16;
	}

	/**
	 * Selecting the current interface again returns at once, so a changed port string on that
	 * constant does not reopen the connection. If opening a mock-up connection fails, the module
	 * falls back to SI_2D unless it is in SI_3D, then rethrows; the field never takes the mock-up
	 * value in that case.
	 */
	public void setSimulationInterface(SimulationInterface simulationInterface) throws MockupIOException {
		
		if(this.simulationInterface == simulationInterface) {
			return;
		}
		
                if(mockupController != null) {
                    mockupController.close();
                    mockupController = null;
                }
                
                if (simulationInterface == SimulationInterface.SI_MOCKUP_COMPLETE
                    || simulationInterface == SimulationInterface.SI_MOCKUP_PARTIAL) {
                    try {
                    if(simulationInterface.getPort() == null) {
                       mockupController = new MockupController();
                    } else {
                        mockupController = new MockupController(simulationInterface.getPort());
                    }
                    } catch (MockupIOException e) {
                        // An old mock-up connection is closed: back to the 2D track
                        if (this.simulationInterface != SimulationInterface.SI_3D)
                            setSimulationInterface(SimulationInterface.SI_2D);
                        // The recursive call finds mockupController already null, so it only sets
                        // SI_2D and may build the 2D controller.
                        throw e;
                    }
                }
                
		this.simulationInterface = simulationInterface;
		// A module that already has its simulator gets its 2D track here, as setSimulator gives it.
		if (simulationInterface == SimulationInterface.SI_2D && trainController == null && getSimulator() != null) {
			try {
				trainController = new Controller(this);
			} catch (Train.VehiclePlacementException e) {
				// On a placement failure trainController stays null, while the interface is
				// already SI_2D.
				e.printStackTrace();
			}
		}
                
	}
	
	public SimulationInterface getSimulationInterface() {
		return simulationInterface;
	}
	
	/**
	 * Both steps share one try, so a placement failure in the Controller constructor also skips
	 * creating the GUI, and gui stays null.
	 */
	@Override
	public void setSimulator(Simulator simulator) {
		super.setSimulator(simulator);
		
		try {
                    
                    // Only the 2D interface builds a Controller; in other modes trainController
                    // stays null.
                    if(simulationInterface == SimulationInterface.SI_2D) {
                        trainController = new Controller(this);
                    }

                    gui = new GuiTrainInterface();
                    gui.setBaseElement(this);
                    setGUI(gui);
                    
		} catch (Train.VehiclePlacementException e) {
			e.printStackTrace();
		} catch (GException e) {
                    e.printStackTrace();
		}

	}

	/**
	 * The data port is the only bidirectional port; RESET and CS are SEnPorts and the interrupt is
	 * the only output.
	 */
	@Override
	public void setPorts() throws SException {
		dataPort = new SInOutPort(DATA_BUS_ID, DATA_BUS_SIZE);
		addPort(dataPort);
		
		addressPort = new SInPort(ADDRESS_BUS_ID, ADDRESS_BUS_SIZE);
		addPort(addressPort);

		wrPort= new SInPort(WRITE_ID, 1);
		addPort(wrPort, SPort.Format.CIRCLE);	
	
		rdPort= new SInPort(READ_ID, 1);
		addPort(rdPort, SPort.Format.CIRCLE);
		
		interruptPort = new SOutPort(INTERRUPT, 1);
		addPort(interruptPort);
		
		resetPort= new SEnPort(RESET_ID, 1);
		addPort(resetPort, SPort.Format.CIRCLE);
		
		csPort = new SEnPort(CHIP_SELECT_ID, 1);
		addPort(csPort, SPort.Format.CIRCLE);
	}
	
	@Override
	public void update() throws SException {
		
		// RESET gates the whole module: at 0 nothing else is sampled. The first cycle at 1 after
		// any other value runs reset(false) and skips the bus for that cycle, so only later cycles
		// at 1 reach the access logic.
		int resetValue = resetPort.getSignalValue();
		if(resetValue == 0){
			lastResetValue = resetValue;
			return;
		} else if(lastResetValue != 1){
			lastResetValue = resetValue;
			reset(false);
			return;
		} else {
			lastResetValue = resetValue;
		}
                
		int writeValue = wrPort.getSignalValue();
		// CS is active low.
		boolean isSelected = (csPort.getSignalValue() == 0);
		
		if(!isSelected) {
			if(csPort.isChanged()) {
				// The bus is released to input only on the cycle CS changes; the module is then
				// disabled until it is selected again.
				dataPort.setModeInput(2);
			}
			lastWritingValue = writeValue;
			setEnable(false);
			return;
		}
		setEnable(true);
		
		// RD is active low, and the data port direction is switched only on the cycle RD changes.
		boolean isReading = (rdPort.getSignalValue() == 0);		
		if(rdPort.isChanged()) {
			if(isReading) {
				dataPort.setModeOutput();
			} else {
				dataPort.setModeInput(2);
			}
		}
		
		// Only the edge counts: WR going 0 then 1 gives one write, and holding it at 1 gives no
		// more.
		boolean isWriting = writeValue == 1 && lastWritingValue == 0; 
		lastWritingValue = writeValue;
		
		if( !(isReading ^ isWriting) ) {
			// Either a read and a write at the same time, or neither: nothing to do.
			return;
		}
                
		// Addresses 16 to 31 match no case, so such an access only refreshes the interrupt.
		int address = addressPort.getSignalValue();		
                int data = 0;
		if(isWriting) {
			dataPort.setModeInput(2); // We wanna our own value, thank you.
			data = dataPort.getSignalValue();
		}
		
		// value collects the result of a read; display_changed asks for the 2D controller to be
		// repainted after the switch.
		int value = 0, selectedDisplay;
		boolean display_changed = false;
		
		switch(address) {
			case LCD_DISPLAY_0:
			case LCD_DISPLAY_1:
				if(isReading) return;
				selectedDisplay = address - LCD_DISPLAY_0;
				// SI_3D and SI_MOCKUP_PARTIAL take the default GUI path here.
				switch(simulationInterface) {
					case SI_MOCKUP_COMPLETE:
                                            if(selectedDisplay == 0) {
                                                mockupController.writeToLcd(MockupController.LcdDisplay.TOP, (char) data);
                                            } else {
                                                mockupController.writeToLcd(MockupController.LcdDisplay.BOTTOM, (char) data);
                                            }
						break;
					case SI_2D:									
					default:
						// In the GUI a zero byte clears the display, while the mock-up receives
						// every byte, zero included, as a character.
						if(data == 0) {
							gui.clearLcd(selectedDisplay);
						} else {
							gui.writeCharOnLcd(selectedDisplay, (char) data);
						}
                    }
				break;
			case SPEED_SLIDERS:
				if(isWriting) {
					switch(simulationInterface) {
						case SI_3D:
						case SI_MOCKUP_COMPLETE:
							// Do nothing.
							break;
						case SI_2D:	
						default:
							// Bits 5:4 give the first magnitude with bit 7 as its sign, and bits
							// 1:0 the second with bit 3 as its sign. For data 182 (1011 0110):
							// first is 3, negated to -3; second is 2 with bit 3 clear, so +2.
							int firstSliderValue = (data & 48) >> 4;
							if((data & 128) != 0) firstSliderValue *= -1;
							int secondSliderValue = data & 3;
							if((data & 8) != 0) secondSliderValue *= -1;					
							gui.setSliderValue(0, firstSliderValue);
							gui.setSliderValue(1, secondSliderValue);
					}
				} else {
					int firstSliderValue = 0;
					int secondSliderValue = 0;
					
					switch(simulationInterface) {
						case SI_3D:
							value = 0;	// Zero speed on both levers.
							break;
						case SI_MOCKUP_COMPLETE:
                                                    firstSliderValue = mockupController.getSpeedSliderValue(MockupController.SpeedSlider.TOP);
                                                    secondSliderValue = mockupController.getSpeedSliderValue(MockupController.SpeedSlider.BOTTOM);
							break;
						case SI_2D:
						default:
							firstSliderValue = gui.getSliderValue(0);
							secondSliderValue = gui.getSliderValue(1);
					}
					// The read uses the same layout as the write. For sliders -3 and 2: 3, plus 8
					// gives 11, shifted gives 176, plus 2 gives 178, the value 1011 0010.
					value += Math.abs(firstSliderValue);
					if(firstSliderValue < 0) value += 8;
					value <<= 4;
					value += Math.abs(secondSliderValue);
					if(secondSliderValue < 0) value += 8;
					writeValueToDatabus(value);
				}
				break;
			case BUTTON_GRID_1:
				if(isWriting) return;
				switch(simulationInterface) {
					case SI_MOCKUP_COMPLETE:
                                            // The mock-up keypad word packs grid 1 in bits 0 to 7,
                                            // grid 2 in bits 8 to 15 and the arrows in bits 16 to
                                            // 20, and each of these reads fetches it afresh.
                                            value = mockupController.getKeyPadValue() & 255;
						break;
					case SI_2D:	
					default:
						value = gui.getButtonPadLowerByteValue();
						break;
				}
				writeValueToDatabus(value);
				break;
			case BUTTON_GRID_2:
				if(isWriting) return;
				switch(simulationInterface) {
					case SI_MOCKUP_COMPLETE:
                                            value = (mockupController.getKeyPadValue() & (255 << 8)) >> 8;
						break;
					case SI_2D:	
					default:
						value = gui.getButtonPadUpperByteValue();
						break;
				}
				writeValueToDatabus(value);
				break;
			case ARROWS:
				if(isWriting) return;
				switch(simulationInterface) {
					case SI_MOCKUP_COMPLETE:
                                            value = (mockupController.getKeyPadValue() & (31 << 16)) >> 16;
						break;					
					case SI_2D:	
					default:
						value = gui.getDirectionalPadValue();
						break;
				}
				writeValueToDatabus(value);
				break;
			case PRESS_BUTTONS:
				if(isWriting) return;
				switch(simulationInterface) {
					case SI_MOCKUP_COMPLETE:
						value = mockupController.getPushButtonsValue();
						break;
					case SI_2D:	
					default:
						value = gui.getPushButtonsValue();
						break;
				}
				writeValueToDatabus(value);
				break;
			case TOGGLE_BUTTONS:
				if(isWriting) return;
				switch(simulationInterface) {
					case SI_MOCKUP_COMPLETE:
						value = mockupController.getToggleButtonsValue();
						break;
					case SI_2D:	
					default:
						value = gui.getToggleButtonsValue();
						break;
				}
				writeValueToDatabus(value);
				break;
			case LEDS:
				if(isReading) return;
				switch(simulationInterface) {
					case SI_MOCKUP_COMPLETE:
						mockupController.setLedsValue(data);
						break;					
					case SI_2D:	
					default:
						gui.setLedsValue(data);
				}
				break;
			case TRAFFIC_LIGHTS:
				if(isReading) return;
				// Bits 7:2 hold the light id (0 to 63) and bits 1:0 the state; data 14 gives light
				// 3 turned green. SI_MOCKUP_PARTIAL takes the default mock-up branch.
				int lightId = (data & 252) >> 2; int newState = data & 3;
				System.out.println("Settings traffic light " + lightId + " to " + newState);
				switch(simulationInterface) {
					case SI_3D:
						// Do nothing for now.
						break;
					case SI_2D:	
						switch(newState) {
							case TRAFFIC_LIGHT_GRAY:
								trainController.changeTrafficLightToColor(lightId, Color.gray);
								break;
							case TRAFFIC_LIGHT_RED:
								trainController.changeTrafficLightToColor(lightId, Color.red);
								break;
							case TRAFFIC_LIGHT_GREEN:
								trainController.changeTrafficLightToColor(lightId, Color.green);
								break;
							case TRAFFIC_LIGHT_YELLOW:
								trainController.changeTrafficLightToColor(lightId, Color.yellow);
								break;
						}
						display_changed = true;
						break;
					case SI_MOCKUP_COMPLETE:
					default:
                                            mockupController.setTrafficLight(lightId, newState);
						break;
				}
				break;
			case CROSS_ROAD_LIGHTS:
				if(isReading) return;
				// Bits 7:1 hold the id and bit 0 the state; data 5 gives id 2 set red, which the
				// 2D track shows on light 10.
				int crossRoadSignalId = (data & 254) >> 1;
				int crossRoadSignalNewState = data & 1;
				switch(simulationInterface) {
					case SI_3D:
						// Do nothing for now.
						break;
					case SI_2D:	
						// Only two states: gray and red.
						crossRoadSignalId = crossRoadSignalId + 8; // Cross road lights come after the 8 traffic lights.
						switch(crossRoadSignalNewState) {
							case TRAFFIC_LIGHT_GRAY:
								trainController.changeTrafficLightToColor(crossRoadSignalId, Color.gray);
								break;
							case TRAFFIC_LIGHT_RED:
								trainController.changeTrafficLightToColor(crossRoadSignalId, Color.red);
								break;
						}
						display_changed = true;
						break;
					case SI_MOCKUP_COMPLETE:
					default:
						mockupController.setCrossRoadLight(crossRoadSignalId, crossRoadSignalNewState);
						break;
				}
				break;
			case ELEMENTS:
				if(isReading) return;
				// Same layout as traffic lights: bits 7:2 pick the element and bits 1:0 hold the
				// instruction.
				int elementId = (data & 252) >> 2; // Rotation Elements
				int instruction = data & 3;
				switch(simulationInterface) {
					case SI_3D:
						// Do nothing for now.
						break;
					case SI_2D:	
						switch(instruction) {
							case ELEMENTS_PULL_TO_FIRST:
								trainController.pullElementTowardFirstPosition(elementId);
								break;
							case ELEMENTS_PULL_TO_LAST:
								trainController.pullElementTowardLastPosition(elementId);
								break;
						}
						display_changed = true;
						break;
					case SI_MOCKUP_COMPLETE:
					default:
						mockupController.setTrackElement(elementId, instruction);
                                            break;
				}
				break;
			case TRAINS_ID_OP:
				if(isReading) return;
				// Only latches; the command runs on the next TRAINS_ARG write.
				trainId = (data & 240) >> 4; // 4 Bits for the train ID
				trainOperation = data & 15; // 4 Bits for determining the instruction
				break;
			case TRAINS_ARG:
				if(isReading) return;
				// Bit 0 is read as the speed's low bit, the physics flag and the light flag at
				// once; data 129 means speed 1, reverse, physics on.
				int trainSpeed = (data & 127); // 7 Bits for specifying the target speed if needed.
				boolean reverseIntended = (data & 128) != 0;
				boolean physicsOn = (data & 1) != 0; // May only be used for the 2D model.
				
				switch(trainOperation) {
					case TRAINS_OP_CHANGE_LIGHT:
						switch(simulationInterface) {
							case SI_3D:
								// Do nothing for now.
								break;
							case SI_2D:	
								break; // Not relevant.
							case SI_MOCKUP_COMPLETE:
							default:
								boolean turnOnLight = (data & 1) != 0; // Bit signaling if we are to turn on or off the light.
								mockupController.setTrain(trainId);
								mockupController.setTrainLight(turnOnLight);
								break;
						}
						break;
					case TRAINS_OP_CHANGE_SPEED:
						switch(simulationInterface) {
							case SI_3D:
								// Do nothing for now.
								break;
							case SI_2D:		
								// Multiplying before dividing keeps small speeds from truncating
								// to zero before scaling; the division is integer.
								trainController.updateSpeed(trainId, (trainSpeed * Train.topSimulatorSpeed) / MockupController.MAXIMUM_TRAIN_SPEED, reverseIntended);
								break;
							case SI_MOCKUP_COMPLETE:
							default:
                                                            mockupController.setTrain(trainId);
                                                            // setTrain before each command selects the target;
                                                            // bit 7 makes the mock-up speed negative.
                                                            mockupController.setTrainSpeed((data & 128) == 0 ? trainSpeed : -trainSpeed);
                                                            break;
						}
						break;
					case TRAINS_OP_CHANGE_PHYSICS:
						// Unlike the other opcodes this one calls the 2D controller for every
						// interface that has one.
						if(trainController != null) trainController.togglePhysics(physicsOn);
						break;
				}
				break;
			case NUMBER_SENSOR_EVENTS:
				if(isWriting) return;
				switch(simulationInterface) {
					case SI_3D:
						// No event queue 
						break;
					case SI_2D:	
						// SI_3D drives no value here, so a read there gets nothing from this
						// module.
						value = trainController.track.sensorEventQueue.getNumberOfEvents();
						writeValueToDatabus(value);
						break;
					case SI_MOCKUP_COMPLETE:
					default:
                                            value = mockupController.getNumberOfEvents();
						writeValueToDatabus(value);
						break;
				}
				break;
			case SENSOR_READ:
				// Each read takes one event off, so only its first cycle does: the later ones come
				// from this module's own drive of the data bus while RD stays low.
				if(isWriting || !(rdPort.isChanged() || csPort.isChanged())) return;
				SensorEvent event;
				switch(simulationInterface) {
					case SI_3D:
						// No event queue 
						break;
					case SI_2D:	
						// An empty queue returns before updateInterrupt and drives nothing onto
						// the bus.
						if(!trainController.track.sensorEventQueue.hasElements()) {
							return;
						} else {
							event = trainController.track.sensorEventQueue.dequeue();
							System.out.println("Reading event " + event.toString());
							if(event.wasRemoved()) {
								value = event.getSensorId();
								System.out.println("Sensor n\u00bc: " + value);
							} else {
								// A removal event gives the sensor id; otherwise the train id is
								// shifted left and bit 0 is 0 for a forward sensor and 1
								// otherwise, so train 5 on a non-forward sensor reads 11.
								value = event.getTrainId() << 1;
								System.out.println("Comboio n\u00bc: " + (value >> 1));
								value += event.isForwardSensor() ? 0 : 1;
								System.out.println("Evento: " + value + "\n");
							}
							writeValueToDatabus(value);
						}
						break;
					case SI_MOCKUP_COMPLETE:
					default:
						if(mockupController.getNumberOfEvents() == 0) {
							return;
						} else {
							writeValueToDatabus(mockupController.getTopEventInfo());
						}
						break;
				}
				break;
		}
		// Reached only by accesses that did not return early, such as those ignored for the wrong
		// direction.
		updateInterrupt();
		if (display_changed) {
			// display_changed is set only in SI_2D branches, so trainController exists here; the
			// repaint runs on the Swing event thread.
			SwingUtilities.invokeLater(trainController);
		}
	}
	
	/**
	 * Only SI_2D drives the line, high while the controller's queue holds events; other interfaces
	 * leave it as it was.
	 */
	public void updateInterrupt() {
		if(simulationInterface == SimulationInterface.SI_2D) {
			try {
				if(trainController.track.sensorEventQueue.hasElements()) {
					interruptPort.setDelayedSignalValue(1, interruptDelay);
				} else {
					interruptPort.setDelayedSignalValue(0, interruptDelay);
				}
			} catch (SSignalConflictException e) {
				e.printStackTrace();
				getSimulator().dbgErrorMsg("Signal Conflict Exception: " + e);
			}
		}
	}
	
	/**
	 * The port stays in output mode until RD or CS changes in update.
	 */
	private void writeValueToDatabus(int value) throws SException {
		dataPort.setModeOutput();
		dataPort.setDelayedSignalValue(value, readDelay);
	}
	
	/**
	 * Full reset, which also runs the base reset that reset(false) skips.
	 */
	@Override
	public void reset() {
		reset(true);
		lastWritingValue = Z;
	}
	
	/**
	 * The controller is disposed and rebuilt at its old screen location; only a reset driven by
	 * the RESET line shows it again. Without a controller just the module is disabled.
	 */
	public void reset(boolean resetGui) {
		if(resetGui) {
			super.reset();
		}
		if(trainController != null) {
			Point location = trainController.getLocation();
			trainController.dispose();
			try {
				trainController = new Controller(this);
			} catch (Train.VehiclePlacementException e) {
				e.printStackTrace();
			}
			trainController.setLocation(location);
			if(!resetGui) {
				trainController.setVisible(true);
			}
		}
		
		setEnable(false);
	}

	/**
	 * Holds this module's lock while the base method runs.
	 */
	@Override
	public synchronized void setModified() {
		super.setModified();
	}
}
