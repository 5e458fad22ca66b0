package ist.ac.simulador.nucleo;

import java.util.LinkedList;

/**
 * A module's pin, linked to at most one connection.
 * <p>
 * Bits startBit..bits-1 of the port are linked to the connection from bit startConnectionBit on.
 * A repeat above 1 copies that slice repeat times along the connection; a repeat of 0 or less
 * spreads one connection slot along the port (-repeat slots, or as many as the connection gives
 * for 0).
 * <p>
 * A value to drive is scheduled with a delay and reaches the connection when it is due; a later
 * drive cancels those scheduled at or after its own time. What the connection broadcasts is the
 * value the port sees.
 */
public abstract class SPort extends SElement implements ILink {

  public enum Side { LEFT, RIGHT }

  public enum Format { SQUARE, CIRCLE }

  /**
   * One scheduled change: a value to drive, or a release when on is false.
   */
  private static class Drive {
    long time;
    int value;
    boolean on;
    boolean force;

    Drive(long time, int value, boolean on, boolean force) {
      this.time = time;
      this.value = value;
      this.on = on;
      this.force = force;
    }
  }

  private int fBits;
  private int fStartBit = 0;
  private int fStartConnectionBit = 0;
  private int fRepeat = 1;
  private int fFixed = -1;
  private Side fSide = Side.RIGHT;
  private Format fFormat = Format.SQUARE;
  private SConnection fConnection;
  private IPortRun fRun;
  private Object fGPort;
  protected boolean fActive = true;
  protected boolean fStrongAwareness = false;
  protected int fValue;
  /**
   * -1 until a change has been seen.
   */
  private long fLastTimeChanged = -1;
  // What the port drives now, and the drives still to come
  private int fDrive = Z;
  private boolean fDriving = false;
  private final LinkedList<Drive> fPending = new LinkedList<Drive>();

  public SPort(String id, int bits) {
    // Priority 2: ports update after modules and connections.
    super(2, id);
    fBits = bits;
    // A port sees Z until something drives its connection.
    fValue = floating();
  }

  public SPort(String id, int bits, IPortRun run) {
    this(id, bits);
    fRun = run;
  }

  /** Qualified by the module, so that ports of several modules fit in one connection. */
  public String getId() {
    // e.g. port A of module M gives "M:A".
    return getModule() != null ? getModule().getId() + ":" + super.getId() : super.getId();
  }

  public void update() {
  }

  public String toString() {
    return "P<" + getId() + ">";
  }

  public int getBits() {
    return fBits;
  }

  public void setBits(int bits) {
    fBits = bits;
  }

  public int getStartBit() {
    return fStartBit;
  }

  public void setStartBit(int bit) {
    fStartBit = bit;
  }

  public int getStartConnectionBit() {
    return fStartConnectionBit;
  }

  public void setStartConnectionBit(int bit) {
    fStartConnectionBit = bit;
  }

  public int getRepeat() {
    return fRepeat;
  }

  public void setRepeat(int repeat) {
    fRepeat = repeat;
  }

  public Side getSide() {
    return fSide;
  }

  public void setSide(Side side) {
    fSide = side;
  }

  public Format getFormat() {
    return fFormat;
  }

  public void setFormat(Format format) {
    fFormat = format;
  }

  public void setGPort(Object gport) {
    fGPort = gport;
  }

  /** -1 free, 0 tied to GND, 1 tied to VCC; only input ports read it. */
  public int getFixedValue() {
    return fFixed;
  }

  public void setFixedValue(int v) {
    // Any value other than -1 and 0 ties the port to VCC.
    fFixed = v == -1 ? -1 : (v == 0 ? 0 : 1);
    if (getModule() != null) {
      // The module is woken so it reads the new tie.
      getModule().setModified();
    }
  }

  public void setPortFree() {
    setFixedValue(-1);
  }

  public void setPort2Gnd() {
    setFixedValue(0);
  }

  public void setPort2Vcc() {
    setFixedValue(1);
  }

  /** An output port that is strongly aware also sees its connection, as inputs do. */
  public void setStrongAwarness(boolean aware) {
    fStrongAwareness = aware;
  }

  /**
   * An inactive port neither drives nor sees its connection; a new value or mode makes it active
   * again.
   */
  public void setActive(boolean active) {
    if (fActive == active) {
      return;
    }
    fActive = active;
    if (!active) {
      // Locked like drive and advance, which also use the pending list.
      synchronized (this) {
        fPending.clear();
        fDriving = false;
        fDrive = Z;
      }
      fValue = floating();
      // A zero-delay update lets the connection drop this port's drive.
      schedule(0);
    }
  }

