package ist.ac.simulador.modules;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.nucleo.SEnPort;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInOutPort;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;

/**
 * A byte addressed memory bank on a 16-bit bus: DATA_P carries the byte at the even address
 * (the high byte of a word) and DATA_I the byte at the odd one. BA at 1 asks for a byte, at 0
 * for a word. CS, RD and WR are active low. The config is "address bits@delay".
 */
public abstract class ModuleMemoryBankCsRdWr extends SModule {

    protected int nAddressBits;
    protected int readDelay;
    protected int[] memoria;
    protected SInPort addressBus;
    protected SInPort byteAddress;
    protected SInOutPort[] dataBus;
    protected SEnPort enableSignal, nReadSignal, nWriteSignal;

    public ModuleMemoryBankCsRdWr(String name, String config) {
        super(name, config);
        // These run from the superclass constructor, before the subclass's field initializers, so
        // they must not rely on those fields.
        guiInit();
        setGui();
    }

    protected abstract void guiInit();

    /** Resets the memory, then builds its window. */
    protected abstract void setGui();

    public abstract void setAddressBits(int nbits);

    protected abstract void writeData() throws SException;

    protected abstract void readData() throws SException;

    @Override
    public void setPorts() throws SException {
        nAddressBits = NBITS;
        readDelay = delay;
        // Sized from NBITS: 16 address bits give 65536 entries.
        memoria = new int[1 << nAddressBits];
        addPort(enableSignal = new SEnPort("CS", 1), SPort.Format.CIRCLE);
        addPort(nReadSignal = new SEnPort("RD", 1), SPort.Format.CIRCLE);
        addPort(nWriteSignal = new SEnPort("WR", 1), SPort.Format.CIRCLE);
        addPort(byteAddress = new SInPort("BA", 1));
        addPort(addressBus = new SInPort("ADDRESS", nAddressBits));
        dataBus = new SInOutPort[2];
        addPort(dataBus[0] = new SInOutPort("DATA_P", 8));
        addPort(dataBus[1] = new SInOutPort("DATA_I", 8));
    }

    /**
     * Idle while CS is 1 or both strobes are 1; the end of a write pulse (WR back to 1 with CS
     * still 0) stores the bus. While selected, RD at 0 drives the bus.
     */
    @Override
    public void update() {
        try {
            if (enableSignal.getSignalValue() == 1
                    || (nReadSignal.getSignalValue() == 1 && nWriteSignal.getSignalValue() == 1)) {
                // A store needs WR changing back to 1 while CS stays 0 and RD is 1, which is the
                // end of a write pulse. It is skipped while this bank drives the lanes, so it
                // never stores its own read data.
                if (enableSignal.getSignalValue() == 0 && nWriteSignal.isChanged()
                        && !dataBus[0].isOutput() && !dataBus[1].isOutput()) {
                    writeData();
                }
                // Whenever the bank is idle it stops driving the data lanes.
                releaseBus();
                setEnable(false);
            } else {
                setEnable(true);
                // With RD and WR both at 0 the bank reads.
                if (nReadSignal.getSignalValue() == 0) {
                    readData();
                } else {
                    releaseBus();
                }
            }
        } catch (SException ex) {
            System.err.println(getName() + ": " + ex.getMessage());
        }
    }

    private void releaseBus() {
        dataBus[0].setModeInput(2);
        dataBus[1].setModeInput(2);
    }

    /** Clears the memory, sized again from the address bits. */
    @Override
    public void reset() {
        super.reset();
        // The memory is reallocated and the address port resized, so a new address width takes
        // effect here.
        memoria = new int[1 << nAddressBits];
        addressBus.setBits(nAddressBits);
        if (getGUI() != null) {
            ((Gui) getGUI()).reset();
        }
    }
}
