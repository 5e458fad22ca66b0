package ist.ac.simulador.modules;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.nucleo.SEnPort;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInOutPort;
import ist.ac.simulador.nucleo.SPort;

public class ModuleRAMRdWr extends ModuleMemory {

    protected SEnPort nWriteSignal;

    public ModuleRAMRdWr(String nome, String configuracao) {
        super(nome.equals("") ? "RAM" : nome, configuracao);
        // Allocates the memory array at construction.
        reset();
    }

    /**
     * Configures the input and the output ports of the memory:
     * the nRead signal followed by the ports built by the parent memory.
     * @throws SException 
     */

    @Override
    public void setPorts() throws SException {
        // nRead is added before the parent's ports, which include the address bus and the WR/data
        // ports from buildDataBus.
        addRead();
        super.setPorts();
    }

    /**
     * Build the nWrite signal and the DataBus.
     */
    @Override
    protected void buildDataBus(int nDataBits) throws SException {
        // WR is created here, just before the data bus, in the order set by the parent memory.
        addPort(nWriteSignal = new SEnPort("WR", 1), SPort.Format.CIRCLE);
        addPort(dataBus = new SInOutPort("DATA", NBITS));
    }

    /**
     * Writes a data word in the address position of the memory
     * @throws ist.ac.simulador.nucleo.SException
     */
    protected void writeData() throws SException {
        int address = addressBus.getSignalValue();
        int data = ((SInOutPort) dataBus).getSignalValue();
        memoria[address] = data;
    }

    /**
     * Sends the data word at the address to the data bus after the
     * memory delay.
     * @throws ist.ac.simulador.nucleo.SException
     */
    protected void readData() throws SException {
        int address = addressBus.getSignalValue();
        int data = (int) getValueAt(address);
        ((SInOutPort) dataBus).setModeOutput();
        ((SInOutPort) dataBus).setDelayedSignalValue(data, delay);
    }

    /**
     * Sets the databus data bus in write mode (all data pins inputs). This pins will
     * be let go 2 time units later and read Z until a value is writen into that bus or a other 
     * element on these bus write something in this bus.
     * @throws ist.ac.simulador.nucleo.SException
     */
    protected void setDataBusWriting() throws SException {
        ((SInOutPort) dataBus).setModeInput(2);
    }

    /**
     * This method is execute when the nWriteSignal or the nReadSignal changes.
     * <p>
     * If both the nReadSignal and the nWriteSignal are off (both have the logic
     * value 1) the memory is disabled, and the data bus is written into memory
     * when the nWriteSignal has just changed and the bus is not an output.
     * Otherwise the memory is enabled: if the nReadSignal has the logic value 0
     * the data value is read, if not the data bus is in write mode (input pins).
     */
   
    @Override
    public void update() {
        try {
            if ((nReadSignal.getSignalValue() == 1) && (nWriteSignal.getSignalValue() == 1)) {
                // The data is stored when WR returns to 1 with nRead at 1, which is the end of the
                // write pulse. It is skipped while the memory drives the bus, so a value it output
                // itself is not stored.
                if (nWriteSignal.isChanged() && !((SInOutPort) dataBus).isOutput()) {
                    writeData();
                }
                // Input mode releases the bus 2 time units later so that other devices can drive it.
                setDataBusWriting();
                setEnable(false);
            } else {
                setEnable(true);
                if (nReadSignal.getSignalValue() == 0) {
                    readData();
                } else {
                    setDataBusWriting();
                }
            }
        } catch (SException ex) {
            System.out.println("MemBank: " + ex.toString());
        }
    }

    /**
     * Resets the attributes and creates a new register with the same size. 
     */
    @Override
    public void reset() {
        super.reset();
        // A new, zeroed array of memsize words: the contents do not survive a reset.
        memoria = new long[(int) memsize];
        if (getGUI() != null) {
            ((Gui) getGUI()).reset();
        }
    }
}
