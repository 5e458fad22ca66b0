package ist.ac.simulador.modules.MicroPepe;

import static ist.ac.simulador.modules.MicroPepe.PepeMicroCode.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * The control unit: the micro program counter steps the microcode. A microinstruction with MAP
 * dispatches the instruction the fetch unit holds through the mapping ROM (waiting for it), or goes
 * to label 1 when an exception is pending; otherwise SEQ goes on, or to a label of the label
 * memory. A jump or a wait for data (D_ESPERA) overrides: a jump restarts at label 0 and flushes
 * the pipeline (LimpaROP, LimpaRSA). The processor starts at label 0.
 * <p>
 * The microcode, mapping ROM and label memory are read from the files named for the current mode
 * (pipeline or not), or from the resources /micropepe/microcode.txt, maprom.txt and labelmem.txt.
 */
public class PepeControlo implements IValues {

  public PepeMicroCode mcode = new PepeMicroCode();
  public PepeMappingMem mmem = new PepeMappingMem(256);
  private final PepeMappingMem labels = new PepeMappingMem(16);
  public String microcodeFilename_np, microcodeFilename_p, mappingRomFilename_np, mappingRomFilename_p,
      labelmemFilename_np, labelmemFilename_p;
  private IValue salto, exc, iOk, re, ri, dWait;
  private PepeRegisterBank rb;
  private int mpc, next, ir, nextIr;

  public void setValues(IValue SALTO, IValue UE_EXC, IValue I_OK_M, IValue SAIDA_RE, IValue rsa_flags, IValue RI,
      IValue D_ESPERA, IValue rsa_add, IValue PC_RI, IValue reset, PepeRegisterBank rb) {
    salto = SALTO;
    exc = UE_EXC;
    iOk = I_OK_M;
    re = SAIDA_RE;
    ri = RI;
    dWait = D_ESPERA;
    this.rb = rb;
  }

  public int get(int key) {
    // Fields of the microinstruction at the current MPC.
    return mcode.get(mpc, key);
  }

  private boolean map() {
    return get(MAP) == 1;
  }

  private boolean waits() {
    // A pending exception does not wait for the fetch; only a dispatch without one waits for I_OK.
    return dWait.get() == 1 || map() && exc.get() == 0 && iOk.get() == 0;
  }

  public IValue getEspera() {
    return () -> waits() ? 1 : 0;
  }

  /** An instruction is dispatched on this clock. */
  public IValue getMAP() {
    // A pending exception blocks the dispatch; write sends it to label 1 instead.
    return () -> map() && !waits() && exc.get() == 0 ? 1 : 0;
  }

  public IValue getValidInstr() {
    return getMAP();
  }

  public IValue getLimpaROP() {
    return () -> salto.get();
  }

  public IValue getLimpaRSA() {
    return () -> salto.get();
  }

  public IValue getMPCVal() {
    return () -> mpc;
  }

  public int getMPC() {
    return mpc;
  }

  /** Condition f of Jcc on the flags: Z N C V, their negations, GT GE LT LE. */
  private boolean condition() {
    // f is instruction bits 11-8; nv is N xor V.
    int f = ir >> 8 & 15, e = re.get(), z = e & 1, nv = (e >> 1 ^ e >> 3) & 1;
    // f >> 1 picks the flag bit (0 Z to 3 V) and f & 1 negates it: f = 5 tests C clear.
    if (f < 8) return (e >> (f >> 1) & 1 ^ f & 1) == 1;
    // 8 GT, 9 GE, 10 LT, 11 LE; f from 12 to 15 is always false.
    return f == 8 ? nv == 0 && z == 0 : f == 9 ? nv == 0 : f == 10 ? nv == 1 : f == 11 && (nv | z) == 1;
  }

  public void write() {
    nextIr = ir;
    // Priority order: jump, wait, exception, dispatch, sequence.
    if (salto.get() == 1) {
      next = labels.get(0);
    } else if (waits()) {
      next = mpc;
    } else if (map() && exc.get() == 1) {
      next = labels.get(1);
    } else if (map()) {
      // IR is latched only on a dispatch; bits 15-8 of the instruction index the mapping ROM.
      nextIr = ri.get();
      next = mmem.get(nextIr >> 8);
    } else {
      int seq = get(SEQ);
      // SEQ 0 always goes on; SEQ 2 goes on while its condition holds. Otherwise MPC goes to label
      // LBL.
      next = seq == 0 || seq == 2 && condition() ? mpc + 1 : labels.get(get(LBL));
    }
  }

  public void update() {
    // Masking with getSize() - 1 wraps the address when the size is a power of two.
    mpc = next & (getSize() - 1);
    ir = nextIr;
  }

  public void reset() {
    mpc = next = labels.get(0);
    ir = nextIr = 0;
  }

  public int getLabelMem(int i) {
    return labels.get(i);
  }

  public int setLabelMem(int i, int address) {
    return labels.set(i, address);
  }

  public void setMicroFileName(String name) {
    // The name is stored only for the current mode.
    if (rb.pipeline()) microcodeFilename_p = name; else microcodeFilename_np = name;
  }

  public void setMappingFileName(String name) {
    if (rb.pipeline()) mappingRomFilename_p = name; else mappingRomFilename_np = name;
  }

  public void setLabelFileName(String name) {
    if (rb.pipeline()) labelmemFilename_p = name; else labelmemFilename_np = name;
  }

  private InputStream open(String np, String p, String resource) throws Exception {
    String name = rb.pipeline() ? p : np;
    // With no file named for this mode, the bundled resource is read.
    return name != null ? new FileInputStream(name) : getClass().getResourceAsStream("/micropepe/" + resource);
  }

  private PrintWriter create(String np, String p) throws Exception {
    String name = rb.pipeline() ? p : np;
    // There is no resource to fall back on when saving, so a file name is required.
    if (name == null) throw new Exception("No file named for this mode");
    return new PrintWriter(name, "UTF-8");
  }

  public void loadMicro() throws Exception {
    mcode.load(open(microcodeFilename_np, microcodeFilename_p, "microcode.txt"));
  }

  public void loadMap() throws Exception {
    mmem.load(open(mappingRomFilename_np, mappingRomFilename_p, "maprom.txt"));
  }

  public void loadLabel() throws Exception {
    labels.load(open(labelmemFilename_np, labelmemFilename_p, "labelmem.txt"));
  }

  public void saveMicro() throws Exception {
    mcode.save(create(microcodeFilename_np, microcodeFilename_p));
  }

  public void saveMap() throws Exception {
    mmem.save(create(mappingRomFilename_np, mappingRomFilename_p));
  }

  public void saveLabel() throws Exception {
    labels.save(create(labelmemFilename_np, labelmemFilename_p));
  }
}
