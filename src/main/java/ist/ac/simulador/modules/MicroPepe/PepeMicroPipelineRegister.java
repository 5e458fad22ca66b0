package ist.ac.simulador.modules.MicroPepe;

/**
 * A register between two pipeline stages: on each clock it keeps its value while hold is 1, is
 * cleared (a bubble) while clear is 1, and otherwise takes its input. With the pipeline off it
 * passes its input straight through.
 */
public class PepeMicroPipelineRegister implements IValue {

  private final IValue in, clear, hold;
  private final PepeRegisterBank rb;
  private int value, next;

  public PepeMicroPipelineRegister(IValue in, IValue clear, IValue hold, PepeRegisterBank rb) {
    this.in = in;
    this.clear = clear;
    this.hold = hold;
    this.rb = rb;
  }

  public int get() {
    return rb.pipeline() ? value : in.get();
  }

  public void write() {
    // Hold wins over clear, so a held stage keeps its content. With the pipeline off, next is left
    // unchanged.
    if (rb.pipeline()) next = hold.get() == 1 ? value : clear.get() == 1 ? 0 : in.get();
  }

  public void update() {
    value = next;
  }

  public void reset() {
    value = next = 0;
  }
}
