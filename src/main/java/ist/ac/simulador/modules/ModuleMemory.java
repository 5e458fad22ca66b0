/*
 * Models a memory of 2^nAddressBits words of NBITS bits each. On every update it drives the word
 * at the address bus onto a tristate data bus after the module delay, or floats the bus while CS
 * or RD is high. The name is parsed first to size the memory, then setPorts allocates the array
 * and builds the buses; setAddressBits and setDataBits resize them later and rebuild the GUI.
 * setValueAt and getValueAt give bounds-checked access to the contents outside simulation.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.confguis.GuiRamProperties;
import ist.ac.simulador.guis.GuiProm;
import ist.ac.simulador.nucleo.SEnPort;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.STristateOutPort;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.StringTokenizer;

public class ModuleMemory extends SModule implements IMemDefinition {

    int nAddressBits;
    long[] memoria;
    /**
     * memsize is the word count; maxword, 2^NBITS - 1, is the largest storable value.
     */
    long memsize;
    long maxword;
    SPort dataBus;
    SInPort addressBus;
    SEnPort enableSignal;
    SEnPort nReadSignal;

    /** Creates a new instance of ModuleMemory */
    public ModuleMemory(String name, String config) {
        super(name, config);
        guiInit();
        setGui();
    }

    protected void guiInit() {
        GuiRamProperties configGui = new GuiRamProperties();
        setConfigGui(configGui);
        configGui.setElement(this);
    }

    /**
     * Resets the module and attaches a new panel; it runs again after each resize so the panel
     * matches the new widths.
     */
    protected void setGui() {
        reset();
        GuiProm gui = new GuiProm();
        try {
            gui.setBaseElement(this);
            setGUI(gui);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void parseName(String name) {

        // The part before the first 'x' is the address width and the rest goes to the base parser,
        // e.g. "10x8" gives 10 address bits and passes on "8". A first token that is not a number
        // makes parseInt throw NumberFormatException.
        StringTokenizer st = new StringTokenizer(name, "x");
        if (st.hasMoreTokens()) {
            nAddressBits = Integer.parseInt(st.nextToken());
        } else {
            nAddressBits = -1;
        }

        if (st.hasMoreTokens()) {
            super.parseName(st.nextToken());
        } else {
            super.parseName("");
        }

        // An empty name leaves -1 here, which falls back to NBITS as it stands after the base
        // parser has run.
        if (nAddressBits < 0) {
            this.nAddressBits = NBITS;
        }

        // E.g. 10 address bits, NBITS 8 and delay 5 give "10x8@5".
        config = nAddressBits + "x" + NBITS + "@" + delay;
    }

    @Override
    public void setPorts() throws SException {
        // E.g. 10 address bits give 1024 words, and NBITS 8 gives a maxword of 255; the (int) cast
        // bounds the size to an int array index.
        memsize = (long) Math.pow(2, nAddressBits);
        maxword = (long) Math.pow(2, NBITS) - 1;
        memoria = new long[(int) memsize];
        buildAddressBus(nAddressBits);
        buildDataBus(NBITS);

    }

    protected void addEnable() throws SException {
        addPort(enableSignal = new SEnPort("CS", 1), SPort.Format.CIRCLE);
    }

    protected void addRead() throws SException {
        addPort(nReadSignal = new SEnPort("RD", 1), SPort.Format.CIRCLE);

    }

    protected void buildDataBus(int nDataBits) throws SException {
        addPort(dataBus = new STristateOutPort("DATA", NBITS));
    }

    protected void buildAddressBus(int nAddressBits) throws SException {
        addPort(addressBus = new SInPort("ADDRESS", nAddressBits));
    }

    @Override
    protected void savePrivateProperties(PrintWriter w) {
    }

    /**
     * The contents come back from the memory file named as the config file (CF=).
     */
    @Override
    protected void loadPrivateProperties(StreamTokenizer in)
            throws Exception {
        if (getConfigFileName() != null) {
            try {
                ((GuiProm) getGUI()).load(new File(getConfigFileName()));
            } catch (IOException ex) {
                System.err.println("ModuleMemory: " + ex);
            }
        }
    }

    /**
     * No address mapping: base and last address are fixed at 0 and setBaseAddress is ignored.
     */
    @Override
    public void setBaseAddress(long base) {
    }

    @Override
    public long getBaseAddress() {
        return 0;
    }

    @Override
    public long getLastAddress() {
        return 0;
    }

    @Override
    public int getDataBits() {
        return NBITS;
    }

    @Override
    public void setAddressBits(int nbits) {
        // The same width keeps the contents. Any other width allocates a zeroed array, losing
        // them, and rebuilds the GUI.
        if (nAddressBits == nbits) {
            return;
        }
        this.nAddressBits = nbits;
        this.memsize = (long) Math.pow(2, nAddressBits);
        this.memoria = new long[(int) memsize];
        this.addressBus.setBits(this.nAddressBits);
        this.config = nAddressBits + "x" + NBITS + "@" + delay;

        setGui();
    }

    @Override
    public void setDataBits(int nbits) {
        // A new data width keeps the array and its words; only the bus width and the bound for
        // later setValueAt calls change.
        if (NBITS == nbits) {
            return;
        }
        this.NBITS = nbits;
        this.maxword = (long) Math.pow(2, NBITS) - 1;
        this.dataBus.setBits(this.NBITS);
        config = nAddressBits + "x" + NBITS + "@" + delay;

        setGui();
    }

    @Override
    public int getAddressBits() {
        return this.nAddressBits;
    }

    @Override
    public void setValueAt(long address, long value) {

        // Addresses outside the memory and values above maxword are dropped without notice.
        if ((address < 0) || (address > (memsize - 1)) || (value > maxword)) {
            return;
        }
        memoria[(int) address] = value;
    }

    @Override
    public long getValueAt(long address) {
        // -1 marks an address outside the memory.
        if ((address < 0) || (address > (memsize - 1))) {
            return -1;
        }
        return memoria[(int) address];
    }

    @Override
    public void update() {

        try {
            // A CS or RD port that was never added counts as asserted, so with neither port added
            // the memory drives the bus on every update.
            if ((enableSignal != null && enableSignal.getSignalValue() == 1)
                    || (nReadSignal != null && nReadSignal.getSignalValue() == 1)) {
                ((STristateOutPort) dataBus).setModeTristate(delay);
                setEnable(false);
            } else {
                setEnable(true);
                long address = addressBus.getSignalValue();
                // The address bus is nAddressBits wide, so its value always indexes inside the
                // array.
                long data = getValueAt(address);
                ((STristateOutPort) dataBus).setModeActive();
                // The word appears delay time units after the change that triggered this update.
                dataBus.setDelayedSignalValue((int) data, delay);
            }
        } catch (SException ex) {
            System.out.println("ModuleMemory: " + ex.toString());
        }
    }

    @Override
    public void reset() {
        super.reset();
        dataBus.reset();
    }
}