  static int ones(int n) {
    // 1 << 32 is 1 in Java, not 0, so 32 bits or more are handled apart: ones(32) is -1 and
    // ones(4) is 15.
    return n >= 32 ? -1 : (n <= 0 ? 0 : (1 << n) - 1);
  }

  private static int shl(int v, int n) {
    // Java takes shift counts modulo 32, so shifts of 32 or more are handled apart here and in
    // shr.
    return n >= 32 ? 0 : v << n;
  }

  private static int shr(int v, int n) {
    return n >= 32 ? 0 : v >>> n;
  }

  /** Width of the linked slice of the port. */
  private int width() {
    return fBits - fStartBit;
  }

  /** Width of the connection slot when repeat is 0 or less. */
  private int slot() {
    int n = width();
    if (fRepeat < 0) {
      // A repeat of -k splits the port into k slots; e.g. width 8 with repeat -2 gives slots of 4.
      return Math.max(1, n / -fRepeat);
    }
    int w = fConnection == null ? n : fConnection.getBits() - fStartConnectionBit;
    // Repeat 0 takes as many connection bits as fit, at least 1.
    return Math.max(1, Math.min(n, w));
  }

  /** Connection bits this port is linked to. */
  public int getPort2ConnMask() {
    return getPort2ConnValue(-1);
  }

  public int getPort2ConnValue(int v) {
    int n = width();
    // e.g. 8 bits, start bit 0, start connection bit 4, repeat 2: port value 0xA5 gives 0xA5A50.
    int s = shr(v, fStartBit) & ones(n);
    if (fRepeat <= 0) {
      // With repeat 0 or less, only the port's first slot goes out.
      return shl(s & ones(slot()), fStartConnectionBit);
    }
    int r = 0;
    for (int k = 0; k < fRepeat; k++) {
      r |= shl(s, fStartConnectionBit + k * n);
    }
    return r;
  }

  public int getConn2PortValue(int c) {
    int n = width();
    int r = 0;
    if (fRepeat <= 0) {
      int w = slot();
      int s = shr(c, fStartConnectionBit) & ones(w);
      // The slot is copied across the port; when the width is not a multiple of the slot, the top
      // bits stay 0.
      for (int j = 0; j + w <= n; j += w) {
        r |= shl(s, fStartBit + j);
      }
      return r;
    }
    for (int k = 0; k < fRepeat; k++) {
      // The copies are ORed, so a 1 in any copy reads as 1.
      r |= shr(c, fStartConnectionBit + k * n) & ones(n);
    }
    return shl(r, fStartBit);
  }

  public SConnection getConnection() {
    return fConnection;
  }

  public void addConnection(SConnection c) throws SInvalidConnectionException {
    // Adding the connection already linked is allowed.
    if (fConnection != null && fConnection != c) {
      throw new SInvalidConnectionException(this + " is already connected");
    }
    fConnection = c;
  }

  public void removeConnection(SConnection c) {
    // Removing a connection that is not the linked one does nothing.
    if (fConnection == c) {
      fConnection = null;
    }
  }

  public void setDelayedSignalValue(int v, int delay) throws SSignalConflictException {
    drive(v, true, delay, false);
  }

  /** Schedules the value even when it is the one already driven. */
  public void forceDelayedSignalValue(int v, int delay) throws SSignalConflictException {
    drive(v, true, delay, true);
  }

  /** Stops driving delay time units from now. */
  protected void release(int delay) {
    drive(Z, false, delay, false);
  }

  /** Cancels the releases still to come. */
  protected synchronized void cancelRelease() {
    fActive = true;
    fPending.removeIf(d -> !d.on);
  }

  private void drive(int v, boolean on, int delay, boolean force) {
    synchronized (this) {
      fActive = true;
      // The value is cut to the port's width; a release drives Z.
      v = on ? v & ones(fBits) : Z;
      // Without a simulator the drive takes effect at once.
      if (fSimulator == null) {
        fPending.clear();
        fDrive = v;
        fDriving = on;
        return;
      }
      // Due drives are taken first, so the checks below compare with the current state.
      advance();
      long t = fSimulator.getTime() + delay;
      // A new drive cancels those at or after its time; e.g. drives due at 5 and 10, then one for
      // 7, drop the one at 10.
      while (!fPending.isEmpty() && fPending.getLast().time >= t) {
        fPending.removeLast();
      }
      Drive last = fPending.isEmpty() ? null : fPending.getLast();
      boolean lastOn = last == null ? fDriving : last.on;
      int lastValue = last == null ? fDrive : last.value;
      // Nothing to schedule when the last state stays the same, unless the drive is forced.
      if (!force && lastOn == on && lastValue == v) {
        // A release while nothing is driven or pending still calls released, so an in-out port
        // becomes an input.
        if (!on && last == null) {
          released();
        }
        return;
      }
      fPending.add(new Drive(t, v, on, force));
    }
    // The drive is read from the pending list when the event is due.
    schedule(delay);
  }

