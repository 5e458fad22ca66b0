package ist.ac.simulador.modules.MicroPepe;

/**
 * Instruction fetch: the PC names the next instruction, which the code cache gives as RI once it
 * has it (I_OK_M). A dispatch (MAP) moves the PC on; a jump sets it from bus C. PC_RI is the
 * address that goes with RI: the PC itself, or PC+2 with the pipeline on.
 */
public class PepeBusca {

  private IValue iSaida, iOk, barrC, salto, map;
  private PepeRegisterBank rb;
  private int pc, next;

  public void setValues(IValue I_SAIDA, IValue I_OK, IValue BARR_C, IValue SALTO, IValue UE_EXC_B,
      IValue UE_EXC_NUM, IValue D_ESPERA, IValue MAP, IValues ctl, IValues ctl2, PepeRegisterBank rb) {
    iSaida = I_SAIDA;
    iOk = I_OK;
    barrC = BARR_C;
    salto = SALTO;
    map = MAP;
    this.rb = rb;
  }

  public IValue getPC() {
    return () -> pc;
  }

  public IValue getPC_RI() {
    // Wraps at 16 bits: 0xFFFE + 2 gives 0.
    return () -> pc + (rb.pipeline() ? 2 : 0) & 0xFFFF;
  }

  public IValue getRI() {
    return () -> iSaida.get();
  }

  public IValue getI_OK_M() {
    return () -> iOk.get();
  }

  public void setPC(int address) {
    // next is set too, so the following update does not bring back the old address.
    pc = next = address;
  }

  public void write() {
    // A jump comes before a dispatch; with neither, the PC holds.
    next = (salto.get() == 1 ? barrC.get() : map.get() == 1 ? pc + 2 : pc) & 0xFFFF;
  }

  public void update() {
    pc = next;
  }

  public void reset() {
    pc = next = 0;
  }
}
