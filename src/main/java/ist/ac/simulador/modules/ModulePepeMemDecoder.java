/*
 * Decodes a 15-bit address into separate active-low read and write strobes for memory or for I/O.
 * parseName takes an inclusive I/O address range from the name. update then sends the processor's
 * nRead and nWrite to the I/O outputs when the address is inside that range, and to the memory
 * outputs otherwise. The side that is not selected is held at 1.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;

import java.util.StringTokenizer;

public class ModulePepeMemDecoder extends SModule {

    protected int firstIOAddress, lastIOAddress;
    protected SInPort addressPort, nReadPepe, nWritePepe;
    protected SOutPort nReadMem, nWriteMem, nReadIO, nWriteIO;
    protected int delay = 3;

    public ModulePepeMemDecoder(String nome, String configuracao) {
        super("PepeDec:" + nome, configuracao);
        if (nome.startsWith("PepeDec:")) {
            setName(nome);
        }
    }

    @Override
    protected void parseName(String name) {
        // This is the default when the name has no tokens. The else branch below copies it into
        // lastIOAddress, so the range becomes the single address 0x7FFF.
        firstIOAddress = (1 << 15) - 1;

        try {
            StringTokenizer tk = new StringTokenizer(name);
            if (tk.hasMoreTokens()) {
                // Tokens are read as hexadecimal. For example, "7F00 7FFF" sends addresses 0x7F00
                // through 0x7FFF to I/O, and a single token gives a range of one address.
                firstIOAddress = Integer.parseInt(tk.nextToken(), 16);
            }
            if (tk.hasMoreTokens()) {
                lastIOAddress = Integer.parseInt(tk.nextToken(), 16);
            } else {
                lastIOAddress = firstIOAddress;
            }
        } catch (NumberFormatException e) {
            // If either token is not valid hex, both bounds fall back to the single address
            // 0x7FFF.
            lastIOAddress = (1 << 15) - 1;
            firstIOAddress = (1 << 15) - 1;
        }
    }

    @Override
    public void setPorts() throws SException {
        addPort(addressPort = new SInPort("Address", 15));
        addPort(nReadPepe = new SInPort("nReadPepe", 1));
        addPort(nWritePepe = new SInPort("nWritePepe", 1));

        addPort(nReadMem = new SOutPort("nReadMemory", 1));
        addPort(nWriteMem = new SOutPort("nWriteMemory", 1));
        addPort(nReadIO = new SOutPort("nReadIO", 1));
        addPort(nWriteIO = new SOutPort("nWriteIO", 1));
    }

    @Override
    public void update() throws SException {
        int add = addressPort.getSignalValue();
        // Both bounds are inclusive, so an address equal to either bound selects I/O.
        if (add >= firstIOAddress && add <= lastIOAddress) {
            nReadIO.setDelayedSignalValue(nReadPepe.getSignalValue(), delay);
            nWriteIO.setDelayedSignalValue(nWritePepe.getSignalValue(), delay);
            // Driving 1 keeps the memory's active-low strobes inactive while an I/O address is on
            // the bus.
            nReadMem.setDelayedSignalValue(1, delay);
            nWriteMem.setDelayedSignalValue(1, delay);
        } else {
            nReadMem.setDelayedSignalValue(nReadPepe.getSignalValue(), delay);
            nWriteMem.setDelayedSignalValue(nWritePepe.getSignalValue(), delay);
            nReadIO.setDelayedSignalValue(1, delay);
            nWriteIO.setDelayedSignalValue(1, delay);
        }
    }
}
