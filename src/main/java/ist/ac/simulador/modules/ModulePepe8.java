package ist.ac.simulador.modules;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.assembler.IParser;
import ist.ac.simulador.assembler.pepe8.Instruction;
import ist.ac.simulador.assembler.pepe8.pepas;
import ist.ac.simulador.confguis.GuiHexaDisplayProperties;
import ist.ac.simulador.guis.GuiPepe8;
import ist.ac.simulador.nucleo.IPortRun;
import ist.ac.simulador.nucleo.RunningEvent;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.SSignalConflictException;
import ist.ac.simulador.nucleo.STristateOutPort;

/**
 * Module that implement a Pepe8 microprocessor
 *
 */

public class ModulePepe8 extends SModule implements IPepe {
	/**
	 * code for send an address to memory 
	 */
    protected final int PUTADDRESS = 0;
    /**
     * state of microprocessor where is executing an instruction
     */
    protected final int EXECUTE = 1; 
    /**
     * state of microprocessor where is waiting for data from memory
     */
    protected final int GETDATA = 1;    
    /**
     * Z bit mask in flags register
     */
    public static final int fZ = 1;
    /**
     * N bit mask in flags register 
     */
    public static final int fN = 2;   
    /**
     * While true, update() ignores clock edges and Echo leaves the data buses alone. writeThisCode
     * sets it, and writeCode clears it once the address space or the buffer runs out.
     */
    protected boolean writingCode = false;  
    protected int addressToRead;
    protected int indice;
    protected int[] mem;
    /**
     * Size of data bus of Pepe
     */
    protected int nDataBits; 
    /**
     * Size of address bus of Pepe
     */
    protected int nAddressBits;
    /**
     * All-ones masks set in setPorts. With 8 bits both are (1 << 8) - 1 = 255, used to keep pc,
     * the accumulator and the flags in range.
     */
    protected int MAXADDRESS;
    protected int MAXDATA;
    /**
     * Internal delay used when setting value on the ports
     */
    protected int delay = 2; 
    /**
     * Accumulator register
     */
    protected int reg_a;
    /**
     * Program register, pointing to next instruction to execute
     */
    protected int pc;
    /**
     * Flag register (Z,N)
     */
    protected int reg_flags;
    protected int value;
    /**
     * Ports
     */
    protected SInPort nReset, clock1, data_in, data_inst;
    protected SOutPort addr_inst, addr_data, nWr;
    protected STristateOutPort data_out;
    /**
     * Current state of microprocessor
     */
    protected int state = 0;
    /**
     * Current state of the code writing protocol
     */
    protected int cod_state = 0;
    /**
     * Current executing instruction
     */
    protected int opcode;
    /**
     * Drives the code-writing steps. reset() replaces it and disables the old one first, so a step
     * scheduled before a reset never runs.
     */
    protected ClockEvent clockEvent;
    /**
     * Value to read or write when nwr changes
     */
    protected int wrValue;
    
    
    /**
     * Class constructor containing the name and graphical interface 
     * @param name name of the device
     * @param configuracao configuration string
     */

    public ModulePepe8(String name, String configuracao) {
        // Every name gets the "Pepe8" prefix. A name that already has it is set back as given, so
        // "Pepe8A" does not become "Pepe8Pepe8A".
        super("Pepe8"+name, configuracao);

        if (name != null && name.startsWith("Pepe8")) {
            setName(name);
        }

        GuiPepe8 gui = new GuiPepe8();
        // Must come before writeThisCode, because reset creates clockEvent. No GUI is set yet, so
        // reset skips the GUI reset here.
        reset();
        try {
            gui.setBaseElement(this);
            setGUI(gui);
        } catch (Exception ex) {
        }


        GuiHexaDisplayProperties configGui;
        configGui = new GuiHexaDisplayProperties();
        configGui.setElement(this);
        setConfigGui(configGui);
    }

