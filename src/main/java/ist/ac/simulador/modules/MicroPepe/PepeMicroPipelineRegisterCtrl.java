package ist.ac.simulador.modules.MicroPepe;

/**
 * The microinstruction as it goes down the pipeline: all its fields, kept, cleared (a no
 * operation) or taken as PepeMicroPipelineRegister does. With the pipeline off it passes them
 * straight through.
 */
public class PepeMicroPipelineRegisterCtrl implements IValues {

  private final IValues in;
  private final IValue clear, hold;
  private final PepeRegisterBank rb;
  private int[] value = new int[32], next = new int[32];

  public PepeMicroPipelineRegisterCtrl(IValues in, IValue clear, IValue hold, PepeRegisterBank rb) {
    this.in = in;
    this.clear = clear;
    this.hold = hold;
    this.rb = rb;
  }

  public int get(int key) {
    return rb.pipeline() ? value[key] : in.get(key);
  }

  public void write() {
    // On hold next stays as it is, and after the last update it equals value.
    if (!rb.pipeline() || hold.get() == 1) return;
    boolean bubble = clear.get() == 1;
    for (int k = 0; k < 32; k++) {
      // A bubble zeroes every field: no access, no destination, no flags, no exception.
      next[k] = bubble ? 0 : in.get(k);
    }
  }

  public void update() {
    // The clone keeps value and next as separate arrays. The comparison skips the copy when
    // nothing changed.
    if (rb.pipeline() && !java.util.Arrays.equals(value, next)) value = next.clone();
  }

  public void reset() {
    value = new int[32];
    next = new int[32];
  }
}
