package ist.ac.simulador.modules.MicroPepe;

/** The fields of a microinstruction, by key (family << 4) | field (see PepeMicroCode). */
public interface IValues {
  /**
   * Family 2, field 3 is key 0x23.
   */
  int get(int key);
}