  private void schedule(int delay) {
    if (fSimulator == null) {
      return;
    }
    if (fConnection != null) {
      // A connected port wakes its connection, which then reads getSignal.
      fConnection.setDelayedModify(this, delay);
    } else {
      // An unconnected port gets its own event, and handleEvent shows it its drive.
      fSimulator.addEvent(delay, 0, this);
    }
  }

  /** Takes on the drives that are due. */
  protected synchronized void advance() {
    if (fSimulator == null) {
      return;
    }
    long now = fSimulator.getTime();
    // Drives are kept in time order, so the loop stops at the first one not yet due.
    while (!fPending.isEmpty() && fPending.getFirst().time <= now) {
      Drive d = fPending.removeFirst();
      fDrive = d.value;
      fDriving = d.on;
      if (!d.on) {
        released();
      }
      // a forced drive wakes the module that sees it, even when the value stays
      if (d.force && fActive && listens() && getModule() != null) {
        getModule().setModified();
      }
    }
  }

  /** Called when a release takes effect. */
  protected void released() {
  }

  /** The drive signal now, in connection bits; strength 0 when the port drives nothing. */
  public SSignal getSignal() {
    advance();
    // A strength 0 signal means this port drives nothing.
    if (!fActive || !fDriving) {
      return new SSignal();
    }
    // The mask tells the connection which of its bits this port drives.
    return new SSignal(2, getPort2ConnValue(fDrive), getPort2ConnMask());
  }

  /** The value the port drives now, or Z. */
  protected int getDrivenValue() {
    advance();
    return fActive && fDriving ? fDrive : Z;
  }

  /** Whether the port sees its connection. */
  protected boolean listens() {
    return true;
  }

  /** Value seen when nothing drives the port. */
  protected int floating() {
    return Z;
  }

  /** Whether a change from old to nv wakes the module. */
  protected boolean triggers(int old, int nv) {
    return true;
  }

  /** Enable ports wake their module even while it is disabled. */
  protected boolean isEnablePort() {
    return false;
  }

  /** Receives the signal broadcast by the connection. */
  public void updateSignal(SSignal s) throws SInsufficientPriorityException {
    if (!fActive || !listens()) {
      return;
    }
    // The driven connection bits, mapped to port bits; none when the strength is 0.
    int covered = s.getStrength() == 0 ? 0 : getConn2PortValue(s.getMask()) & ones(fBits);
    int nv = floating();
    if (covered != 0) {
      // Driven bits come from the connection and the others keep the floating value, which counts
      // as 0 when it is Z.
      nv = (getConn2PortValue(s.getValue()) & covered) | (nv == Z ? 0 : nv & ~covered);
    }
    observe(nv);
  }

  /** An unconnected port sees its own drive. */
  public void handleEvent(int index) {
    if (!fActive || !listens()) {
      return;
    }
    int v = getDrivenValue();
    try {
      // When nothing is driven, the port sees its floating value.
      observe(v == Z ? floating() : v);
    } catch (SInsufficientPriorityException ex) {
      // The priority error is logged and the event goes on.
      fSimulator.dbgErrorMsg(ex.toString());
    }
  }

  private void observe(int nv) throws SInsufficientPriorityException {
    // A value that did not change wakes nothing.
    if (nv == fValue) {
      return;
    }
    int old = fValue;
    fValue = nv;
    fLastTimeChanged = fSimulator != null ? fSimulator.getTime() : -1;
    if (fRun != null) {
      // fRun is called on every change, even when the module is not woken.
      fRun.run(nv);
    }
    SModule m = getModule();
    // A disabled module is woken only through an enable port.
    if (m != null && triggers(old, nv) && (m.isEnabled() || isEnablePort())) {
      m.setModified(this);
    }
  }

  /** The value seen on the connection (Z when nothing drives it). */
  public int getSignalValue() throws SSignalConflictException {
    return fValue;
  }

  /** True when the seen value changed at the current simulation time. */
  public boolean isChanged() {
    return fSimulator != null && fLastTimeChanged == fSimulator.getTime();
  }

  /** Simulation time of the last change seen, -1 if none since the reset. */
  public long lastTimeChanged() {
    return fLastTimeChanged;
  }

  /** Forgets the drives and the value seen; the configuration stays. */
  public void reset() {
    super.reset();
    synchronized (this) {
      fPending.clear();
      // The configuration (bits, slices, tie, connection) is kept.
      fDrive = Z;
      fDriving = false;
    }
    fValue = floating();
    fLastTimeChanged = -1;
  }
}
