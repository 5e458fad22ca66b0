/*
 * Simulates a RAM with an active-low enable, a single WR line and a bidirectional data bus. update
 * stores the bus value when the enable rises while WR is 0, or when WR rises while the memory is
 * enabled. While enabled with WR at 1 and no such edge, it drives the stored word after the memory
 * delay. Whenever it stops driving, the bus goes back to input mode so other devices can use it.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.nucleo.SEnPort;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInOutPort;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SPort;

public class ModuleRAMCsWr extends ModuleMemory {

    /**
     * WR at 1 means read. WR at 0 prepares a write, which is stored when WR or the enable rises.
     */
    SInPort rwSignal;

    public ModuleRAMCsWr(String nome, String configuracao) {
        super(nome.equals("") ? "RAM" : nome, configuracao);
    }

    @Override
    public void setPorts() throws SException {
        addEnable();
        super.setPorts();
    }

    @Override
    protected void buildDataBus(int nDataBits) throws SException {
        // The bus width comes from NBITS, not from the nDataBits argument.
        addPort(rwSignal = new SEnPort("WR", 1), SPort.Format.CIRCLE);
        addPort(dataBus = new SInOutPort("DATA", NBITS));
    }

    /**
     * Writes a data word in the address position of the memory
     * @throws ist.ac.simulador.nucleo.SException
     */
    private void writeData() throws SException {
        int address = addressBus.getSignalValue();
        int data = ((SInOutPort) dataBus).getSignalValue();
        memoria[address] = data;
    }

    /**
     * Sends the data word at the address to the data bus after the
     * memory delay
     * @throws ist.ac.simulador.nucleo.SException
     */
    private void readData() throws SException {
        int address = addressBus.getSignalValue();
        int data = (int) getValueAt(address);
        ((SInOutPort) dataBus).setModeOutput();
        ((SInOutPort) dataBus).setDelayedSignalValue(data, delay);
    }

    private void setDataBusWriting() throws SException {
        ((SInOutPort) dataBus).setModeInput(2);
    }

    @Override
    public void update() {
        try {
            if (enableSignal.getSignalValue() == 1) {
                // The write is skipped while this memory is driving the bus, so a word it is
                // outputting is never stored back.
                if (enableSignal.isChanged() && rwSignal.getSignalValue() == 0
                        && !((SInOutPort) dataBus).isOutput()) {
                    writeData();
                }
                setDataBusWriting();
                setEnable(false);
            } else {
                setEnable(true);
                if (rwSignal.getSignalValue() == 1) {
                    // A rising WR while enabled ends a write and stores the bus. Any other change
                    // with WR at 1 is a read.
                    if (rwSignal.isChanged() && !((SInOutPort) dataBus).isOutput()) {
                        writeData();
                    } else {
                        readData();
                    }
                } else {
                    // While WR is 0, the memory waits in input mode for the value that will be
                    // stored.
                    setDataBusWriting();
                }
            }
        } catch (SException ex) {
            System.out.println("ModuleRam: " + ex.toString());
        }
    }

    @Override
    public void reset() {
        super.reset();
        // A reset allocates a new, zeroed array of memsize words; the window reads the file again.
        memoria = new long[(int) memsize];
        if (getGUI() != null) {
            ((Gui) getGUI()).reset();
        }
    }
}
