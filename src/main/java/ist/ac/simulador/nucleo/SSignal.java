package ist.ac.simulador.nucleo;

/**
 * A signal on a connection: strength (0 none, 1 weak, 2 strong), value and the mask of the
 * connection bits the value covers.
 */
public class SSignal {

  private int fStrength;
  private int fValue;
  private int fMask;

  /**
   * No strength, value Z and an empty mask make a signal that drives no bit.
   */
  public SSignal() {
    this(0, SElement.Z, 0);
  }

  public SSignal(int strength, int value, int mask) {
    set(strength, value, mask);
  }

  /**
   * Nothing is checked here: strengths outside 0..2 and any mask are kept as given.
   */
  public void set(int strength, int value, int mask) {
    fStrength = strength;
    fValue = value;
    fMask = mask;
  }

  public int getStrength() {
    return fStrength;
  }

  public int getValue() {
    return fValue;
  }

  public int getMask() {
    return fMask;
  }

  public String toString() {
    return "S<" + fStrength + ", " + Integer.toHexString(fValue) + "/" + Integer.toHexString(fMask) + ">";
  }
}
