package ist.ac.simulador.modules;

import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInOutPort;

/**
 * Implement a RAM Memory with enable, read and write signals.
 * The memory is only accessed while the enable signal is 0 and the
 * read or write signal is 0.
 * 
 */
public class ModuleRAMCsRdWr extends ModuleRAMRdWr {

        public ModuleRAMCsRdWr(String nome, String configuracao) {
            super(nome.equals("") ? "RAM" : nome, configuracao);
        }

	/**
	* Define the input and output connections for the component ram:
	* the enable signal followed by the ports of the read/write RAM.
	*/

        @Override
	public void setPorts() throws SException {
            // Enable is added first, so it comes before the read and write ports of the parent.
            addEnable(); 
            super.setPorts();
	}

        /**
         * Build a inoutbus
         * @param nDataBits number of bits that data bus have. 
         * @throws SException 
         */
        @Override
        protected void buildDataBus(int nDataBits) throws SException {
            super.buildDataBus(nDataBits);
        }

	/**
	* This method is executed when the enable signal, the read or the WR signal changes.
	* The action to be taken depend on the enable signal, on the WR signal and 
	* if the databus in the writing mode or reading mode.
	*/

        @Override
	public void update() {
            try {
                // Idle when enable is 1 or both strobes are 1. The data is stored only on the WR
                // change that ends a write while enable is still 0, and not while the memory
                // drives the bus.
                if ((enableSignal.getSignalValue() == 1) || ((nReadSignal.getSignalValue() == 1) && (nWriteSignal.getSignalValue() == 1))) {
                    if (enableSignal.getSignalValue() == 0) {
                        if (nWriteSignal.isChanged() && !((SInOutPort) dataBus).isOutput()) writeData();
                    }
                    setDataBusWriting();
                    setEnable(false);
                } else {
                        // Enabled only while enable is 0 and a strobe is 0. A read drives the bus,
                        // otherwise the bus stays an input.
                        setEnable(true);
                        if (nReadSignal.getSignalValue() == 0) {
                            readData();
                        } else {
                            setDataBusWriting();
                        }
                }
            } catch (SException ex) {
                System.err.println("RAM: " + ex.toString());
            }
        }

}
