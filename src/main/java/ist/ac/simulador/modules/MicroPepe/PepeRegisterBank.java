package ist.ac.simulador.modules.MicroPepe;

import static ist.ac.simulador.modules.MicroPepe.PepeMicroCode.*;

import ist.ac.simulador.modules.ModuleMicroPepe;

/**
 * The registers: R0-R15 in reg[0-15] (R12 = SSP, R13 = RE), USP in reg[16], used as R12 in user
 * mode (RE bit 14). The operand stage reads buses A and B and the destination index from the
 * instruction register and the microinstruction; the write stage writes bus C and the flags, and
 * a write to PC (index 17) is a jump (SALTO). With the pipeline on, a read sees the value the
 * write stage is writing.
 * <p>
 * auxRegs: [0] bits 0,2,4,6 INT0-3 active low, bit 8 external clock, bit 9 pipeline on;
 * [1] log2 of the code cache lines; [2] log2 of the data cache lines (0 = no data cache).
 */
public class PepeRegisterBank {

  private static final int PC = 17;

  /**
   * reg has 17 entries (R0-R15 and USP). PC, index 17, is not stored here.
   */
  public int[] reg = new int[17];
  public int[] auxRegs = new int[5];
  private final ModuleMicroPepe m;
  private IValue ri, flags, barrC, indC, add, excNum;
  private IValues bo, wr;
  private int wIdx = -1, wVal, wFlags = -1;

  public PepeRegisterBank(ModuleMicroPepe m) {
    this.m = m;
  }

  public boolean pipeline() {
    return (auxRegs[0] & 0x200) != 0;
  }

  public void setValues(IValue rmi_ri, IValue rsa_flags, IValue BARR_C, IValue rsa_ind_c, IValue rmi_add,
      IValue UE_EXC_NUM, IValues ctlBO, IValues ctlWR) {
    ri = rmi_ri;
    flags = rsa_flags;
    barrC = BARR_C;
    indC = rsa_ind_c;
    add = rmi_add;
    excNum = UE_EXC_NUM;
    bo = ctlBO;
    wr = ctlWR;
  }

  private boolean commits() {
    // The write stage commits only while the data cache does not wait.
    return m.mpDC.getD_ESPERA().get() == 0;
  }

  private int read(int i) {
    // This is forwarding: a register the write stage writes on this clock reads as bus C.
    if (pipeline() && wr.get(SELC) != 0 && indC.get() == i) return barrC.get() & 0xFFFF;
    // Flags written on this clock are forwarded into bits 3-0 of RE.
    if (pipeline() && i == 13 && wr.get(FLG) == 1) return reg[13] & ~15 | flags.get() & 15;
    return reg[i];
  }

  /** Register of a selector RA RB RF SP SSP USP RE PC; R12 is USP in user mode. */
  private int index(int s) {
    int i = ri.get();
    // Selectors 3-7 are SP=12, SSP=12, USP=16, RE=13 and PC=17. NPC (8) is handled by the callers.
    int r = s == 0 ? i >> 4 & 15 : s == 1 ? i & 15 : s == 2 ? i >> 8 & 15 : new int[] {12, 12, 16, 13, PC}[s - 3];
    // In user mode R12 names USP. The SSP selector (4) still reaches reg[12].
    return r == 12 && s != 4 && (read(13) & 0x4000) != 0 ? 16 : r;
  }

  private int pc() {
    // Masked, so with the pipeline on an add of 0 gives 0xFFFE.
    return add.get() - (pipeline() ? 2 : 0) & 0xFFFF;
  }

  public IValue getBARR_A() {
    return () -> {
      int s = bo.get(SELA);
      return s == 7 ? pc() : s == 8 ? pc() + 2 & 0xFFFF : read(index(s));
    };
  }

  public IValue getBARR_B() {
    return () -> {
      int i = ri.get();
      switch (bo.get(SELB)) {
        case 0: return read(index(1));
        case 1: return read(index(0));
        case 2: return bo.get(K);
        // This sign-extends 4 bits: 0xF gives 0xFFFF and 0x7 gives 7.
        case 3: return ((i & 15) ^ 8) - 8 & 0xFFFF;
        case 4: return i & 15;
        // The byte cast sign-extends bits 7-0: 0x80 gives 0xFF80.
        case 5: return (byte) i & 0xFFFF;
        case 6: return i & 0xFF;
        // Bits 7-0 = 0xFF give 2 x -1 = 0xFFFE.
        case 7: return 2 * (byte) i & 0xFFFF;
        // A 12-bit signed offset times 2: 0x800 gives -4096 = 0xF000.
        case 8: return 2 * (((i & 0xFFF) ^ 0x800) - 0x800) & 0xFFFF;
        // Exception 9 gives 18.
        default: return 2 * excNum.get();
      }
    };
  }

  public IValue getSAIDA_RE() {
    return () -> read(13);
  }

  public IValue getIND_C_BO() {
    // SELC 0 has no destination. The 0 returned is not R0, since write() tests SELC first.
    return () -> bo.get(SELC) == 0 ? 0 : index(bo.get(SELC) - 1);
  }

  public IValue getSALTO() {
    // A jump counts only when the write to PC commits.
    return () -> wr.get(SELC) == 8 && commits() ? 1 : 0;
  }

  public void write() {
    boolean go = commits();
    wIdx = go && wr.get(SELC) != 0 ? indC.get() : -1;
    wVal = barrC.get() & 0xFFFF;
    wFlags = go && wr.get(FLG) == 1 ? flags.get() : -1;
  }

  public void update() {
    // Only bits 3-0 of RE (Z N C V) change.
    if (wFlags >= 0) reg[13] = reg[13] & ~15 | wFlags & 15;
    // A write to PC (17) is not stored. It acts only through SALTO.
    if (wIdx >= 0 && wIdx < PC) reg[wIdx] = wVal;
  }

  /** The registers start at 0; the auxiliary registers (the configuration) are kept. */
  public void reset() {
    java.util.Arrays.fill(reg, 0);
    wIdx = wFlags = -1;
  }
}
