package ist.ac.simulador.modules;

import ist.ac.simulador.confguis.GuiPixelScreenProperties;
import ist.ac.simulador.guis.GuiPixelScreen;
import ist.ac.simulador.nucleo.SException;

import java.util.StringTokenizer;

/**
 * Implements a bitmap graphic device with a pixel matrix.
 * 
 * As it is a memory bank, the name parameter must follow the convention
 * name:NxM@<delay>
 * In this case N is the number of bytes of each pixel row and M the
 * number of address bits.
 * 
 */
public class ModulePixelScreen extends ModuleMemoryBankCsRdWr {
	/**
	 * Number of bytes used for each pixel line.
	 */
	protected int nBytesByRow;

    public ModulePixelScreen(String name, String configuration) {
    	// default name when none is given
        super(name.equals("") ? "PixelScreen" : name, configuration);
    }
    
    @Override
    protected void guiInit() {
        GuiPixelScreenProperties configGui = new GuiPixelScreenProperties();
        setConfigGui(configGui);
        configGui.setElement(this);
    }

    @Override
    protected void setGui() {
        reset();
        GuiPixelScreen gui = new GuiPixelScreen();
        try {
            gui.setBaseElement(this);
            setGUI(gui);
        } catch (Exception ex) {
        }
    }

    /**
     * Parses the NxM@z form: the bytes per row first, then the rest is
     * passed to super.parseName.
     * Overwrites the config with the NxM@z form
     * @param name corresponding to the memory type.
     */
    @Override
    public void parseName(String name) {
        // Split at 'x': "4x8@2" gives 4 bytes per row and passes "8@2" to the memory bank parser.
        // With no 'x' part, "4@2" is used.
        StringTokenizer tk = new StringTokenizer(name, "x");
        if (tk.hasMoreTokens()) {
            nBytesByRow = Integer.parseInt(tk.nextToken());
        } else {
            nBytesByRow = -1;
        }

        if (tk.hasMoreTokens()) {
            super.parseName(tk.nextToken());
        } else {
            super.parseName("4@2");
        }

        //if name parameters are invalid. try default value = 2 bytes = 16 bits
        if (nBytesByRow < 0) {
            nBytesByRow = 2;
        }
        
        // More than 10 address bits is cut back to 7, e.g. "2x12@2" ends as "2x7@2".
        if( NBITS > 10) NBITS = 7;
        
        // rewrite config in the NxM@z form
        config = nBytesByRow + "x" + NBITS + "@" + delay;
    }

    public int getBytesByRow() {
        return nBytesByRow;
    }

    // address bus size (nr of locations) is changed but address lines are not.
    public void setBytesByRow(int nBytesPerRow) {
    	// The same value returns at once and avoids rebuilding the GUI.
    	if( nBytesByRow == nBytesPerRow ) return;
        nBytesByRow = nBytesPerRow;
        config = nBytesPerRow + "x" + NBITS + "@" + delay;
        // setGui resets the memory and builds a new screen for the new row width.
        setGui();
    }
    
    // address bus size (nr of bits) changes to contain the wanted number of locations. 
    @Override
    public void setAddressBits(int nbits) {
        nAddressBits = nbits;
        NBITS = nbits; 
        config = nBytesByRow + "x" + NBITS + "@" + delay;
        setGui();
    }

    /**
     * Writes the data bus into memory: a single byte when byteAddress is 1,
     * otherwise a word, which must be aligned. The screen is updated with
     * the changed bits.
     * @throws ist.ac.simulador.nucleo.SException
     */
    @Override
    protected void writeData() throws SException {
        int address = addressBus.getSignalValue();
        int dataL, dataH;
        
        if (byteAddress.getSignalValue() == 1) {
            // Even addresses use dataBus[0] and odd ones dataBus[1]. The XOR marks changed bits,
            // e.g. old 0x0F and new 0x3C give mask 0x33. An unchanged byte skips the screen
            // update.
            dataL = dataBus[(address & 1)].getSignalValue();
            int maskL = memoria[address] ^ dataL;
            if( maskL != 0 ){
                memoria[address] = dataL;
                ((GuiPixelScreen) getGUI()).getUpdateByteMsg(address, dataL, maskL).execute();
            }

        } else {
            // Word access needs an even address. The high byte sits at address (dataBus[0]) and
            // the low byte at address+1 (dataBus[1]).
            if ((address & 1) != 0) {
                throw new SInvalidAddressException(false, address);
            }
            dataL = dataBus[1].getSignalValue();
            dataH = dataBus[0].getSignalValue();
            
            // The masks are taken before the store. The word update runs even when nothing
            // changed.
            int maskL = memoria[address+1] ^ dataL;
            int maskH = memoria[address] ^ dataH;
            
            memoria[address+1] = dataL;
            memoria[address] = dataH;
            
            ((GuiPixelScreen) getGUI()).getUpdateWordMsg(address, (dataH << 8) | dataL, (maskH << 8) | maskL).execute();
        }
    }

    @Override
    protected void readData() throws SException {
        int address = addressBus.getSignalValue();
        if (byteAddress.getSignalValue() == 1) {
            dataBus[(address & 1)].setModeOutput();
            dataBus[(address & 1)].setDelayedSignalValue(memoria[address], readDelay);

        } else {
            if ((address & 1) != 0) {
                throw new SInvalidAddressException(true, address);
            }
            dataBus[0].setModeOutput();
            dataBus[1].setModeOutput();
            // Same layout as writeData: high byte from address, low byte from address+1.
            dataBus[0].setDelayedSignalValue(memoria[address], readDelay);
            dataBus[1].setDelayedSignalValue(memoria[address + 1], readDelay);
        }
    }
}
