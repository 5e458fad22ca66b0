package ist.ac.simulador.modules.MicroPepe;

import static ist.ac.simulador.modules.MicroPepe.PepeMicroCode.*;

/**
 * The write stage: bus C carries the ALU result or the data read (WRC); REM, the address of the
 * memory accesses, is loaded from the ALU (LREM); INT_OK when the microinstruction takes the
 * pending exception (ACK).
 */
public class PepeWriteResult {

  private IValue alu, data;
  private IValues ctl;
  private int rem, next;

  public void setValues(IValue rsa_saida_alu, IValue D_SAIDA, IValue rsa_add, IValue rop_add, IValues rsa_control,
      PepeRegisterBank rb) {
    alu = rsa_saida_alu;
    data = D_SAIDA;
    ctl = rsa_control;
  }

  public IValue getBARR_C() {
    // WRC = 1 takes the data read from the cache (D_SAIDA), otherwise the ALU result.
    return () -> ctl.get(WRC) == 1 ? data.get() : alu.get();
  }

  public IValue getREM() {
    return () -> rem;
  }

  public IValue getINT_OK() {
    // The exception unit takes a pending exception only when this is 1.
    return () -> ctl.get(ACK);
  }

  public void write() {
    // REM keeps its value until LREM loads it, masked to 16 bits.
    next = ctl.get(LREM) == 1 ? alu.get() & 0xFFFF : rem;
  }

  public void update() {
    rem = next;
  }

  public void reset() {
    rem = next = 0;
  }
}