    /**
     * Configure the external pins of the Pepe component
     */
    @Override
    public void setPorts() throws SException {
        nDataBits = 8;
        nAddressBits = 8;
        MAXADDRESS = (1 << nAddressBits) - 1;
        MAXDATA = (1 << nDataBits) - 1;


        addPort(nReset = new SInPort("Reset", 1), SPort.Side.LEFT, SPort.Format.CIRCLE);
        addPort(clock1 = new SInPort("Clock", 1), SPort.Side.LEFT);
        addPort(data_in = new SInPort("DataIn", nDataBits));
        addPort(data_out = new STristateOutPort("DataOut", nDataBits));
        // The 12-bit instruction carries the opcode above bit 8 and the operand in the low 8 bits.
        // Echo runs on every change of this port.
        addPort(data_inst = new SInPort("Inst", 12, new Echo()));

        addPort(addr_data = new SOutPort("Addr_data", nAddressBits));
        addPort(addr_inst = new SOutPort("Addr_inst", nAddressBits));
        addPort(nWr = new SOutPort("WR", 1), SPort.Format.CIRCLE);

    }

    @Override
    public void setClockState(boolean clock) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStartClock() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Runs when the instruction bus changes: puts the instruction operand on
     * the data address bus and, for a store instruction (opcode 2), sets up
     * the write pulse.
     */
    protected class Echo implements IPortRun {

        @Override
        public void run(int signalValue) {
            try {
                if (!writingCode) {
                    // The operand goes on the data address bus as soon as the instruction arrives,
                    // so memory has answered by the next rising edge, when processState reads
                    // DataIn.
                    addr_data.setDelayedSignalValue(signalValue & 0xff, delay);
                    // Opcode 2 (store) gives wrValue 0. update() drives WR with it on the falling
                    // clock edge and raises WR again on the rising edge, so the write pulse covers
                    // the low half of the clock.
                    wrValue = ((signalValue >> 8) == 2 ? 0 : 1);
                }
            } catch (SException ex) {
                System.out.println("pepe : " + ex.toString());
            }
        }
    }

    protected void resetCpu() {
        // Registers only: memory contents and writingCode are left as they are.
        data_inst.setActive(true);
        state = PUTADDRESS;
        reg_a = 0;
        reg_flags = 0;
        pc = 0;
        // 1 keeps WR inactive until a store instruction arrives.
        wrValue = 1;
    }
    
    @Override
    public void reset() {
        super.reset();
        resetCpu();
        if(getGUI() != null) ((Gui) getGUI()).reset();
        if(clockEvent != null) clockEvent.disable();
        clockEvent = new ClockEvent();
    }
    
    /**
     * Get the instruction parser for the Pepe architecture
     * @return The instruction parser
     */
    @Override
    public IParser getParser() {
        return new pepas();
    }

    @Override
    public int getIP() {
        return pc;
    }

    /**
     * Program register, pointing to next instruction to execute
     * @return Program Register value
     */
    @Override
    public int getEIS() {
        return pc;
    }

    @Override
    public int getPointer() {
        return getIP();
    }

    @Override
    public int getSP() {
        return 0;
    }

    @Override
    public int getSSP() {
        return 0;
    }

    @Override
    public int getUSP() {
        return 0;
    }

    /**
     * The index is ignored, because the only register is the accumulator.
     */
    @Override
    public int getREG(int i) {
        return reg_a;
    }

    @Override
    public int getAuxReg(int i) {
        return reg_a;
    }

    @Override
    public void setIP(int val) {
        // Masked to the address width, e.g. 0x1FF becomes 0xFF.
        pc = val & MAXADDRESS;
    }

    @Override
    public void setSP(int val) {
    }
    
    @Override
    public void setSSP(int val) {
    }
    
    @Override
    public void setUSP(int val) {
    }

    @Override
    public void setREG(int i, int val) {
        reg_a = val & MAXDATA;
    }
    
    @Override
    public void setAuxReg(int i, int val) {
    }

    @Override
    public int getFlags() {
        return reg_flags;
    }

    @Override
    public void setFlags(int val) {
        reg_flags = val & MAXDATA;
    }
    
    @Override
    public void setFlag(int flag) {
        reg_flags |= (flag & MAXDATA);
    }

    @Override
    public void resetFlag(int flag) {
        reg_flags &= ~(flag & MAXDATA);
    }
    
    /**
     * Always fetching instructions
     * @return true
     */
    @Override
    public boolean isFetching() {
        return true;
    }

    /**
     * Return true if clock1 is on and all other conditions are also verified
     * @param address The address, or -1 for any address
     * @return True if clock is on, the reset signal is off and the processor 
     * is not writing code
     */
    @Override
    public boolean isOn(int address) {
        try {
            // True only in the update where the clock has just risen to 1, with Reset high and no
            // code being written. An address of -1 matches any pc.
            if ((address == -1 || pc == address) && nReset.getSignalValue() != 0 && clock1.isChanged() && clock1.getSignalValue() == 1 && writingCode == false) {
                return true;
            } else {
                return false;
            }
        } catch (SSignalConflictException e) {
            return false;
        }

    }

