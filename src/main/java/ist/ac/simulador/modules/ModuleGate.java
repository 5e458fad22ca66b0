package ist.ac.simulador.modules;

import ist.ac.simulador.confguis.GuiModuleProperties;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;

import java.util.StringTokenizer;

/**
 * ModuleGate.java Represents a generic logical gate with parameterizable number
 * of inputs and parameterizable bits per input. The operation performed is
 * provided by the subclass.
 */
public abstract class ModuleGate extends SModule {

	// The output port of the gate.
	protected SOutPort outPort;

	// The input ports of the gate.
	protected SInPort[] inPort;

	// The number of input ports.
	protected int nEntries;

	// The value that doesn't matter in the operation, also known as the neutral
	// value.
	protected int neutral = 0;

	/**
	 * Class constructor. When the configuration is invalid, the gate has 2
	 * entries, 1 bit per entry and 10 time units of delay.
	 * 
	 * @param name
	 *            The name of the Gate.
	 * @param config
	 *            The number of gate entries, the number of bits per entry and
	 *            the delay.
	 */
	public ModuleGate(String name, String config) {
		super(name, config);
		GuiModuleProperties configGui = new GuiModuleProperties();
		configGui.setElement(this);
		setConfigGui(configGui);
	}

	/**
	 * Reads the information subclass-specific of the configuration from the
	 * String given. Uses the syntax nEntries x nBits @ nDelay.
	 * 
	 * @param s
	 *            The parametrization of the Gate.
	 */
	protected void parseName(String s) {
		// The format is entriesxbits@delay; "3x4@5" gives 3 inputs of 4 bits and delay 5. A
		// missing field or a non-numeric token replaces all three values with the defaults 2, 1
		// and 10, even those already parsed.
		try {
			StringTokenizer st = new StringTokenizer(s, "@");
			if (!st.hasMoreTokens()) {
				throw new Exception("Invalid configuration of the Gate "
						+ getName() + ".");
			}
			StringTokenizer st2 = new StringTokenizer(st.nextToken(), "x");
			if (!st2.hasMoreTokens()) {
				throw new Exception("The number of entries of the Gate "
						+ getName() + "is missing.");
			}
			nEntries = (new Integer(st2.nextToken()));
			if (!st2.hasMoreTokens()) {
				throw new Exception("The number of bits per entry of the Gate "
						+ getName() + "is missing.");
			}

			NBITS = (new Integer(st2.nextToken()));
			if (!st.hasMoreTokens()) {
				throw new Exception("The delay of the Gate " + getName()
						+ "is missing.");
			}
			delay = (new Integer(st.nextToken()));
		} catch (Exception ex) {
			System.err.println("Error loading the Gate: " + ex.toString()
					+ " Loading default Gate - 2 entries of 1 bit with 10 "
					+ "time units of delay.");
			nEntries = 2;
			NBITS = 1;
			delay = 10;
		}
	}

	/**
	 * Creates and adds the ports to this module. The Gate has only one output
	 * port. Its number of input ports is given by nEntries.
	 */
	public void setPorts() throws SException {
		// OUT is added before IN0..IN(n-1), and all ports share the word size. With nEntries 0
		// there are no inputs.
		addPort(outPort = new SOutPort("OUT", getWordSize()));
		inPort = new SInPort[nEntries];
		for (int i = 0; i != nEntries; i++)
			addPort(inPort[i] = new SInPort("IN" + i, getWordSize()));
	}

	/**
	 * Performs the logical operation of this Gate. Subclasses should
	 * parametrize this.
	 * 
	 * @param entry1
	 *            One entry for the operation.
	 * @param entry2
	 *            Another entry for the operation.
	 * @return The result of applying the operation to the two arguments.
	 */
	protected abstract int operation(int entry1, int entry2);

	/**
	 * Takes care of updating the gate propagating all signals with the given
	 * delay.
	 */
	public void update() throws SException {
		// The inputs are folded left to right from the neutral value, so two inputs give
		// op(op(neutral, IN0), IN1). With no inputs, the output is the neutral value.
		int result = neutral;
		for (int i = 0; i != nEntries; i++)
			result = operation(result, inPort[i].getSignalValue());
		outPort.setDelayedSignalValue(result, delay);
	}

	/**
	 * Sets the size in bits of the Gate words.
	 * 
	 * @param nBits
	 *            The number of bits of the words (NBITS).
	 */
	public void setWordSize(int nBits) {
		// An unchanged size returns early and leaves the ports and config untouched.
		if (nBits == getWordSize()) {

			return;
		}
		super.setWordSize(nBits);
		// This requires setPorts to have run, since every existing port is resized.
		outPort.setBits(getWordSize());
		int limit = inPort.length;
		for (int i = 0; i != limit; i++) {
			inPort[i].setBits(getWordSize());
		}
		// config is rebuilt in the parse format, e.g. "2x8@10", so it carries the new size.
		config = new String(Integer.toString(inPort.length) + "x"
				+ Integer.toString(getWordSize()) + "@"
				+ Integer.toString(delay));
	}
}
