package ist.ac.simulador.modules.MicroPepe;

import static ist.ac.simulador.modules.MicroPepe.PepeMicroCode.*;

/**
 * The ALU: operands A and B, the carry and O from RE; gives the result and RE with the new
 * flags (Z N C V, when FLG is 1). Raises exception 4 on an overflow while RE.O is set and 5 on a
 * division by 0 (whose result is A).
 */
public class PepeAlu {

  private IValue a, b, re;
  private ILatch overflow, divide;
  private IValues ctl;
  private PepeRegisterBank rb;
  private int raise;

  public void setValues(IValue opA, IValue opB, IValue reIn, ILatch exc4, ILatch exc5, IValues ctl,
      PepeRegisterBank rb) {
    a = opA;
    b = opB;
    re = reIn;
    overflow = exc4;
    divide = exc5;
    this.ctl = ctl;
    this.rb = rb;
  }

  /** {result, new RE, exception or 0} */
  private int[] run() {
    // Operands are cut to 16 bits; c is RE bit 2 (carry); n, the low 4 bits of B, is a shift count
    // from 0 to 15.
    int x = a.get() & 0xFFFF, y = b.get() & 0xFFFF, e = re.get(), c = e >> 2 & 1, n = y & 15, op = ctl.get(ALU);
    int r, carry = c, v = 0, mask = 3, exc = 0;
    switch (op) {
      case 0: case 1:
        r = x + y + (op == 1 ? c : 0);
        carry = r >> 16 & 1;
        // Overflow when both operands share a sign that the result lacks: 0x7FFF + 1 = 0x8000 sets
        // V with carry 0.
        v = ((x ^ r) & (y ^ r)) >> 15 & 1;
        mask = 15;
        break;
      case 2: case 3: case 4:
        r = x - y - (op == 3 ? c : 0);
        carry = r >> 16 & 1;
        // A borrow sets the carry: 0 - 1 gives bit 16 set, so C is 1.
        v = ((x ^ y) & (x ^ r)) >> 15 & 1;
        mask = 15;
        break;
      case 5:
        r = (short) x * (short) y;
        v = r == (short) r ? 0 : 1;
        // Mask 11 (0b1011) updates Z, N and V and keeps C.
        mask = 11;
        break;
      case 6: case 7:
        exc = y == 0 ? 5 : 0;
        // A zero divisor gives A as the result and raises exception 5.
        r = y == 0 ? x : op == 6 ? (short) x / (short) y : (short) x % (short) y;
        break;
      case 8: case 11: r = x & y; break;
      case 9: r = x | y; break;
      case 10: r = x ^ y; break;
      case 12:
        r = x << n;
        // A shift by 0 keeps the carry; otherwise C is the last bit shifted out: 0x8001 << 1 sets
        // C.
        carry = n == 0 ? c : r >> 16 & 1;
        mask = 7;
        break;
      case 13: case 14:
        r = (op == 13 ? x : (short) x) >> n;
        carry = n == 0 ? c : (op == 13 ? x : (short) x) >> n - 1 & 1;
        mask = 7;
        break;
      case 15: r = x; break;
      case 16: r = y; break;
      // The low byte of A goes under B shifted up 8: A = 0x12, B = 0x34 gives 0x3412.
      default: r = x & 0xFF | y << 8;
    }
    r &= 0xFFFF;
    // RE flag bits: 0 Z, 1 N, 2 C, 3 V. Mask 3, the default, updates only Z and N.
    int f = (r == 0 ? 1 : 0) | (r >> 15) << 1 | carry << 2 | v << 3;
    boolean flg = ctl.get(FLG) == 1;
    // Exception 4 needs FLG on, V set and RE bit 4 (O) set.
    if (flg && v == 1 && (e & 0x10) != 0) exc = 4;
    return new int[] {r, flg ? e & ~mask | f & mask : e, exc};
  }

  public IValue getSAIDA_ALU() {
    return () -> run()[0];
  }

  public IValue getENTR_RE() {
    return () -> run()[1];
  }

  /** An operation about to be flushed by a jump raises nothing. */
  public void write() {
    // Decided in write, raised in update, so the latches change only after every block has
    // computed.
    raise = rb.getSALTO().get() == 0 ? run()[2] : 0;
  }

  public void update() {
    if (raise == 4) overflow.set();
    if (raise == 5) divide.set();
  }

  public void reset() {
    raise = 0;
  }
}