    /**
     * Get the input clock signal port of the processor
     * @return the clock1 port
     */
    @Override
    public SInPort getClock() {
        return clock1;
    }

    /**
     * Get the start address of the processor
     * @return 0
     */
    @Override
    public int getStartAddress() {
        return 0x0;
    }

    /**
     * @return 0
     */
    @Override
    public int getIntBase() {
        return 0x0;
    }

    /**
     * This processor has a debug interface
     * @return true
     */
    @Override
    public boolean hasDebgInterface() {
        return true;
    }

    /**
     * Configure some attributes before writing the code. Will call
     * the writeCode method from ClockEvent object.
     * @param mem Memory space
     * @param address Address of memory
     */
    @Override
    public void writeThisCode(int[] mem, int address) {
        writingCode = true;
        this.mem = mem;
        addressToRead = address;
        indice = 0;
        cod_state = PUTADDRESS;
        // The first write step runs one time unit later, on clockEvent.
        onTime(clockEvent, 1);
    }
    
    /**
     * Sets if it is in writing code state
     * @param status true to enter the writing code state
     */
    public void writingCode(boolean status){
        writingCode = status;
    }
    
    /**
     * Knows if it is in writing code state
     * @return true if it is in coding state, false otherwise
     */
    @Override
    public boolean isWritingCode() {
        return writingCode;
    }    
    
    /**
     * Get the number of bits of the address bus
     * @return Address buses' size
     */
    @Override
    public int getAddressBits(){
        return nAddressBits;
    }
    
    /**
     * Gets the number of data bits
     * @return Data buses' size
     */
    @Override
    public int getDataBits() {
        return nDataBits;
    }
    
    
    /**
     * Update state of the microprocessor when input reaches positive edge. 
     * Reset signal must be enabled to work
     */
    @Override
    public void update() {
        try {
            // Reset is active low. The edge to 0 resets the CPU and ends this update, and while
            // Reset stays 0 clock edges are ignored.
            if (nReset.isChanged() && (nReset.getSignalValue() == 0)) {
                resetCpu();
                return;
            }
            if (nReset.getSignalValue() != 0) {
                if (clock1.isChanged() && writingCode == false) {
                    if (clock1.getSignalValue() == 1) {
                        // WR is raised before the state step on every rising edge, which ends any
                        // store pulse begun on the previous falling edge.
                        nWr.setDelayedSignalValue(1, delay);
                        // DataOut lets go of the bus once the memory has stored it on WR's rise.
                        data_out.setModeTristate(2 * delay);
                        state = processState(state);
                    } else {
                        nWr.setDelayedSignalValue(wrValue, delay);
                        // A store drives the accumulator only while WR is low, after a memory that
                        // shares the bus (DataIn and DataOut on its DATA) has stopped reading.
                        if (wrValue == 0) {
                            data_out.forceDelayedSignalValue(reg_a, 2 * delay);
                        }
                    }
                }
            }
        } catch (SException ex) {
            System.out.println("pepe : " + ex.toString());
        }
    }

    /**
     * Puts an address on the instruction port
     * @param address Address to write
     * @throws SException 
     */
    protected void putAddressOnInstBus(int address) throws SException {
        addr_inst.setDelayedSignalValue(address, delay);
    }

    /**
     * Puts an address on the data port
     * @param address Address to write
     * @throws SException 
     */
    protected void putAddressOnDataBus(int address) throws SException {
        addr_data.setDelayedSignalValue(address, delay);
    }

    /**
     * Gets the data bus signal value
     * @return The data bus' signal value
     * @throws SException 
     */
    protected int getDataFromDataBus() throws SException {
        if (nWr.getSignalValue() == 0) {
            System.out.println("Oops!!");
        }
        return data_in.getSignalValue();
    }

    /**
     * Gets the instruction bus signal value
     * @return The instruction bus signal value
     * @throws SException 
     */
    protected int getDataFromInstBus() throws SException {
        return data_inst.getSignalValue();
    }

    /**
     * Creates an internal event for writing code
     */
    class ClockEvent extends RunningEvent {

        /**
         * -1 means perform() has never run, which is what firstTime() reports.
         */
        long time = -1;

