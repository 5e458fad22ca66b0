/*
 * Simulates a 16-bit microprogrammed processor as a simulator module, built from separate
 * components and pipeline registers that are wired together once and then stepped on each clock
 * edge. setPorts creates the external pins and calls buildArch, which constructs each component,
 * chains the pipeline registers and gives every component the sources it reads. update drives
 * everything: it handles RESET and starts the internal clock on its first call. On later edges it
 * runs a write pass then an update pass over all components on the high level, and samples
 * breakpoints on the low level. While code is being loaded it uses high levels to drive bus write
 * cycles from a queue of memory blocks. Bit 8 of auxiliary register 0 chooses between a
 * self-rescheduling internal clock event and the CLOCK input, and its even low bits set the
 * interrupt input polarities.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.assembler.IParser;
import ist.ac.simulador.assembler.pepe.pepas;
import ist.ac.simulador.confguis.GuiHexaDisplayProperties;
import ist.ac.simulador.guis.MicroPepe.GuiMicroPepe;
import ist.ac.simulador.modules.MicroPepe.ILatch;
import ist.ac.simulador.modules.MicroPepe.IValue;
import ist.ac.simulador.modules.MicroPepe.PepeAlu;
import ist.ac.simulador.modules.MicroPepe.PepeBusca;
import ist.ac.simulador.modules.MicroPepe.PepeCodeCache;
import ist.ac.simulador.modules.MicroPepe.PepeControlo;
import ist.ac.simulador.modules.MicroPepe.PepeDataCache;
import ist.ac.simulador.modules.MicroPepe.PepeExceptions;
import ist.ac.simulador.modules.MicroPepe.PepeMappingMem;
import ist.ac.simulador.modules.MicroPepe.PepeMemInterf;
import ist.ac.simulador.modules.MicroPepe.PepeMicroCode;
import ist.ac.simulador.modules.MicroPepe.PepeMicroPipelineRegister;
import ist.ac.simulador.modules.MicroPepe.PepeMicroPipelineRegisterCtrl;
import ist.ac.simulador.modules.MicroPepe.PepePipelineRegister;
import ist.ac.simulador.modules.MicroPepe.PepeRegisterBank;
import ist.ac.simulador.modules.MicroPepe.PepeWriteResult;
import ist.ac.simulador.nucleo.IPortRun;
import ist.ac.simulador.nucleo.RunningEvent;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInOutPort;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SParserException;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.SSignalConflictException;
import ist.ac.simulador.nucleo.STristateOutPort;

import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
 * A Pepe based microprogamed processor
 */
public class ModuleMicroPepe extends SModule implements IPepe {
  
  // constants
  public static final int FR = 256;
  
  // auxReg[0] fields
  //Bit0=INT0 input active level: high (0) or low (1)
  //Bit2=INT1 input active level: high (0) or low (1)
  //Bit4=INT2 input active level: high (0) or low (1)
  //Bit6=INT3 input active level: high (0) or low (1)
  //Bit 8=external clock signal active (1) or internal clock (0)
  
  // ports
  // 1 bit
  protected SInPort nReset, int0, int1, int2, int3;
  protected SOutPort inta;
  protected SInPort clock1;
  // output in clock=1 and input in clock=0 - except address due to real circuitry
  protected SInOutPort[] dataBus;
  protected STristateOutPort addressBus, ba, nRd, nWr;
  protected SInPort wait;
  protected SOutPort bgt;
  protected SInPort brq;
  
  
  // auxiliary variables 
  protected int nDataBits, nAddressBits;
  /**
   * All-ones masks for the address and data widths, set in setPorts; with 16 bits each is 0xFFFF,
   * and the setters use them to truncate, e.g. setIP(0x10002) stores 0x0002.
   */
  protected int MAXADDRESS;
  protected int MAXDATA;
  /**
   * States of the writeCode machine kept in state: address on the bus, then data with WR low, then
   * WR released once WAIT is low.
   */
  protected final int PUTADDRESS = 1;
  protected final int PUTDATA = 2;
  protected final int REMOVEDATA = 3;

  /**
   * While true, high clock phases run writeCode instead of the processor and low phases do
   * nothing; restartClock also keeps the internal clock going while it is set.
   */
  protected volatile boolean writingCode = false;
  /**
   * Queue of memBlock entries; blockIdx indexes the one being written and only init resets it, so
   * blocks already written stay in the vector and are not revisited.
   */
  protected Vector blocksToWrite;
  protected int blockIdx;
  int state = PUTADDRESS;
  
  
  // internal modules
  protected IValue resetObj;
  
  public PepeAlu mpAlu;
  public PepeControlo mpCtl;
  public PepeExceptions mpExp;
  public PepeRegisterBank mpRB;
  public PepeBusca mpBusca;
  public PepeCodeCache mpCC;
  public PepeDataCache mpDC;
  public PepeMemInterf mpMI;
  public PepeWriteResult mpWR;
  
  /**
   * Pipeline registers between stages; later registers copy from earlier ones, so for example an
   * address flows rmi_add to rop_add to rsa_add, the last of which getEIS reads.
   */
  public PepePipelineRegister rmi_ri, rmi_add;
  public PepeMicroPipelineRegister rmi_valid, rop_barr_a, rop_barr_b;
  public PepeMicroPipelineRegister rop_ind_c, rop_add, rop_c_re, rop_valid;
  public PepeMicroPipelineRegister rsa_saida_alu, rsa_flags, rsa_ind_c;
  public PepeMicroPipelineRegister rsa_add, rsa_valid, rop_mpc, rsa_mpc;
  public PepeMicroPipelineRegisterCtrl rop_control, rsa_control;

