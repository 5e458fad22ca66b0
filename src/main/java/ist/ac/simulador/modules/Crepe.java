/*
 * Presents an external processor reached over a serial line as a Pepe-compatible simulator module.
 * Stepping, reset and program loading are text commands, and register values are parsed from its
 * replies. The constructor builds the GUI, opens the connection and requires an echoed hello. On
 * each rising clock edge, update sends step and send cpu, then parses three reply lines into pc,
 * ssp, usp, eis, reg and auxreg, which the IPepe getters return. Several setters do nothing,
 * setAuxReg stores a masked value, and setUSP, setSSP and the two clock setters throw.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.assembler.IParser;
import ist.ac.simulador.assembler.pepe.pepas;
import ist.ac.simulador.guis.GuiPepe;
import ist.ac.simulador.nucleo.SEdgeTriggerPort;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;

import java.io.IOException;

public class Crepe extends SModule implements IPepe{

    protected SInPort clock;
    private CrepeConnection crepeConnection;

    @Override
    public void setClockState(boolean state) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStartClock() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected final int NREGS = 16;
    protected final int NAREGS = 16;
    protected final int SP = 11;
    protected final int RE = 12;
    protected final int RL = 13;

    /**
     * Register copies filled from the device's replies in update.
     */
    protected int[] reg = new int[NREGS];
    protected int[] auxreg = new int[NAREGS];
    protected Integer pc = new Integer(0);
    protected Integer ssp = new Integer(0);
    protected Integer usp = new Integer(0);
    protected Integer eis = new Integer(0);

    public Crepe(String s,String _config) throws SException {
        super("Crepe"+s,_config);
        // A name that already carries the Crepe prefix is used as given, so the prefix is not
        // doubled.
        if (s.startsWith("Crepe"))
            setName(s);

        GuiPepe gui = new GuiPepe();
        // At this point crepeConnection is still null, so reset only resets the module and skips
        // sending a command.
        reset();
        
        try { // define the gui panel
            gui.setBaseElement(this);
            setGUI(gui);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Fixed port and speed: COM1 at 9600 baud.
        crepeConnection = new CrepeConnection("COM1",9600);
        crepeConnection.openConnection();
        // Handshake: the device must echo hello back. Otherwise the port is closed and
        // construction fails with an exception.
        crepeConnection.sendLine("hello");
        String rcvd = "";
        try {
            rcvd = crepeConnection.recvLine();
            if(!rcvd.equals("hello")) {
                throw new CrepeConnectionException("Problem talking to Crepe on ARM");
            }
        }
        catch (CrepeConnectionException e) {
            crepeConnection.close();
            throw new CrepeConnectionException("Problem talking to Crepe On ARM");
        }
    }

    @Override
    public void setPorts() throws SException {
        // One-bit edge-triggered clock input that drives update.
        addPort(clock = new SEdgeTriggerPort("Clock", 1));
    }

    @Override
    public void update() throws SException {
        // only a rising clock edge steps (not the first update after a reset)
        if (!clock.isChanged() || clock.getSignalValue() != 1) return;

        System.out.println("update");
        // Both commands are sent before reading, and the three reply lines are expected in this
        // order: main registers, general registers, auxiliary registers.
        crepeConnection.sendLine("step");
        crepeConnection.sendLine("send cpu");
        String mainRegisterLine="", registersLine = "", auxRegistersLine = "";
        try{
            mainRegisterLine = crepeConnection.recvLine();
            registersLine = crepeConnection.recvLine();
            auxRegistersLine = crepeConnection.recvLine();
        } catch (CrepeConnectionTimeout e) {
            System.out.println("Timeout from Crepe");
            return;
        }

        // The first line holds at least four space-separated decimal numbers: pc, ssp, usp and
        // eis. For example, "256 0 0 1" sets pc to 256 and eis to 1.
        String[] values = mainRegisterLine.split(" ");
        if (values.length < 4)
            throw new CrepeConnectionException(mainRegisterLine + " - Crepe didn't send enough values. Please check connection.");
        pc = new Integer(values[0]);
        ssp = new Integer(values[1]);
        usp = new Integer(values[2]);
        eis = new Integer(values[3]);

        values = registersLine.split(" ");
        // One register is filled per value received. Registers beyond the count received keep
        // their old values.
        for(int i = 0; i < values.length; i++)
            reg[i] =  Integer.valueOf(values[i]);

        values = auxRegistersLine.split(" ");
        for (int i = 0; i < values.length; i++)
            auxreg[i] = Integer.valueOf(values[i]);
    }

    @Override
    public IParser getParser() {
        return new pepas();
    }

    @Override
    public int getAddressBits() {
        return 16;
    }

    @Override
    public int getDataBits() {
        return 16;
    }

    @Override
    public int getFlags() {
        // RE is register 13
        return reg[13];
    }

    @Override
    public int getIP() {
        return pc;
    }

    @Override
    public int getPointer() {
        return getEIS();
    }

    @Override
    public int getREG(int i) {
        // Indexes at or above the register count read as 0.
        return i < NREGS ? reg[i] : 0;
    }

    @Override
    public int getSP() {
        return 0;
    }

    @Override
    public int getUSP() {
        return usp;
    }

    @Override
    public int getAuxReg(int i) {
        if (i>=NAREGS) return 0;
        return auxreg[i];
    }

    @Override
    public void setIP(int ip) {
    }

    @Override
    public void setREG(int i, int val) {
    }

    @Override
    public void setSP(int sp) {
    }

    @Override
    public void setAuxReg(int i, int val) {
        if (i < 0 || i >= NAREGS) return;
        // Stored as 16 bits. For example, 0x12345 is stored as 0x2345, and out-of-range indexes
        // are ignored.
        auxreg[i] = val & 0xFFFF;
    }

    @Override
    public int getIntBase() {
        return 0;
    }

    @Override
    public void setFlag(int flag) {
    }

    @Override
    public void setFlags(int flags) {
    }

    /**
     * Resets the module state and the GUI, then tells the device to reset its CPU once the
     * connection exists.
     */
    @Override
    public void reset() {
        super.reset();
        if (getGUI() != null)
            ((Gui) getGUI()).reset();

        if(crepeConnection != null)
            crepeConnection.sendLine("reset cpu");
    }

    @Override
    public void resetFlag(int flag) {
    }

    @Override
    public int getStartAddress() {
        return 0;
    }

    @Override
    public void writeThisCode(int[] mem, int address) {

        crepeConnection.sendLine("");
        // The load command carries the byte count, two bytes per word, then the start address. For
        // example, 100 words at address 0 give a count of 200.
        crepeConnection.sendLine("load memory\0" + mem.length*2 + " " + address);
        try {
            crepeConnection.sendData(mem);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isWritingCode() {
        return false;
    }

    @Override
    public SInPort getClock() {
        return clock;
    }

    @Override
    public boolean isOn(int flags) {
        return true;
    }

    @Override
    public boolean isFetching() {
        return true;
    }

    @Override
    public int getEIS() {
        return eis;
    }

    @Override
    public int getSSP() {
        return ssp;
    }

    @Override
    public void setUSP(int usp) {
        throw new RuntimeException("Not Implemented!");
    }

    @Override
    public void setSSP(int ssp) {
        throw new RuntimeException("Not Implemented!");
    }

    @Override
    public boolean hasDebgInterface() {
        System.out.println("hasdebginterface");
        return false;
    }

}
