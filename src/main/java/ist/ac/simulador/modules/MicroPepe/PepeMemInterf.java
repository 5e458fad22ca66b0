package ist.ac.simulador.modules.MicroPepe;

import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SInOutPort;
import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.STristateOutPort;
import ist.ac.simulador.nucleo.Simulator;

/**
 * The bus interface. On a rising clock edge it starts the access the data cache asks for, else the
 * code cache's: address and BA (after Ta), then RD or WR low (Tr or Tw later), the word's high
 * byte on DATA_P and the low byte on DATA_I (a byte on both). On the next rising edge, unless WAIT
 * was 1 on the falling edge between, it reads the data lanes and ends the access (RD/WR back to
 * 1). Between accesses BRQ at 1 lets go of the bus, which BGT grants.
 */
public class PepeMemInterf {

  public int delay_Ta, delay_Tr, delay_Tw, delay_Twd, delay_Tgr, delay_Td;

  private static final int IDLE = 0, CODE = 1, DATA = 2, GRANTED = 3, RELEASE = 4;
  private IValue iAddr, iAcc, dAcc, dBa, dLe, dAddr, dOut;
  private STristateOutPort addr, ba, rd, wr;
  private SInOutPort high, low;
  private SInPort wait, brq;
  private SOutPort bgt;
  private int state, start, address, byteAccess, out, data, served;
  private boolean writing, iReady, dReady, done, ended, endedWrite;

  public void setValues(Simulator sim, IValue I_MEM_LE, IValue I_MEM_BARR_END, IValue I_ACESSO, IValue D_ACESSO,
      IValue D_MEM_BA, IValue D_MEM_LE, IValue D_MEM_ESCR, IValue D_MEM_BARR_END, IValue D_MEM_SAIDA,
      STristateOutPort address, SInOutPort DATA_P, SInOutPort DATA_I, STristateOutPort BA, STristateOutPort RD,
      STristateOutPort WR, SInPort WAIT, SOutPort BGT, SInPort BRQ) {
    iAddr = I_MEM_BARR_END;
    iAcc = I_ACESSO;
    dAcc = D_ACESSO;
    dBa = D_MEM_BA;
    dLe = D_MEM_LE;
    dAddr = D_MEM_BARR_END;
    dOut = D_MEM_SAIDA;
    addr = address;
    high = DATA_P;
    low = DATA_I;
    ba = BA;
    rd = RD;
    wr = WR;
    wait = WAIT;
    bgt = BGT;
    brq = BRQ;
  }

  public IValue getMEM_ENTR() {
    return () -> data;
  }

  public IValue getD_MEM_ESPERA() {
    // dReady and iReady are true only from write() to update() on the edge that ends the access,
    // so readers must look at that edge.
    return () -> dReady ? 0 : 1;
  }

  /** The code is there only for the address the code cache still asks for. */
  public IValue getI_MEM_ESPERA() {
    // Code fetched for an address the code cache no longer asks for is never handed over.
    return () -> iReady && served == iAddr.get() ? 0 : 1;
  }

  private static int value(SInOutPort p) throws SException {
    return p.getSignalValue() & 0xFF;
  }

  /**
   * Rising edge: ends the access WAIT did not hold on the falling edge (its data is there for the
   * other blocks at this edge), then picks what starts: nothing while BRQ is 1, and not an access
   * just done.
   */
  public void write() {
    start = IDLE;
    ended = false;
    try {
      if ((state == CODE || state == DATA) && done) {
        // On a write the lanes carry this unit's own data, so MEM_ENTR keeps the last word read.
        if (!writing) data = value(high) << 8 | value(low);
        iReady = state == CODE;
        dReady = state == DATA;
        served = address;
        ended = true;
        endedWrite = writing;
        state = IDLE;
      }
      // With BRQ at 1 no new access starts, though a running one still ends above. The grant waits
      // one edge after an access ends, so RD/WR go back to 1 before the bus floats.
      if (brq.getSignalValue() == 1) {
        if (state == IDLE && !ended) start = GRANTED;
      } else if (state == IDLE && dAcc.get() == 1 && !dReady) {
        start = DATA;
        writing = dLe.get() == 0;
        address = dAddr.get();
        byteAccess = dBa.get();
        out = dOut.get();
      } else if (state == IDLE && iAcc.get() == 1 && !iReady) {
        start = CODE;
        writing = false;
        address = iAddr.get();
        byteAccess = 0;
      } else if (state == GRANTED) {
        start = RELEASE;
      }
    } catch (SException e) {
    }
  }

  public void update() {
    // Ready lasts a single edge.
    iReady = dReady = false;
    try {
      // after a write the address changes only once WR is back to 1
      int ta = ended && endedWrite ? Math.max(delay_Ta, delay_Tw + 1) : delay_Ta;
      if (ended && endedWrite) wr.setDelayedSignalValue(1, delay_Tw);
      if (ended && !endedWrite) rd.setDelayedSignalValue(1, delay_Tr);
      if (start == GRANTED) {
        state = GRANTED;
        addr.setModeTristate(0);
        ba.setModeTristate(0);
        rd.setModeTristate(0);
        wr.setModeTristate(0);
        bgt.setDelayedSignalValue(1, delay_Tgr);
      } else if (start == CODE || start == DATA) {
        state = start;
        done = false;
        addr.setDelayedSignalValue(address, ta);
        ba.setDelayedSignalValue(byteAccess, ta);
        if (writing) {
          wr.setDelayedSignalValue(0, ta + delay_Tw);
          // A byte write puts out's low byte on both lanes, and the memory takes the lane its
          // address selects. A word puts bits 15-8 on DATA_P.
          high.forceDelayedSignalValue(byteAccess == 1 ? out : out >> 8, ta + delay_Twd);
          low.forceDelayedSignalValue(out, ta + delay_Twd);
        } else {
          rd.setDelayedSignalValue(0, ta + delay_Tr);
        }
      } else if (state == IDLE || start == RELEASE) {
        state = IDLE;
        addr.setModeActive();
        ba.setModeActive();
        rd.setModeActive();
        wr.setModeActive();
        wr.setDelayedSignalValue(1, delay_Tw); // WR before RD: a memory seeing RD=1 takes a WR edge for a write
        rd.setDelayedSignalValue(1, delay_Tw + 1);
        bgt.setDelayedSignalValue(0, delay_Tgr);
      }
    } catch (SException e) {
    }
  }

  /** Falling edge: the access ends on the next rising edge unless WAIT is 1. */
  public void update_second_clk_fase() {
    try {
      // WAIT is sampled on the falling edge only. A WAIT pulse between edges is missed.
      done = (state == CODE || state == DATA) && wait.getSignalValue() != 1;
    } catch (SException e) {
    }
  }

  public void reset() {
    state = IDLE;
    // The ports are not touched, so a bus granted before the reset stays floating until the next
    // idle edge.
    iReady = dReady = done = ended = false;
  }
}