  /**
   * The four external interrupt latches, taken from the first four entries of mpExp and set by
   * interruptControl when an INT pin reaches its active level.
   */
  protected ILatch[] interrs;


  /**
   * Replaced on every reset; a fresh instance has time -1, which update uses to start the internal
   * clock once.
   */
  protected ClockEvent clockEvent;
  /**
   * Current clock level, 0 or 1: toggled by ClockEvent in internal mode and copied from CLOCK in
   * external mode; update runs the first phase on 1 and the second on 0.
   */
  protected int clockValue;
  
  /**
   * Length of one clock phase in simulator time, half of the configured period, so a full cycle of
   * both levels spans the configured value.
   */
  protected int internalPeriod;
  
  /**
   * Bus timing delays used for delayed port writes and copied into mpMI by buildArch; parseName
   * can override all but delay_Tgr and delay_Td.
   */
  int delay_Ta = 4, delay_Tr = 3, delay_Tw = 3, delay_Twd = 3, delay_Tgr = 3, delay_Td = 3;
  /** clock active mode, i.e. running */
  boolean clockActive = true;
  
  /** Set to true if possible breakpoint is detected */
  protected boolean breakPointPlace = false;
  /** auxiliary that holds the value of breakPointPlace in the second phase of the clock */
  protected boolean _breakPointPlace = false;
  
  public ModuleMicroPepe(String name, String confStr) {
    // The name gets the MicroPepe prefix, unless the given name already starts with it, in which
    // case it is used as given.
    super("MicroPepe"+name, confStr);
    if (name.startsWith("MicroPepe")) 
      setName(name);
    GuiMicroPepe guiElement = new GuiMicroPepe();
    init();
    // Any failure attaching the GUI is ignored, leaving the module without one; reset checks
    // getGUI for null before using it.
    try {
      guiElement.setBaseElement(this);
      setGUI(guiElement);
    } catch (Exception e) {
    }
    // defining properties tool
    GuiHexaDisplayProperties props = new GuiHexaDisplayProperties();
    props.setElement(this);
    setConfigGui(props);
  } 
  
  @Override
  protected void parseName(String config) {
    try {
      // The configuration is split on '@' into six fields in a fixed order: cache size in hex,
      // internal clock period, Tw, Twd, Tr and Ta, the last five in decimal; e.g. 0@20@2@3@1@4
      // gives internalPeriod 10, Tw 2, Twd 3, Tr 1 and Ta 4.
      StringTokenizer tokens = new StringTokenizer(config, "@");
      if (tokens.hasMoreTokens()) {
        if (! tokens.hasMoreTokens()) 
          throw new Exception(
            "The cache size " + getName() + "is missing.");
       Integer.parseInt(tokens.nextToken(), 16);
       if (! tokens.hasMoreTokens()) 
         throw new Exception(
           "The internal period of " + getName() + "is missing.");
       internalPeriod = new Integer(tokens.nextToken()).intValue() / 2;
       if (! tokens.hasMoreTokens()) 
         throw new Exception(
           "The time to write signal in " + getName() + "is missing.");
       delay_Tw = new Integer(tokens.nextToken()).intValue();
       if (! tokens.hasMoreTokens()) 
         throw new Exception(
           "The time to write data in " + getName() + "is missing.");
       delay_Twd = new Integer(tokens.nextToken()).intValue();
       if (! tokens.hasMoreTokens()) 
         throw new Exception(
           "The time to read signal in " + getName() + "is missing.");
       delay_Tr = new Integer(tokens.nextToken()).intValue();
       if (! tokens.hasMoreTokens()) 
         throw new Exception(
           "The time to address signal in " + getName() + "is missing.");
       delay_Ta = new Integer(tokens.nextToken()).intValue();
      } else 
        throw new Exception(
          "Invalid configuration of the Gate " + getName() + "."); 
    }
    catch(Exception e) {
      // A missing field or a number that fails to parse lands here and replaces every delay and
      // the period with fixed defaults, even fields parsed before the failure; here internalPeriod
      // is set to 10 directly, not halved.
      System.err.println(
        "Error loading the Pepe: " + e.toString() +  
        " Loading default Pepe - No cache, Internal clock 10, Tw=1, Twd=2, Tr=1, Ta=1.");
      delay_Tw = 1;
      delay_Twd = 2;
      delay_Tr = 1;
      delay_Ta = 1;
      internalPeriod = 10;
    }    
  }  
  
  /** Controls wheter I/O port dataBus works as input or output. */
  protected class dataBusControl implements IPortRun {
    /**
     * Attached to WR: while WR is 1 (inactive, WR being active low) both data bus halves are
     * inputs, and when WR is driven to 0 for a write they become outputs.
     */
    public void run(int signalValue) {
      if (signalValue == 1) {
        dataBus[0].setModeInput(2);
        dataBus[1].setModeInput(2);
      } else {
        dataBus[0].setModeOutput();
        dataBus[1].setModeOutput();
      }
    }
  }
  
