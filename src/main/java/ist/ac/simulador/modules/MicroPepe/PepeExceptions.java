package ist.ac.simulador.modules.MicroPepe;

import static ist.ac.simulador.modules.MicroPepe.PepeMicroCode.*;

/**
 * The exception unit: 19 requests, 0-3 the INT0-3 pins (taken while RE.IE and RE.IEn are set), 4
 * overflow, 5 division by 0, 6 invalid instruction, 9 odd data word address, 10 odd PC, others
 * free; a microinstruction raises n with EXC=n. The exceptions go before the interrupts, lowest
 * number first. UE_EXC asks the control to go to the exception microcode, whose ACK takes the
 * exception: its request is cleared and its number kept for the vector (UE_EXC_NUM).
 */
public class PepeExceptions {

  private static class Latch implements ILatch {
    volatile boolean on;

    public void set() {
      on = true;
    }
  }

  private final Latch[] latches = new Latch[19];
  private IValue intOk;
  private IValues ctl;
  private PepeRegisterBank rb;
  private int num, take = -1, raise;

  public PepeExceptions() {
    for (int i = 0; i < latches.length; i++) {
      latches[i] = new Latch();
    }
  }

  public ILatch get(int n) {
    return latches[n];
  }

  public void setValues(IValue rsa_flags, IValue INT_OK, IValues rsa_control, PepeRegisterBank rb,
      ist.ac.simulador.nucleo.SInPort int0, ist.ac.simulador.nucleo.SInPort int1,
      ist.ac.simulador.nucleo.SInPort int2, ist.ac.simulador.nucleo.SInPort int3) {
    intOk = INT_OK;
    ctl = rsa_control;
    this.rb = rb;
  }

  private int pending() {
    int re = rb.reg[13];
    // n runs over 4..18 and then 0..3, so exceptions go before the INT pins, lowest number first.
    // INTn also needs RE bit 15 and RE bit 8+n.
    for (int k = 4; k < 23; k++) {
      int n = k % 19;
      if (latches[n].on && (n > 3 || (re & 0x8000) != 0 && (re >> 8 + n & 1) != 0)) return n;
    }
    return -1;
  }

  public IValue getUE_EXC() {
    return () -> pending() < 0 ? 0 : 1;
  }

  public IValue getUE_EXC_B() {
    return getUE_EXC();
  }

  public IValue getUE_EXC_NUM() {
    return () -> num;
  }

  public void write() {
    // An exception is taken only on a clock whose microinstruction has ACK = 1.
    take = intOk.get() == 1 ? pending() : -1;
    raise = ctl.get(EXC);
  }

  public void update() {
    if (take >= 0) {
      latches[take].on = false;
      num = take;
    }
    // This runs after the take, so a request raised on the same clock as a take of the same number
    // stays pending. EXC = 0 raises nothing.
    if (raise > 0) latches[raise].on = true;
  }

  /** Clears the requests, keeping the latches that others hold. */
  public void reset() {
    for (Latch l : latches) {
      l.on = false;
    }
    num = 0;
    take = -1;
    raise = 0;
  }
}
