package ist.ac.simulador.modules.MicroPepe;

/**
 * The instruction register (instruction or its address): loaded when the control dispatches an
 * instruction (field MAP) unless it waits, cleared on a jump. With the pipeline off it is a latch,
 * open while MAP is 1.
 */
public class PepePipelineRegister implements IValue {

  private final IValue in, clear, hold;
  private final IValues ctl;
  private final PepeRegisterBank rb;
  private int value, next;

  public PepePipelineRegister(IValue in, IValue clear, IValue hold, IValues ctl, PepeRegisterBank rb) {
    this.in = in;
    this.clear = clear;
    this.hold = hold;
    this.ctl = ctl;
    this.rb = rb;
  }

  private boolean load() {
    return ctl.get(PepeMicroCode.MAP) == 1;
  }

  public int get() {
    // With the pipeline off the register is transparent while MAP is 1, and otherwise shows the
    // last word latched.
    return !rb.pipeline() && load() ? in.get() : value;
  }

  public void write() {
    // Clear wins over hold and load, so a jump flushes even a waiting stage.
    next = clear.get() == 1 ? 0 : hold.get() == 1 || !load() ? value : in.get();
  }

  public void update() {
    value = next;
  }

  public void reset() {
    value = next = 0;
  }
}