  public void setPorts() throws SException{
    nDataBits = 16;
    nAddressBits = 16;
    MAXADDRESS = (1 << nAddressBits) - 1;
    MAXDATA = (1 << nDataBits) - 1;  // Entradas Simples
    // RESET is active low: update resets the processor when it changes to 0.
    nReset = new SInPort("RESET", 1);
    addPort(nReset, SPort.Format.CIRCLE);
    // Each INT pin gets its own interruptControl, so a signal change on INTn latches interrupt n
    // when isActive agrees.
    int0 = new SInPort("INT0", 1, new interruptControl(0));
    addPort(int0);  
    int1 = new SInPort("INT1", 1, new interruptControl(1));
    addPort(int1);
    int2 = new SInPort("INT2", 1, new interruptControl(2));
    addPort(int2);
    int3 = new SInPort("INT3", 1, new interruptControl(3));
    addPort(int3);
    inta = new SOutPort("INTA", 1);
    addPort(inta);
    clock1 = new SInPort("CLOCK", 1);
    addPort(clock1);  // Bidirectional Ports
    dataBus = new SInOutPort[2];
    // The 16-bit data bus is split into two 8-bit ports; putDataOnBus drives the high byte on
    // DATA_P and the low byte on DATA_I.
    dataBus[0] = new SInOutPort("DATA_P", nDataBits/2);
    addPort(dataBus[0]);
    dataBus[1] = new SInOutPort("DATA_I", nDataBits/2);
    addPort(dataBus[1]);
    addressBus = new STristateOutPort("A15-A0", nAddressBits);
    addPort(addressBus);
    ba = new STristateOutPort("BA", 1);
    addPort(ba);
    nRd = new STristateOutPort("RD", 1);
    addPort(nRd, SPort.Format.CIRCLE);
    // WR carries the dataBusControl callback, so every change of WR also switches the data bus
    // direction.
    nWr = new STristateOutPort("WR", 1, new dataBusControl());
    addPort(nWr, SPort.Format.CIRCLE);
    wait = new SInPort("WAIT", 1);
    addPort(wait);  // Bus request ports
    bgt = new SOutPort("BGT", 1);
    addPort(bgt);
    brq = new SInPort("BRQ", 1);
    addPort(brq);
    // buildArch needs every port created above, since mpMI and mpExp receive them directly.
    buildArch();
  }
    
  /** Checks if the interrupt is active/inactive 
   * @param intNumber interrupt number
   * @param signalValue value of the interruption signal
   * */
  protected boolean isActive(int intNumber, int signalValue) {
     // INTn uses bit 2n of auxiliary register 0: a clear bit makes 1 the active level, a set bit
     // makes 0 active. E.g. for INT2 with auxRegs[0] = 0x0010 the bit is set, so a signal value of
     // 0 is active and 1 is not.
     int level = 1 << (2 * intNumber);
     if (((mpRB.auxRegs[0] & level) != 0 ? 0 : 1) == signalValue)
       return true;
     else 
       return false;          
  }
  
  /** When an interruption is raised, a new latch is set */ 
  protected class interruptControl implements IPortRun {
          
     int intNumber;
     
     public interruptControl(int intNumber) {
       this.intNumber = intNumber;
     }

    /**
     * Only a change to the active level sets the latch; a change back to the inactive level leaves
     * the latch as it is.
     */
    public void run(int signalValue) {
      if (isActive(intNumber, signalValue)) {
        interrs[intNumber].set();
      }
    }
  }
  
  /** Defines reset action */
  protected class RESET implements IValue {
    public RESET() {
    }

    /**
     * Gives the components the RESET pin's level; if reading it throws an SException, 0 is
     * returned, which is the active reset level.
     */
    public int get() {
      try {
        return nReset.getSignalValue();
      } catch (SException e) {
        return 0;
      }
    }
  }

