package ist.ac.simulador.modules;

import ist.ac.simulador.confguis.GuiDecoderProperties;
import ist.ac.simulador.nucleo.SDuplicateElementException;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SSignalConflictException;

/**
 * ModuleDecoder.java Represents an Decoder. The outputs are not stored, so they
 * don't represent a word, but instead 2 to the power of the number of the
 * inputs outputs bits. All the output is changed atomically.
 */
public class ModuleDecoder extends SModule {

	// The input ports of the decoder.
	SInPort[] inPorts;

	// The output ports of the decoder.
	SOutPort[] outPorts;

	// The enable port, that is used to deactivate the output selected.
	SInPort enPort;

	// The currently active output port.
	int activeOutPort = -1;

	/**
	 * Class constructor.
	 * 
	 * @param name
	 *            The initial name to be given to the module.
	 * @param config
	 *            The number of input bits.
	 */
	public ModuleDecoder(String name, String config) {
		// An empty name falls back to "Decoder".
		super(name.equals("") ? "Decoder" : name, config);
		GuiDecoderProperties configGui = new GuiDecoderProperties();
		configGui.setElement(this);
		setConfigGui(configGui);
	}

	/**
	 * Creates and adds the ports to this Module.
	 */
	public void setPorts() throws SDuplicateElementException {
		int numberOfInputs = getWordSize();
		// There are 2^n outputs: 3 input bits give 8 outputs, OUT0..OUT7.
		int numberOfOutputs = (int) Math.pow(2, numberOfInputs);
		inPorts = new SInPort[numberOfInputs];
		outPorts = new SOutPort[numberOfOutputs];
		int i;
		// Ports are added interleaved as A0, OUT0, A1, OUT1, ..., then the remaining outputs, with
		// EN last. 2^n is never below n, so the second loop always ends.
		for (i = 0; i != numberOfInputs; i++) {
			addPort(inPorts[i] = new SInPort("A" + Integer.toString(i), 1));
			addPort(outPorts[i] = new SOutPort("OUT" + Integer.toString(i), 1));
		}
		for (; i != numberOfOutputs; i++) {
			addPort(outPorts[i] = new SOutPort("OUT" + Integer.toString(i), 1));
		}
		addPort(enPort = new SInPort("EN", 1));
	}

	/**
	 * Updates the Module. Only has effects if the EN signal is active. When
	 * inactive, all outputs are inactive.
	 * 
	 * @throws SSignalConflictException
	 */
	public void update() throws SSignalConflictException {
		if (enPort.getSignalValue() == 1) {
			int value = 0;
			int numberOfInputs = getWordSize();
			for (int i = 0; i != numberOfInputs; i++) {
				// Input i supplies bit i: A0=1 and A2=1 select output 5.
				value |= (inPorts[i].getSignalValue() << i);
			}
			// Activates the right value.
			if (activeOutPort > 0) {
				outPorts[activeOutPort].setDelayedSignalValue(1, delay);
				activeOutPort = value;
				outPorts[activeOutPort].setDelayedSignalValue(0, delay);
				return;
			}
			activeOutPort = value;
			int numberOfOutputs = outPorts.length;
			for (int i = 0; i != numberOfOutputs; i++) {
				if (i == activeOutPort) {
					outPorts[i].setDelayedSignalValue(0, delay);
				} else {
					outPorts[i].setDelayedSignalValue(1, delay);
				}
			}
			return;
		}
		// Deactivates the active output.
		if (activeOutPort <= 0) {
			int numberOfOutputs = outPorts.length;
			for (int i = 0; i != numberOfOutputs; i++) {
				outPorts[i].setDelayedSignalValue(1, delay);
			}
			return;
		}
		outPorts[activeOutPort].setDelayedSignalValue(1, delay);
	}

	/**
	 * Refuses to change the number of bits of the decoder.
	 */
	public void setWordSize(int wordSize) {
		// The word size fixed the port count in setPorts, so changes are only reported and
		// ignored.
		System.err
				.println("Error: The number of bits of this Module can't be changed (yet!).");
	}

}
