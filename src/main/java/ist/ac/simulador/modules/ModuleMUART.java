/*
 * Simulates a dual serial UART on a byte-wide bus. Four registers (bit-period control, status and
 * two data bytes) are written on the rising edge of WR and read while RD is low, both with CS low.
 * Each high clock edge steps both Uart state machines. The clock comes from an internal event that
 * toggles every halfPeriod, or from the Clock port when no period is set. The Uarts send frames of
 * one start bit, eight data bits LSB first and two stop bits on TX, and receive them from RX. They
 * share auxreg with the bus side, each using its own nibble of the control and status registers
 * and its own interrupt line.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.confguis.GuiClockProperties;
import ist.ac.simulador.confguis.GuiMUARTProperties;
import ist.ac.simulador.guis.GuiMUART;
import ist.ac.simulador.nucleo.RunningEvent;
import ist.ac.simulador.nucleo.SEnEdgeTriggerPort;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInOutPort;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.SPullUpEnPort;
import ist.ac.simulador.nucleo.SSignalConflictException;

public class ModuleMUART extends SModule {
    // Definição dos registos
    public static final int RCU = 0;
    /**
     * Indexes into auxreg. RCU (index 0) gives each UART's clock edges per bit, UART1 in the low
     * nibble and UART2 in the high one. REP holds the status flags below, and RDU1 and RDU2 are
     * the data registers of UART1 and UART2.
     */
    public static final int REP = 1;
    public static final int RDU1 = 2;
    public static final int RDU2 = 3;

    public static final int ERX1 = 0x1; // a 1 indica dado recebido na UART1
    public static final int ETX1 = 0x2; // a 1 indica transmissor da UART1 livre
    public static final int IRX1 = 0x4; // a 1 indica erro no stop bit
    public static final int SRX1 = 0x8; // a 1 indica start bit recebido
    /**
     * The UART2 flags are the UART1 ones shifted left by four, which is how Uart reaches them
     * through rep_pos; e.g. ETX1 << 4 = 0x20 = ETX2.
     */
    public static final int ERX2 = 0x10;
    public static final int ETX2 = 0x20;
    public static final int IRX2 = 0x40;
    public static final int SRX2 = 0x80; // start bit recebido

    /**
     * The four registers, indexed by RCU..RDU2 and replaced by a zeroed array on each reset. A
     * data register holds the last byte written by the bus until a received byte or a read of it
     * overwrites it.
     */
    protected int[] auxreg;
    protected SInOutPort data;
    protected SInPort address;
    /**
     * INT0 and INT1, one per UART. Each goes to 1 when its UART reaches the second stop bit of a
     * received frame or ends a transmission, and back to 0 when its data register is written or
     * read.
     */
    protected SOutPort[] interrupt;
    protected SOutPort tx1;
    protected SInPort rx1;
    protected SOutPort tx2;
    protected SInPort rx2;
    protected SEnEdgeTriggerPort clock1;
    protected SPullUpEnPort rdPort;
    protected SPullUpEnPort wrPort;
    protected SPullUpEnPort csPort;

    /**
     * clockValue is the current level of whichever clock is in use, toggled by clockEvent or
     * copied from the Clock port. While clockActive is false, the internal clock's ticks are
     * ignored and it stops.
     */
    protected ClockEvent clockEvent;
    protected int clockValue;
    boolean clockActive = true;
    protected Uart uart1;
    protected Uart uart2;
    /**
     * Time between internal clock toggles. -1 selects the external Clock port; 0 selects neither,
     * since no tick is ever scheduled and the port is not read.
     */
    protected int halfPeriod;
    /**
     * Set by reset so that the next update drives both TX lines to the idle level 1 and starts the
     * internal clock, instead of stepping the UARTs.
     */
    private boolean firstTime;

    /**
     * Construtor geral
     */
    public ModuleMUART(String name, String config) {
        super((name.equals("") ? "MUART" : name), config);
        GuiMUART gui = new GuiMUART();
        try {
            gui.setBaseElement(this);
            setGUI(gui);
        } catch (Exception ex) {
        }
        GuiMUARTProperties configGui = new GuiMUARTProperties();
        configGui.setElement(this);
        setConfigGui(configGui);
    }

    /**
     * Reset method: reinitializes registers, clock and UARTs
     */
    @Override
    public void reset() {
        // The pending event is disabled rather than reused. A fresh one, which has never fired,
        // makes firstClock report true again.
        super.reset();
        firstTime = true;
        if (clockEvent != null) {
            clockEvent.disable();
        }
        clockEvent = new ClockEvent();
        clockValue = 0;
        // The Uarts are built after the zeroed auxreg because their constructors set each ETX flag
        // in it, leaving REP at 0x22 (both transmitters free).
        auxreg = new int[4];
        uart1 = new Uart(0, tx1, rx1);
        uart2 = new Uart(1, tx2, rx2);
        // delay comes from the base module's config. E.g. 100 gives a toggle every 50 time units,
        // a full clock period of 100, while 0 or less selects the external clock.
        if (delay > 0) {
            halfPeriod = delay / 2;
        } else {
            halfPeriod = -1;
        }
    }

    /**
     * Builds the ports of module
     * @exception SException Basic module exception   
     */
    @Override
    public void setPorts() throws SException {

        addPort((data = new SInOutPort("Data", 8)), SPort.Side.LEFT);
        // Four address lines are read, but only values 0 to 3 reach a register: writes above are
        // dropped and reads above return 0.
        addPort((address = new SInPort("A0-3", 4)));
        addPort((tx1 = new SOutPort("TX1", 1)));
        addPort((rx1 = new SInPort("RX1", 1)), SPort.Side.RIGHT);
        addPort((tx2 = new SOutPort("TX2", 1)));
        addPort((rx2 = new SInPort("RX2", 1)), SPort.Side.RIGHT);
        addPort((clock1 = new SEnEdgeTriggerPort("Clock", 1)), SPort.Side.LEFT);
        // RD, WR and CS are active low; update_reg treats 0 as asserted.
        addPort((rdPort = new SPullUpEnPort("RD", 1)), SPort.Format.CIRCLE);
        addPort((wrPort = new SPullUpEnPort("WR", 1)), SPort.Format.CIRCLE);
        addPort((csPort = new SPullUpEnPort("CS", 1)), SPort.Format.CIRCLE);
        interrupt = new SOutPort[2];
        addPort((interrupt[0] = new SOutPort("INT0", 1)), SPort.Side.LEFT);
        addPort((interrupt[1] = new SOutPort("INT1", 1)), SPort.Side.LEFT);
        // reset runs only once every port exists, since the Uarts keep references to TX, RX and
        // the interrupt ports.
        reset();
    }

    /**
     * Internal clock tick. Each firing toggles clockValue, records the simulation time and marks
     * the module modified so update runs at that instant. armed is true from scheduling in
     * startClock until the firing.
     */
    class ClockEvent extends RunningEvent {

        /**
         * Simulation time of the last firing; -1 until the first one, which is what firstTime()
         * tests.
         */
        long time = -1;
        boolean armed;

        @Override
        protected void perform() {
            /* Force update() to be called*/
            ModuleMUART.this.setModified();
            armed = false;
            time = ModuleMUART.this.fSimulator.getTime();
            // (~v) & 1 flips between the two levels: 0 becomes 1 and 1 becomes 0.
            clockValue = (~clockValue) & 1;
        }

        public void setArmed() {
            armed = true;
        }

        public boolean isArmed() {
            return armed;
        }

        /**
         * True only during the simulation instant in which the event fired, which is how update
         * tells a clock tick apart from a bus-driven update.
         */
        public boolean isOn() {
            if (time == ModuleMUART.this.fSimulator.getTime()) {
                return true;
            }
            return false;
        }

        public boolean firstTime() {
            if (time == -1) {
                return true;
            }
            return false;
        }
    }

        /**
         * Schedules one tick halfPeriod from now. With the external clock or a halfPeriod of 0,
         * nothing is scheduled.
         */
        protected void startClock() {

        if (halfPeriod > 0) {
            clockEvent.setArmed();
            onTime(clockEvent, halfPeriod);
        }
    }

    /**
     * True before the first edge of the clock in use: no firing of the event, or no change ever
     * seen on the Clock port.
     */
    public boolean firstClock() {

        if (halfPeriod > 0) {
            return clockEvent.firstTime();
        } else {
            if (clock1.lastTimeChanged() == -1) {
                return true;
            }
            return false;
        }
    }

    /**
     * For the external clock, this reports a change of the Clock port and copies its level into
     * clockValue. For the internal one, it is true only at the instant the event fired and only
     * while clockActive, so a paused clock's tick is ignored and, since restartClock is then
     * skipped, not rescheduled.
     */
    public boolean hasClockChanged() {
    	
        try {
            if (halfPeriod < 0) {
                if (clock1.isChanged()) {
                    clockValue = clock1.getSignalValue();
                    return true;
                }
                return false;
            }

            if (!clockActive || !clockEvent.isOn()) {
                return false;
            }

            return true;

        } catch (SException ex) {

            System.out.println("nemo : " + ex.toString());
            return false;
        }
    }

    public void restartClock() {

        // The next toggle is scheduled only from the instant the previous one fired, so a
        // bus-triggered update at another time cannot add a second pending tick.
        if ((halfPeriod > 0) && (clockEvent.isOn()) && ((clockActive) || (clockValue == 1))) {
            startClock();
        }
    }

    /**
     * Resuming reschedules only when no tick is pending and no update is already due (fModified),
     * so the clock never holds two events. Pausing just clears clockActive.
     */
    public void setClockState(boolean active) {

        if (halfPeriod < 0) {
            return;
        }

        if (active && !clockActive && clockEvent != null && !clockEvent.isArmed() && !fModified) {
            startClock();
        }
        clockActive = active;
    }

    /**
     * Schedules a single tick while the clock is paused, without changing clockActive, under the
     * same no-pending-tick conditions as setClockState.
     */
    public void setStartClock() {

        if (halfPeriod < 0) {
            return;
        }

        if (!clockActive && clockEvent != null && !clockEvent.isArmed() && !fModified) {
            startClock();
        }
    }
    
    @Override
    public void update() {

        try {

            if (firstTime) {
                firstTime = false;
                tx1.setDelayedSignalValue(1, 0);
                tx2.setDelayedSignalValue(1, 0);
                startClock();
            } else {
                // Only the rising edge (clock now 1) steps the UARTs; the falling edge just
                // reschedules the internal clock.
                if (hasClockChanged()) {
                    restartClock();
                    if (clockValue == 1) {
                        uart1.update();
                        uart2.update();
                    }
                }
            }

            // Bus handling runs on every update, whether or not the clock moved.
            update_reg();

        } catch (SException ex) {
            System.out.println("nemo : " + ex.toString());
        }
    }

    protected void update_reg() {

        try {

            // Idle bus: CS high, or CS low with neither RD nor WR asserted. A write is taken here
            // when WR has just changed to 1 with CS still 0 and the bus not driven by this module,
            // that is on WR's rising edge; no write is taken at simulation time 0.
            if (csPort.getSignalValue() == 1 || (rdPort.getSignalValue() == 1 && wrPort.getSignalValue() == 1)) {
                if ((csPort.getSignalValue() == 0) && wrPort.isChanged() && !data.isOutput() && (fSimulator.getTime()!=0)) {
                    writeData(address.getSignalValue(), data.getSignalValue());
                }
                if (data.isOutput()) {
                    data.setModeInput(2);
                }
                setEnable(false);
            } else {
                setEnable(true);
                // leitura de registo
                if (rdPort.getSignalValue() == 0) {
                    data.setModeOutput();
                    if (rdPort.isChanged()) {
                        data.setDelayedSignalValue(readData(address.getSignalValue()), 2);
                    }
                } else {
                    // WR low with CS low: the bus stays an input so the value can be sampled at
                    // WR's rising edge.
                    if (data.isOutput()) {
                        data.setModeInput(2);
                    }
                }
            }

        } catch (SException ex) {
            System.out.println("ModuleMUART: " + ex.toString());
        }
    }

    /**
     * Writing RCU sets both bit periods, e.g. 0x48 gives UART1 8 edges per bit and UART2 4.
     * Writing REP overwrites every status flag of both UARTs. Writing a data register also lowers
     * that UART's interrupt and hands the byte to its transmitter.
     */
    public void writeData(int address, int data) {

        // An address above 3 or a value over 8 bits is dropped with no effect at all.
        if ((address > 3) || (data > 255)) {
            return;
        }
        try {

            // The byte sent is the last one written when the start bit goes out. A later write
            // before then replaces it; a read or a received byte does not.
            auxreg[address] = data;

            if (address == RDU1) {
                interrupt[0].setDelayedSignalValue(0, 2);
                uart1.writeByte(data);
            }

            if (address == RDU2) {
                interrupt[1].setDelayedSignalValue(0, 2);
                uart2.writeByte(data);

            }

        } catch (SException ex) {
            System.out.println("ModuleMUART: " + ex.toString());
        }
    }

    /**
     * Reading RDU1 or RDU2 goes through the Uart, which lowers the interrupt. It returns the
     * received byte and clears the received and start-bit flags, or returns 0 if no byte is
     * waiting; the register then holds that result.
     */
    public int readData(int address) {

        if (address > 3) {
            return 0;
        }
        try {
            if (address == RDU1) {
                interrupt[0].setDelayedSignalValue(0, 2);
                auxreg[address] = uart1.readByte();
            }
            if (address == RDU2) {
                interrupt[1].setDelayedSignalValue(0, 2);
                auxreg[address] = uart2.readByte();
            }

        } catch (SException ex) {
            System.out.println("ModuleMUART: " + ex.toString());
        }

        return auxreg[address];
    }

    /**
     * Raw register value with none of readData's side effects; add must be 0 to 3.
     */
    public int readReg(int add) {
        return auxreg[add];
    }

    public void setPeriod(int period) {

        delay = period;
        config = new String(Integer.toString(getWordSize()) + "@" + Integer.toString(delay));
        halfPeriod = delay / 2;
        ((GuiClockProperties) getConfigGui()).updatePeriod();
    }

    public int getPeriod() {
        return (delay);
    }

    /**
     * uartn 0 selects UART1; any other value selects UART2.
     */
    public String getState(int uartn) {

        if (uartn == 0) {
            return uart1.getState();
        }
        return uart2.getState();
    }

    /**
     * Only the external choice acts here: delay and halfPeriod become -1, so a reset or a reload
     * keeps it, and the config ends in @-1.
     * Passing true changes nothing; setPeriod brings the internal clock back.
     */
    public void setClockType(boolean internal) {
        if (internal == false) {
            delay = -1;
            halfPeriod = -1;
            config = new String(Integer.toString(getWordSize()) + "@" + Integer.toString(-1));

        }
    }

    /**
     * True only when halfPeriod is positive, i.e. the internal clock is the one in use.
     */
    public boolean getClockType() {

        if (halfPeriod > 0) {
            return true;
        }
        return false;
    }

    /**
     * Names indexed by the Uart state numbers: WAIT_FOR_STOP_BIT_1..WAIT_FOR_NEXT_BIT for receive
     * and SEND_STOP_BIT_1..REPOUSO for transmit, so the orders must stay in step.
     */
    static final String[] rxStrings = {"WAIT_STOP_BIT_1", "WAIT_STOP_BIT_2", "WAIT_START_BIT", "WAIT_BIT"};
    static final String[] txStrings = {"SEND_STOP_BIT_1", "SEND_STOP_BIT_2", "SEND_START_BIT", "SEND_BIT", "BYTE_SENT","REPOUSO"};

    /**
     * One serial channel; conf (0 or 1) picks its nibble in RCU and REP, its data register and its
     * interrupt line. Receiver and transmitter are state machines stepped on the same bit tick.
     * next_*_state is the state to act on at the coming tick, and *_state the one just acted on,
     * which getState shows.
     */
    class Uart {

        /*Estados de recepcao*/
        final static int WAIT_FOR_STOP_BIT_1 = 0;
        final static int WAIT_FOR_STOP_BIT_2 = 1;
        final static int WAIT_FOR_START_BIT = 2;
        final static int WAIT_FOR_NEXT_BIT = 3;

        /*Estados de transmissao*/
        final static int SEND_STOP_BIT_1 = 0;
        final static int SEND_STOP_BIT_2 = 1;
        final static int SEND_START_BIT = 2;
        final static int SEND_NEXT_BIT = 3;
        final static int BYTE_SENT = 4;
        final static int REPOUSO = 5;
        
        
        
        
        
        int next_rx_state = WAIT_FOR_START_BIT;
        int next_tx_state = REPOUSO;

        int tx_state = REPOUSO;
        int rx_state = WAIT_FOR_START_BIT;
        /**
         * Shift of this channel's nibble in RCU and REP: 0 for UART1, 4 for UART2.
         */
        int rcu_pos;
        int rep_pos;
        int data_reg;
        int tx_fim;
        /**
         * Last byte received with both stop bits good; readByte returns it.
         */
        int rx_chegou;
        SOutPort tx;
        SInPort rx;
        /**
         * Rising edges since the last bit tick, kept in 0..15.
         */
        int count_clocks = 0;
        int bits_received = 0;
        int bits_sent = 0;
        int byte_to_read;
        int byte_to_write;
        int tx_data;
        SOutPort inte;

        /**
         * Marks the transmitter free in REP, so it must run after auxreg and the interrupt ports
         * exist.
         */
        public Uart(int conf, SOutPort tx, SInPort rx) {

            this.rcu_pos = conf * 4;
            this.rep_pos = conf * 4;
            this.data_reg = RDU1 + conf;

            this.tx = tx;
            this.rx = rx;
            auxreg[REP] |= (ETX1 << rep_pos);
            this.inte = interrupt[conf];
        }

        /**
         * Returns both machines to idle and sets ETX, leaving the registers and the other flags
         * unchanged.
         */
        public void reset() {
            count_clocks = 0;
            rx_state = WAIT_FOR_START_BIT;
            next_rx_state = WAIT_FOR_START_BIT;
            tx_state = REPOUSO;
            next_tx_state =REPOUSO;
            bits_received = 0;
            bits_sent = 0;
            auxreg[REP] |= (ETX1 << rep_pos);
        }

        public int readByte() throws SSignalConflictException {
        	

            // With no byte waiting (ERX clear) nothing changes and 0 is returned, so an empty
            // receiver also reads as 0.
            if ((auxreg[REP] & (ERX1 << rep_pos)) == 0) {
                return 0;
            }
           


            // Clears the received and start-bit flags; a frame arriving meanwhile goes on.
            auxreg[REP] &= ~((ERX1 | SRX1) << rep_pos);

            inte.setDelayedSignalValue(0, 2);
            return rx_chegou;
        }

        public void writeByte(int byte_to_write) throws SSignalConflictException {

            // The byte is kept for the next start bit. The rest is ignored while ETX is clear.
            // Otherwise ETX stays clear until the frame's stop bits are out.
            tx_data = byte_to_write;
            if ((auxreg[REP] & (ETX1 << rep_pos)) == 0) {
                return;
            }
            
            next_tx_state = SEND_START_BIT;
            bits_sent = 0;
            this.byte_to_write = byte_to_write;

            auxreg[REP] &= ~(ETX1 << rep_pos);
            inte.setDelayedSignalValue(0, 2);

        }

        /**
         * E.g. "RX:WAIT_BIT:3 TX:REPOUSO" once three data bits have been received and nothing is
         * being sent.
         */
        public String getState() {

            String rxStateStr = rxStrings[rx_state];
            if (rx_state == WAIT_FOR_NEXT_BIT) {
                rxStateStr += ":" + bits_received;
            }

            String txStateStr = txStrings[tx_state];
            if (tx_state == SEND_NEXT_BIT) {
                txStateStr += ":" + bits_sent;
            }

            return "RX:" + rxStateStr + " TX:" + txStateStr;
        }

        /**
         * Runs once per rising clock edge.
         */
        public void update() throws SException {

            // A low RX while waiting is taken as a start bit at once, and this edge returns before
            // the bit counter and the transmitter are stepped. If the previous byte is still
            // unread (ERX set), SRX is raised to flag that a new frame has begun over it.
            if ((next_rx_state == WAIT_FOR_START_BIT) && (rx.getSignalValue() == 0)) {

                if (((auxreg[REP] >> rep_pos) & ERX1) != 0) {
                    auxreg[REP] |= (SRX1 << rep_pos);
                }

                rx_state = next_rx_state;
                next_rx_state = WAIT_FOR_NEXT_BIT;
                bits_received = 0;

                byte_to_read = 0;
                count_clocks = 0;
                return;
            }

            // The counter runs 1..15, 0, and a bit tick happens when it equals this channel's RCU
            // nibble. E.g. nibble 4 gives a tick every 4 edges, while nibble 0 gives one every 16.
            // The first data bit is sampled one bit period after the start bit is seen.
            count_clocks++;
            count_clocks %= 16;

            int stopCond = (auxreg[RCU] >> rcu_pos) & 0x0F;

            if (count_clocks != stopCond) {
                return;
            }

            count_clocks = 0;

            int bit_recv;
            switch (next_rx_state) {
                case WAIT_FOR_STOP_BIT_1:
                    rx_state = next_rx_state;
                    // A bad first stop bit sets IRX and drops the frame, with no interrupt and no
                    // stored byte.
                    if (rx.getSignalValue() != 1) {
                        auxreg[REP] |= (IRX1 << rep_pos);
                        next_rx_state = WAIT_FOR_START_BIT;
                    } else {
                        next_rx_state = WAIT_FOR_STOP_BIT_2;
                    }
                    break;

                case WAIT_FOR_STOP_BIT_2:
                    // A good second stop bit stores the byte in the data register and sets ERX,
                    // while a bad one only sets IRX. The interrupt is raised in both cases.
                    if (rx.getSignalValue() != 1) {
                        auxreg[REP] |= (IRX1 << rep_pos);
                    } else {
                        auxreg[data_reg] = rx_chegou = byte_to_read;
                        auxreg[REP] |= (ERX1 << rep_pos);
                    }
                    inte.setDelayedSignalValue(1, 2);
                    rx_state = next_rx_state;
                    next_rx_state = WAIT_FOR_START_BIT;
                    break;

                // Idle line: nothing is sampled.
                case WAIT_FOR_START_BIT:
                    rx_state = next_rx_state;
                    break;

                case WAIT_FOR_NEXT_BIT:
                    bit_recv = rx.getSignalValue();
                    // LSB first, so the nth bit received lands in bit n; e.g. bits 1,0,1,1,0,0,0,0
                    // build 0x0D.
                    byte_to_read |= (bit_recv << bits_received);
                    bits_received++;

                    rx_state = next_rx_state;
                    if (bits_received == 8) {
                        next_rx_state = WAIT_FOR_STOP_BIT_1;
                    }
                    break;
            }

            // The transmitter moves on the receiver's bit tick and so shares its bit period. After
            // writeByte it sends the start bit at tick 1, data bits at ticks 2 to 9 and stop bits
            // at 10 and 11. At tick 12, REPOUSO sets ETX and raises the interrupt.
            switch (next_tx_state) {
                case SEND_STOP_BIT_1:
                    tx.setDelayedSignalValue(1, 3);
                    tx_state = next_tx_state;
                    next_tx_state = SEND_STOP_BIT_2;
                    break;

                case SEND_STOP_BIT_2:
                    tx.setDelayedSignalValue(1, 3);
                    tx_state = next_tx_state;
                    next_tx_state = REPOUSO;
                    break;

                case SEND_START_BIT:

                    bits_sent = 0;
                    byte_to_write = tx_data & 0xFF;
                    tx.setDelayedSignalValue(0, 3);
                    tx_state = next_tx_state;
                    next_tx_state = SEND_NEXT_BIT;
                    break;

                case SEND_NEXT_BIT:
                    // LSB first: bit number bits_sent of the byte latched at the start bit.
                    tx.setDelayedSignalValue(((byte_to_write >> bits_sent) & 1), 3);
                    tx_state = next_tx_state;
                    bits_sent++;
                    if (bits_sent == 8) {
                        next_tx_state = SEND_STOP_BIT_1;
                    }
                    break;

                // tx_state still holding a sending state marks the first idle tick after
                // STOP_BIT_2, and only then are ETX and the interrupt set. tx_state then becomes
                // REPOUSO, so later idle ticks do nothing.
                case REPOUSO:
                    if (tx_state != REPOUSO) {
                        auxreg[REP] |= (ETX1 << rep_pos);
                        inte.setDelayedSignalValue(1, 2);
                    }
                    tx_state = next_tx_state;
                    break;
            }
        }
    }

}