        @Override
        protected void perform() {
            writeCode();
            // Recorded after writeCode, so isOn() stays true for the rest of this simulation time.
            time = fSimulator.getTime();
        }

        public boolean isOn() {
            if (time == fSimulator.getTime()) {
                return true;
            } else {
                return false;
            }
        }

        public boolean firstTime() {
            if (time == -1) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Implement the code writing protocol.
     * The memory should be already written by other component.
     */
    protected void writeCode() {
        // Stops once the word of address MAXADDRESS is read or the buffer is full, and restarts
        // the fetch from pc 0. E.g. starting at 250 with a 10-word buffer, 6 words (250..255) are
        // read.
        if (addressToRead > MAXADDRESS + 1 || indice >= mem.length) {
            writingCode = false;
            pc = 0;
            state = PUTADDRESS;
            cod_state = PUTADDRESS;
            return;
        }
        try {
            switch (cod_state) {
                // The first step only puts an address. Each later step stores the word answered
                // for the previous address, then puts the next one, 100 time units apart.
                case (PUTADDRESS):
                    break;
                case (GETDATA):
                    mem[indice++] = getDataFromInstBus();
                    break;
                default:
                    return;
            }
            putAddressOnInstBus(addressToRead++ & MAXADDRESS);
            cod_state = GETDATA;
            onTime(clockEvent, 100);
        } catch (SException ex) {
            System.out.println("pepe : " + ex.toString());
        }
        return;
    }

    /**
     * State machine controlling the processor state
     * @param state The current state
     * @return The next state
     * @throws SException 
     */
    protected int processState(int state) throws SException {
        switch (state) {
            case (PUTADDRESS):
                // State 0 only fetches from pc. From then on, every rising edge runs state 1:
                // execute the fetched word, then fetch the next.
                break;
            case (EXECUTE):
                opcode = getDataFromInstBus();
                // Incremented before execute, so a taken jump replaces the next address with its
                // target.
                pc = (pc + 1) & MAXADDRESS;
                // A store is not executed here: Echo already put the address on the bus, and
                // update() drives the accumulator while WR is low. The flags are left unchanged.
                if ((opcode >> 8) != 2) {
                    // bracks selects a memory operand (read from DataIn at the address Echo put)
                    // or an immediate (the low 8 bits).
                    if (Instruction.bracks[Instruction.codop2(opcode)]) {
                        value = getDataFromDataBus();
                    } else {
                        value = opcode & 0xff;
                    }
                    execute(Instruction.codop2(opcode), value);
                }
                break;
            default:
                fSimulator.dbgMsg("CPU: Unknown state " + state);
                return -1;
        }
        putAddressOnInstBus(pc);
        // The next state is always 1, so the machine stays in the fetch-and-execute state.
        return EXECUTE;
    }

    /**
     * Receives an opcode two and a value from the fetched instruction.
     * Executes operation depending on the opcode2.
     * @param opcode2 Operation's opcode
     * @param value Value used by the opcode2
     */
    protected void execute(int opcode2, int value) {
        
        // Two codes per operation: the operand value was already resolved by processState.
        switch (opcode2) {
            case 0:
            case 1:
                reg_a = value;
                break;
            case 3:
            case 4:
                reg_a += value;
                // The result is kept to 8 bits: 0xF0 + 0x20 = 0x110 becomes 0x10, and 0x05 - 0x07
                // = -2 becomes 0xFE.
                reg_a &= 0xff;
                break;
            case 5:
            case 6:
                reg_a -= value;
                reg_a &= 0xff;
                break;
            case 7:
            case 8:
                reg_a &= value;
                break;
            case 9:
            case 10:
                reg_a |= value;
                break;
            case 11:
                pc = value;
                break;
            case 12:
                // Conditional jumps test the flags left by the previous executed instruction,
                // because the flags are recomputed only below.
                if ((reg_flags & fZ) != 0) {
                    pc = value;
                }
                break;
            case 13:
                if ((reg_flags & fN) != 0) {
                    pc = value;
                }
                break;
            default:
                break;
        }

        // Recomputed from the accumulator after every executed instruction, jumps included. N
        // copies bit 7.
        if (reg_a == 0) {
            reg_flags |= fZ;
        } else {
            reg_flags &= ~fZ;
        }
        if ((reg_a & 0x80) != 0) {
            reg_flags |= fN;
        } else {
            reg_flags &= ~fN;
        }
    }
    
}