  protected void buildArch() {
    resetObj = new RESET();
    // Components are created first because the pipeline registers take their outputs as sources
    // when constructed.
    mpAlu = new PepeAlu();
    mpCtl = new PepeControlo();
    mpExp = new PepeExceptions();
    mpRB = new PepeRegisterBank(this);
    mpBusca = new PepeBusca();
    mpDC = new PepeDataCache();
    mpCC = new PepeCodeCache();
    mpMI = new PepeMemInterf();
    // Once these exist, the registers below are built from their outputs: rmi_add and rmi_ri use
    // SALTO and mpCtl's Espera as controls, every other register uses LimpaROP or LimpaRSA from
    // mpCtl and D_ESPERA from the data cache, and each rsa_ register copying an rop_ register is
    // built after it.
    mpWR = new PepeWriteResult();    
	  //rmi_add val rst
    rmi_add = new PepePipelineRegister(mpBusca.getPC_RI(), mpRB.getSALTO(), mpCtl.getEspera(), mpCtl, mpRB);
    //rmi_ri val rst
    rmi_ri = new PepePipelineRegister(mpBusca.getRI(), mpRB.getSALTO(), mpCtl.getEspera(), mpCtl, mpRB);
    //rmi_valid val rst
    rmi_valid = new PepeMicroPipelineRegister(mpCtl.getValidInstr(), mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    //rop_barr_a val rst
    rop_barr_a = new PepeMicroPipelineRegister(mpRB.getBARR_A(), mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    //rop_barr_b val rst
    rop_barr_b = new PepeMicroPipelineRegister(mpRB.getBARR_B(), mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    //rop_c_re val rst
    rop_c_re = new PepeMicroPipelineRegister(mpRB.getSAIDA_RE(), mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    //rop_ind_c val rst
    rop_ind_c = new PepeMicroPipelineRegister(mpRB.getIND_C_BO(), mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    // rop_add val rst
    rop_add = new PepeMicroPipelineRegister(rmi_add , mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    // rop_mpc
    rop_mpc = new PepeMicroPipelineRegister(mpCtl.getMPCVal(), mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    // rop_valid val rst
    rop_valid = new PepeMicroPipelineRegister(rmi_valid, mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    // rsa_saida_alu
    rsa_saida_alu = new PepeMicroPipelineRegister(mpAlu.getSAIDA_ALU(), mpCtl.getLimpaRSA(), mpDC.getD_ESPERA(), mpRB);
    // rsa_flags val rst
    rsa_flags = new PepeMicroPipelineRegister(mpAlu.getENTR_RE(), mpCtl.getLimpaRSA(), mpDC.getD_ESPERA(), mpRB);
    // rsa_ind_c
    rsa_ind_c = new PepeMicroPipelineRegister(rop_ind_c, mpCtl.getLimpaRSA(), mpDC.getD_ESPERA(), mpRB);
    // rsa_add
    rsa_add = new PepeMicroPipelineRegister(rop_add, mpCtl.getLimpaRSA(), mpDC.getD_ESPERA(), mpRB);
    // rsa_mpc
    rsa_mpc = new PepeMicroPipelineRegister(rop_mpc, mpCtl.getLimpaRSA(), mpDC.getD_ESPERA(), mpRB);
    // rsa_valid
    rsa_valid = new PepeMicroPipelineRegister(rop_valid, mpCtl.getLimpaRSA(), mpDC.getD_ESPERA(), mpRB);
    //rop_control
    rop_control = new PepeMicroPipelineRegisterCtrl(mpCtl, mpCtl.getLimpaROP(), mpDC.getD_ESPERA(), mpRB);
    //rsa_control
    rsa_control = new PepeMicroPipelineRegisterCtrl(rop_control, mpCtl.getLimpaRSA(), mpDC.getD_ESPERA(), mpRB);
    
    // The same four latches that init fetches again; interruptControl sets them by index 0 to 3.
    interrs = new ILatch[4];
    interrs[0] = mpExp.get(0);
    interrs[1] = mpExp.get(1);
    interrs[2] = mpExp.get(2);
    interrs[3] = mpExp.get(3);

    // The setValues calls close the loops between components, e.g. mpCtl reads rsa_flags and
    // rsa_add, which are built from mpAlu and mpCtl outputs, so these calls must come after every
    // register exists.
    mpAlu.setValues(
        rop_barr_a,
        rop_barr_b,
        rop_c_re,
        mpExp.get(4),
        mpExp.get(5),
        rop_control,
        mpRB);

    mpCtl.setValues(
        mpRB.getSALTO(),
        mpExp.getUE_EXC(),
        mpBusca.getI_OK_M(),
        mpRB.getSAIDA_RE(),
        rsa_flags,
        mpBusca.getRI(),
        mpDC.getD_ESPERA(),
        rsa_add,
        mpBusca.getPC_RI(),
        resetObj,
        mpRB);

    // mpExp gets the INT pins themselves in addition to the latches it owns.
    mpExp.setValues(
        rsa_flags,
        mpWR.getINT_OK(),
        rsa_control,
        mpRB,int0, int1, int2, int3);

    mpRB.setValues(
        rmi_ri,
        rsa_flags,
        mpWR.getBARR_C(),
        rsa_ind_c,
        rmi_add,
        mpExp.getUE_EXC_NUM(),
        mpCtl,
        rsa_control);
        
    mpBusca.setValues(
        mpCC.getI_SAIDA(),
        mpCC.getI_OK(),
        mpWR.getBARR_C(),
        mpRB.getSALTO(),
        mpExp.getUE_EXC_B(),
        mpExp.getUE_EXC_NUM(),
        mpDC.getD_ESPERA(),
        mpCtl.getMAP(),
        mpCtl,
        mpCtl,
        mpRB);

    mpWR.setValues(
        rsa_saida_alu,
        mpDC.getD_SAIDA(),
        rsa_add,
        rop_add,
        rsa_control,
        mpRB);
        
    mpDC.setValues(
       rsa_control,
       mpWR.getREM(),
       rsa_saida_alu,
       mpMI.getD_MEM_ESPERA(),
       mpMI.getMEM_ENTR(),
       mpExp.get(13),
       mpExp.get(17),
       mpExp.get(15),
       mpExp.get(9),
       mpExp.get(11),
       mpExp.get(7),
       mpRB,
       mpRB);

    mpCC.setValues(
        mpBusca.getPC(),
        mpMI.getI_MEM_ESPERA(),
        mpMI.getMEM_ENTR(),
        mpExp.get(18),
        mpExp.get(16),
        mpExp.get(10),
        mpExp.get(12),
        mpRB,
        mpRB);
      
    // mpMI is the only component given the external bus ports and the simulator, and it takes its
    // requests from both caches.
    mpMI.setValues(
        getSimulator(),
        mpCC.getI_MEM_LE(),
        mpCC.getI_MEM_BARR_END(),
        mpCC.getI_ACESSO(),
        mpDC.getD_ACESSO(),
        mpDC.getD_MEM_BA(),
        mpDC.getD_MEM_LE(),
        mpDC.getD_MEM_ESCR(),
        mpDC.getD_MEM_BARR_END(), 
        mpDC.getD_MEM_SAIDA(), 
        addressBus,
        dataBus[0],
        dataBus[1],
        ba,
        nRd,
        nWr,
        wait,
        bgt,
        brq);
        
   // The delays are copied as plain ints, so later changes to the fields here do not reach mpMI.
   mpMI.delay_Ta = delay_Ta;
   mpMI.delay_Tr = delay_Tr;
   mpMI.delay_Tw = delay_Tw;
   mpMI.delay_Twd = delay_Twd;
   mpMI.delay_Tgr = delay_Tgr;
   mpMI.delay_Td = delay_Td;
   mpDC.reset();
   mpCC.reset();
  }
  
 /** Initialization */
  protected void init() {
   // Assumes the ports and components already exist: resetCpu drives the bus ports and the latch
   // lookups use mpExp. Clearing blockIdx and replacing blocksToWrite drops any code still queued
   // for writing.
   resetCpu();
   blockIdx = 0;
   blocksToWrite = new Vector();
   interrs[0] = mpExp.get(0);
   interrs[1] = mpExp.get(1);
   interrs[2] = mpExp.get(2);
   interrs[3] = mpExp.get(3);
  }

  public void reset() {
    // Every component and pipeline register is reset before init, then the microcode, mapping and
    // label files are loaded again through mpCtl, with any load error ignored so that reset still
    // completes.
    super.reset();
    mpAlu.reset();
    mpCtl.reset();
    mpExp.reset();
    mpRB.reset();
    mpBusca.reset();
    mpDC.reset();
    mpCC.reset();
    mpMI.reset();
    mpWR.reset();
    rmi_add.reset();
    rmi_ri.reset();
    rmi_valid.reset();
    rop_barr_a.reset();
    rop_barr_b.reset();
    rop_c_re.reset();
    rop_ind_c.reset();
    rop_add.reset();
    rop_mpc.reset();
    rop_valid.reset();
    rsa_saida_alu.reset();
    rsa_flags.reset();
    rsa_ind_c.reset();
    rsa_add.reset();
    rop_control.reset();
    rsa_control.reset();
    rsa_mpc.reset();
    rsa_valid.reset();
    init();
    try { 
      load();
    }
    catch (Exception e) {
    }
    if (getGUI() != null) ((Gui)getGUI()).reset();
    // creating the clock event emulator
    if (clockEvent != null)
      clockEvent.disable();
    clockEvent = new ClockEvent();
    clockValue = 0;
  }

  /**
   * Called by setAuxReg when auxiliary registers 1 to 4 change; the null checks cover calls made
   * before buildArch has run.
   */
  protected void resetMemory() {
    if (mpDC != null) mpDC.reset();
    if (mpCC != null) mpCC.reset();
    if (mpMI != null) mpMI.reset();
  }
  
  /**
   * Run from init and from update when RESET falls to 0, putting the data bus, address bus, BA, RD
   * and WR ports into the same settings each time.
   */
  protected void resetCpu() {
    nWr.setStrongAwarness(true);
    dataBus[0].setActive(false);
    dataBus[1].setActive(false);
    addressBus.setActive(false);
    addressBus.setModeActive();
    ba.setModeActive();
    nRd.setActive(false);
    nRd.setModeActive();
    nWr.setActive(false);
    nWr.setModeActive(); 
  }
  

  public IParser getParser() {
    return new pepas();
  }
  
  public int getIP() {
    return mpBusca.getPC().get();
  }
  
  /**
   * Address of the instruction in the last pipeline stage, read from rsa_add; with the pipeline
   * on, 2 is subtracted, e.g. rsa_add 0x0106 gives 0x0104.
   */
  public int getEIS() {  
    return mpRB.pipeline() ? rsa_add.get() - 2 : rsa_add.get();
  }
  
  /**
   * Pipelined mode reports the EIS, otherwise the fetch PC.
   */
  public int getPointer() {
    return mpRB.pipeline() ? getEIS() : getIP();
  }

  public int getSP() {
    // Bit 0x4000 of the flags register reg[13] selects the stack pointer: when clear it is
    // reg[12], read by getSSP, and when set it is reg[16], read by getUSP.
    return mpRB.reg[(mpRB.reg[13] & 0x4000) == 0 ? 12 : 16];
  }

  public int getSSP() {
    return mpRB.reg[12];
  }

  public int getUSP() {
    return mpRB.reg[16];
  }

  public int getREG(int index) {
    // Valid indices are 0 to 16; 17 and above read as 0.
    if (index >= 17) return 0;
    return mpRB.reg[index];
  }

  public void setIP(int ip) {
    mpBusca.setPC(ip & MAXADDRESS);
  }

  public void setSP(int sp) {
    // Uses the same reg[13] bit 0x4000 test as getSP, so a value set here reads back from getSP.
    if ((mpRB.reg[13] & 0x4000) == 0)
      setSSP(sp);
    else
      setUSP(sp);
  }

  public void setSSP(int ssp) {
    mpRB.reg[12] = ssp & MAXADDRESS;
  }

  public void setUSP(int usp) {
    mpRB.reg[16] = usp & MAXADDRESS;
  }
  
  public void setREG(int index, int value) {
    // Indices outside 0 to 16 are ignored; the value is cut to 16 bits, e.g. 0x12345 stores
    // 0x2345.
    if (index < 0 || index >= 17) return ;
    mpRB.reg[index] = value & MAXDATA;
  }
  
  public int getFlags() {
    return mpRB.reg[13];
  }
  
  public void setFlags(int flags) {
    mpRB.reg[13] = flags & MAXDATA;
  }
  
  public void setFlag(int flag) {
    // Sets the given bits in reg[13]; e.g. flags 0x0005 with flag 0x0002 become 0x0007.
    mpRB.reg[13] |= flag & MAXDATA;
  } 
  
  public void resetFlag(int flag) {
    // Clears the given bits; e.g. flags 0x0007 with flag 0x0002 become 0x0005.
    mpRB.reg[13] &= (~(flag & MAXDATA));
  }
  
  public boolean isFetching() {
    return true;
    }
  
  /**
   * Reports a breakpoint hit at most once: a true result clears breakPointPlace, so the same spot
   * matches again only after processStateFase2 sets it anew.
   */
  public boolean isOn(int address) {
    try {
      // These reads come before the test; in external-clock mode hasClockChanged also refreshes
      // clockValue from CLOCK, and a signal conflict on any of them makes the result false.
      mpCtl.get(PepeMicroCode.MAP);
      getEIS();
      clock1.getSignalValue();
      hasClockChanged();
      // address -1 breaks on any instruction; breakPointPlace is set in the second clock phase
      if ((address != -1 && getEIS() != address) || !breakPointPlace) return false;
      breakPointPlace = false;
      return true;
    } 
    catch (SSignalConflictException e) {
      return false;
    }      
  }
  
  public SInPort getClock() {
    return clock1;
  }
  
  public int getMPC() {
    return mpCtl.getMPC();
  }
  
  public int getStartAddress() {
    return 0;
  }
  
  public int getIntBase() {
    return 0;
  }
  
  public boolean hasDebgInterface() {
    return true;
  }
  
  
  ////////////////////////////// code to write /////////////////////////
  
  protected class memBlock {
    public int address; /* mem[0] se encontra em address */
    public int[] mem;
    public int wordsWritten;
    
    /**
     * A block of 16-bit words to store from address, one word per writeCode cycle; wordsWritten
     * gives both the next address and the next data.
     */
    public memBlock(int address, int[] mem) {
      this.address = address;
      this.mem = mem;
      wordsWritten = 0;
    }
    
    public boolean written() {
      // An empty mem array counts as written at once.
      if (wordsWritten >= mem.length) {
        return true;
      } else {
        return false; 
      }
    }
    
    public int nextAdd() {
      // Addresses step by 2 per word, e.g. address 0x0100 after 3 words gives 0x0106.
      return address + (2 * wordsWritten);
    }
    
    public int nextData() {
      return mem[wordsWritten];
    }
    
    public void inc() {
      wordsWritten++;
    }
        
  }

  public void writeThisCode(int[] mem, int address) {
    // Blocks are written in the order queued, after any earlier ones not yet finished; resetting
    // state restarts the word in progress from its address step.
    blocksToWrite.add(new memBlock(address, mem));
    state = PUTADDRESS;
    // set last (volatile): the simulator's thread that sees the flag also sees the block
    writingCode = true;
  }
  
  public void writingCode(boolean status) {
    writingCode = status;
  }

  public boolean isWritingCode() {
    return writingCode;
  }
  
  public int getAddressBits() {
    return nAddressBits;
  }
  
  public int getDataBits() {
    return nDataBits;
  }
  
  public PepeMicroCode getMicrocode() {
    return mpCtl.mcode;
  }
  
  public PepeMappingMem getMappingRom() {
    return mpCtl.mmem;
  }
  
  public int getAuxReg(int rgIndex) {
    return mpRB.auxRegs[rgIndex];
  }
  
  public int getLabelMem(int rgIndex) {
    return mpCtl.getLabelMem(rgIndex);
  }
  
  public void setAuxReg(int index, int data) {
   mpRB.auxRegs[index] = data;
   // Changing auxiliary registers 1 to 4 resets both caches and the memory interface; register 0,
   // holding the interrupt levels and clock mode, does not.
   if (index > 0 && index < 5)
     resetMemory();
  } 
  
  public int setLabelMem(int index, int data) {
   return mpCtl.setLabelMem(index, data);
  }
   
  protected void loadPrivateProperties(StreamTokenizer in) throws Exception {
   // Each of the six keys is optional but must come in the order tried here; when a key does not
   // match, pushBack returns the token so the next attempt sees it. All six names start null, so
   // an absent key leaves its file unset.
   mpCtl.microcodeFilename_np = null;
   mpCtl.microcodeFilename_p = null;
   mpCtl.mappingRomFilename_np = null;
   mpCtl.mappingRomFilename_p = null;
   mpCtl.labelmemFilename_np = null;
   mpCtl.labelmemFilename_p = null;
   try {
     mpCtl.microcodeFilename_np = getName(in, "MICROCODE");
   } catch(SParserException e) {
     in.pushBack();
   }
   try {
     mpCtl.mappingRomFilename_np = getName(in, "MAPROM");
   } catch(SParserException e) {
     in.pushBack();
   } 
   try {
     mpCtl.labelmemFilename_np = getName(in, "LABELMEM");
   } catch(SParserException e) {
     in.pushBack();
   }
   try {
     mpCtl.microcodeFilename_p = getName(in, "MICROCODE_PIPELINE");
   } catch(SParserException e) {
     in.pushBack();
   } 
   try {
     mpCtl.mappingRomFilename_p = getName(in, "MAPROM_PIPELINE");
   } catch(SParserException e) {
     in.pushBack();
   }
   try {
     mpCtl.labelmemFilename_p = getName(in, "LABELMEM_PIPELINE");
   } catch(SParserException e) {
     in.pushBack();
   }
  }

  protected void savePrivateProperties(PrintWriter w) {
    // Writes only the names that are set, under the keys loadPrivateProperties reads and in the
    // same order, so a saved file loads back.
    if (mpCtl.microcodeFilename_np != null) 
      w.println(" MICROCODE= \"" + normalizeFilename(mpCtl.microcodeFilename_np) + "\"");   
    if (mpCtl.mappingRomFilename_np != null) 
      w.println(" MAPROM= \"" + normalizeFilename(mpCtl.mappingRomFilename_np) + "\"");   
    if (mpCtl.labelmemFilename_np != null) 
      w.println(" LABELMEM= \"" + normalizeFilename(mpCtl.labelmemFilename_np) + "\"");   
    if (mpCtl.microcodeFilename_p != null) 
       w.println(" MICROCODE_PIPELINE= \"" + normalizeFilename(mpCtl.microcodeFilename_p) + "\"");   
     if (mpCtl.mappingRomFilename_p != null) 
       w.println(" MAPROM_PIPELINE= \"" + normalizeFilename(mpCtl.mappingRomFilename_p) + "\"");   
     if (mpCtl.labelmemFilename_p != null) 
       w.println(" LABELMEM_PIPELINE= \"" + normalizeFilename(mpCtl.labelmemFilename_p) + "\"");   
  }
    
  public void setMicroFileName(String fileName) {
   mpCtl.setMicroFileName(fileName);
  }
  
  public void setMappingFileName(String fileName) {
   mpCtl.setMappingFileName(fileName);
  }
  
  public void setLabelFileName(String fileName) {
   mpCtl.setLabelFileName(fileName);
  }
  
  public void loadMicro() throws Exception {
   mpCtl.loadMicro();
  }
  
  public void loadMap() throws Exception {
    mpCtl.loadMap();
  }
   
  public void loadLabel() throws Exception {
    mpCtl.loadLabel();
  }
   
  public void load()throws Exception {
    // Microcode, mapping ROM and label memory load in that order; an exception in one stops the
    // ones after it.
    loadMicro();
    loadMap();
    loadLabel();
  }
   
  public void saveMicro() throws Exception {
    mpCtl.saveMicro();
  }
   
  public void saveMap() throws Exception {
    mpCtl.saveMap();
  }
      
  public void saveLabel() throws Exception {
    mpCtl.saveLabel();
  }
         
  public void save() throws Exception {
    // Saves in the same order as load, and an exception in one stops the ones after it.
    saveMicro();
    saveMap();
    saveLabel();
  }

  
  ////////////////////////////// the clock mechanism /////////////////////////////////
  
  
  class ClockEvent extends RunningEvent {
   
    /**
     * Simulator time of the last firing, -1 until the first; isOn compares it with the current
     * time.
     */
    long time = -1;  
    
    /**
     * True from startClock until the event fires; setClockState, setStartClock and the first-time
     * branch of update test it before scheduling.
     */
    boolean armed;
    
    protected void perform() {
      // Flips clockValue between 0 and 1, records the firing time and clears armed; it does not
      // reschedule itself, restartClock does.
      setModified();
      armed = false;
      time = fSimulator.getTime();
      clockValue = ~clockValue & 0x01;
    }
    
    public void setArmed() {
       armed = true;
    }
    
    public boolean isArmed() {
       return armed;
    }
    
    public boolean isOn() {
      // True only during the simulator time step in which the event fired.
      if (time == fSimulator.getTime())
        return true;
      return false;   
    }
    
    public boolean firstTime() {
      // time stays -1 until the event is performed for the first time
      if (time == -1)
        return true;
      return false;  
    }

  }
  
  protected void startClock() {
     // Schedules the next toggle one phase ahead; e.g. with internalPeriod 10 the clock changes
     // level every 10 time units and a full cycle takes 20.
     clockEvent.setArmed();
     onTime(clockEvent, internalPeriod);
  }
  
  public boolean hasClockChanged() {
  
    try {
    // Bit 8 (0x0100) of auxiliary register 0 selects the external CLOCK pin: a change on the pin
    // is the edge and its value becomes clockValue. Otherwise the edge is the internal event
    // firing at the current time. An SException is printed and reported as no change.
    if ((mpRB.auxRegs[0] & 0x0100) == 0x0100) {
      if (clock1.isChanged()) {
        clockValue = clock1.getSignalValue();
        return true;
      }
      else
        return false;
    } 
    else {
      if (!clockEvent.isOn()) {
         return false;
      } 
      return true;
    }
    
     } catch (SException ex) 
     { System.out.println("pepe : " + ex.toString()); }
    return false;
  }
  
  public void restartClock() {
    // if external clock mode is active, clockEvent is not running
    // for which reason it is false inside de condition and therefore
    // the previous condition is needed
    if (((mpRB.auxRegs[0] & 0x0100) != 0x0100) && clockEvent.isOn() && (clockActive || clockValue == 1 || writingCode)) {
      startClock();
    }
  } 
  
  /** Defines the state of the Processor clock. "on" means running
   * and "off" means halted
   * @param on
   */
  public void setClockState(boolean on) {
    // Ignored in external-clock mode. Turning on schedules the clock only if it is stopped, not
    // armed and the module is not marked modified; turning off just clears clockActive and
    // restartClock lets the current cycle run down.
    if ((mpRB.auxRegs[0] & 0x0100) == 0x0100)
      return;
    if (on && !clockActive && clockEvent != null && !clockEvent.isArmed() && !fModified)
        startClock();
    clockActive = on;
  }
    
  /** forces clock to start in case of it was stopped */
  public void setStartClock() {
    // Like setClockState(true) but leaves clockActive false: from a stopped low clock the event
    // toggles to 1, restartClock schedules one more toggle to 0 and then stops, giving exactly one
    // high and one low phase.
    if ((mpRB.auxRegs[0] & 0x0100) == 0x0100)
      return;
    if (!clockActive && clockEvent != null && !clockEvent.isArmed() && !fModified)
       startClock();
  }

  public void update() {  
  try {
   
    // Acts on RESET changing to 0: the clock is not stepped in that call, and RD and WR are driven
    // inactive after Tw.
    if (nReset.isChanged() && nReset.getSignalValue()==0) {
      resetCpu();
      nRd.forceDelayedSignalValue(1, delay_Tw);
      nWr.forceDelayedSignalValue(1, delay_Tw);
      return;
    }
       
    // A fresh ClockEvent has time -1, so the first update only starts the internal clock, once,
    // with WR and then RD inactive (RD last, so that a memory does not take it for a write).
    if (clockEvent.firstTime()) {
      if (!clockEvent.isArmed()) {
        startClock();
        nWr.setDelayedSignalValue(1, delay_Tw);
        nRd.setDelayedSignalValue(1, delay_Tw + 1);
      }
      return;
    }
    
    // While RESET stays low nothing is processed. Each edge first reschedules the internal clock;
    // then a high level runs a processor step or one step of code writing, and a low level samples
    // breakpoints unless code is being written.
    if (nReset.getSignalValue()!=0 && hasClockChanged()) {
      restartClock();             
       if (clockValue == 1) {
         if (writingCode)
           writeCode();
         else
           processStateFase1();
       }
       else {
         if (!writingCode)
           processStateFase2();
       }
     } 
    }
    catch (SException ex) 
     {
      System.out.println("MicroPepe : " + ex.toString());
     }
  }
  
  protected void processStateFase1() { 
     // All write calls run first, in pipeline order from the memory interface and code cache
     // through fetch, the register stages and the ALU to write-back, exceptions and data cache;
     // update is then called on the same components in the same order. A new component has to be
     // added to both passes.
     mpMI.write();
     
     mpCC.write();
  
     mpBusca.write();  
  
     rmi_ri.write(); 
  
     rmi_add.write();
  
     rmi_valid.write(); 
  
     mpRB.write();  
     
     mpCtl.write(); 
  
     rop_barr_a.write(); 
  
     rop_barr_b.write(); 
  
     rop_c_re.write();

     rop_ind_c.write(); 
  
     rop_add.write(); 
      
     rop_control.write();
            
     rop_mpc.write();
  
     rop_valid.write(); 
         
     mpAlu.write(); 
       
     rsa_saida_alu.write(); 
  
     rsa_ind_c.write(); 
  
     rsa_add.write(); 
      
     rsa_control.write();
     
     rsa_mpc.write();
          
     rsa_flags.write();
     
     rsa_valid.write();
     
     mpWR.write(); 
     
     mpExp.write();
     
     mpDC.write();
     
     // update state
     mpMI.update();
     
     mpCC.update();
  
     mpBusca.update();  
  
     rmi_ri.update(); 
  
     rmi_add.update();
  
     rmi_valid.update(); 
  
     mpRB.update();  
     
     mpCtl.update(); 
  
     rop_barr_a.update(); 
  
     rop_barr_b.update(); 
  
     rop_c_re.update();

     rop_ind_c.update(); 
  
     rop_add.update(); 
      
     rop_control.update();
  
     rop_mpc.update();
         
     rop_valid.update(); 
         
     mpAlu.update(); 
     
     rsa_saida_alu.update(); 
  
     rsa_ind_c.update(); 
  
     rsa_add.update(); 
      
     rsa_control.update();
     
     rsa_mpc.update();
     
     rsa_flags.update();
     
     rsa_valid.update();
     
     mpWR.update(); 
     
     mpExp.update();
     
     mpDC.update();                    
  }
  
  
   protected void processStateFase2() { 
    // Breakpoints are sampled on the second clock phase. With the pipeline, a valid entry in
    // rsa_valid marks the spot. Without it, the microcode field MAP and I_OK_M must both be 1.
    if ( mpRB.pipeline()) {
     breakPointPlace = rsa_valid.get() == 1;
    } else
     breakPointPlace = mpCtl.get(PepeMicroCode.MAP)==1 && mpBusca.getI_OK_M().get()==1;
        // update state
    mpMI.update_second_clk_fase();
   
  }

  
  
  protected void writeCode() throws SException {
    // Runs one step per high clock phase. A word takes at least three steps: address, data with WR
    // low, then WR release, which repeats while WAIT is 1. Finishing a block costs one extra step
    // to advance blockIdx, and the step after the last block clears writingCode so the processor
    // resumes.
    if (blockIdx >= blocksToWrite.size()) {
      writingCode = false;
      state = PUTADDRESS;
    } else {
      if (((memBlock) blocksToWrite.elementAt(blockIdx)).written()) {
        blockIdx++;
        return;
      }
      switch(state) {
        case PUTADDRESS:
          putWriteAddressOnBus(((memBlock) blocksToWrite.elementAt(blockIdx)).nextAdd());
          state = PUTDATA;
          break;
        case PUTDATA:
          putDataOnBus(((memBlock) blocksToWrite.elementAt(blockIdx)).nextData());
          state = REMOVEDATA;
          break;
        case REMOVEDATA:
          // WAIT at 1 holds the write cycle: WR stays low and this step repeats on the next high
          // phase.
          if (wait.getSignalValue() == 1)
            break;
          nWr.forceDelayedSignalValue(1, delay_Tw);
          ((memBlock) blocksToWrite.elementAt(blockIdx)).inc();
          state = PUTADDRESS;
          break;  
        default:
          state = PUTADDRESS;
          break;
      }
    }
  }
 
  protected void putWriteAddressOnBus(int address) throws SException {
    // a read of the processor still under way when the writing began ends here
    nRd.setDelayedSignalValue(1, delay_Tr);
    // BA is driven to 0 after Ta, the same delay as the address.
    ba.setDelayedSignalValue(0, delay_Ta);
    addressBus.forceDelayedSignalValue(address, delay_Ta);
  }
  
  protected void putDataOnBus(int data) throws SException {
    // WR goes low and the word is split into bytes, e.g. 0x12AB puts 0xAB on DATA_I and 0x12 on
    // DATA_P, all after Tw.
    nWr.forceDelayedSignalValue(0, delay_Tw);
    dataBus[1].forceDelayedSignalValue(data & 0x00ff, delay_Tw);
    dataBus[0].forceDelayedSignalValue((data >> 8) & 0x00ff, delay_Tw);
  }
}
