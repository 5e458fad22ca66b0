/*
 * Runs programs on the microprogrammed processor wired to two byte-wide RAMs, with the pipeline
 * and code cache both on or both off. The tests check registers, flags, memory and interrupts,
 * writing a new program into a running processor, breakpoints and setting SP in user mode. A last
 * test checks that the microcode, mapping and label files save, load and survive a circuit save
 * and load. The shared fields hold the processor, RAMs and bench that start builds.
 */
package ist.ac.simulador.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ist.ac.simulador.Bench;
import ist.ac.simulador.Bench.Pins;
import ist.ac.simulador.assembler.IParser;
import ist.ac.simulador.guis.MicroPepe.GuiMicroPepe;
import ist.ac.simulador.nucleo.SCompoundModule;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleMicroPepeTest {

  @TempDir
  File dir;

  ModuleMicroPepe cpu;
  ModuleRAMCsRdWr high, low;
  SOutPort int1;
  Bench bench;

  /** The processor with two 8-bit RAMs, even bytes on DATA_P and odd ones on DATA_I; the program written. */
  void start(boolean pipeline, String program) throws Exception {
    // Every test builds the processor from this same configuration string.
    cpu = new ModuleMicroPepe("", "1000@20@3@3@3@4");
    // 7 address bits of 8-bit words each.
    high = new ModuleRAMCsRdWr("H", "7x8@10");
    low = new ModuleRAMCsRdWr("L", "7x8@10");
    SOutPort cs = new SOutPort("CS", 1);
    int1 = new SOutPort("INT1", 1);
    bench = new Bench(cpu, high, low, new Pins("T", cs, int1));
    SPort a = (SPort) high.getPort("ADDRESS"), b = (SPort) low.getPort("ADDRESS");
    // Both RAMs take their address from bit 1 up, so byte address 0x80 selects word 0x40 in each;
    // the even byte goes to the RAM on DATA_P.
    a.setStartConnectionBit(1);
    b.setStartConnectionBit(1);
    bench.wire((SPort) cpu.getPort("A15-A0"), a, b);
    bench.wire((SPort) cpu.getPort("DATA_P"), (SPort) high.getPort("DATA"));
    bench.wire((SPort) cpu.getPort("DATA_I"), (SPort) low.getPort("DATA"));
    for (String s : new String[] {"RD", "WR"}) {
      bench.wire((SPort) cpu.getPort(s), (SPort) high.getPort(s), (SPort) low.getPort(s));
    }
    // CS is shared and held low from the start, so RD and WR alone select each access.
    bench.wire(cs, (SPort) high.getPort("CS"), (SPort) low.getPort("CS"));
    bench.wire(int1, (SPort) cpu.getPort("INT1"));
    // Auxiliary register 0 at 0x200 selects the pipeline, and 0 leaves it off.
    cpu.setAuxReg(0, pipeline ? 0x200 : 0);
    cpu.setAuxReg(1, pipeline ? 4 : 0); // a code cache brings microinstructions closer
    bench.start();
    cs.setDelayedSignalValue(0, 1);
    int1.setDelayedSignalValue(0, 1);
    load(program);
  }

  /** Assembles the program and writes it into the processor. */
  void load(String program) throws Exception {
    File src = new File(dir, "p.asm");
    Files.write(src.toPath(), program.getBytes());
    IParser p = cpu.getParser();
    assertTrue(p.parse(src), p.getErrors().toString());
    // Every block the assembler produced is written at its own address.
    for (int i = 0; i < p.getNumberOfBlocks(); i++) {
      cpu.writeThisCode(p.getBlock(i), p.getBlockAddress(i));
    }
  }

  /**
   * The loop adds 4, 3, 2, 1 and 0, so R2 is 10 when R1 reaches 0. 0x1234 is stored at 0x80, read
   * back whole into R5 and as the even byte 0x12 into R6. sub makes R7 0x1234 + 10 = 0x123E, which
   * PUSH and POP copy to R8. MUL gives 100 = 0x64 and the shift gives 0x640. CMP R1, 1 with R1 at
   * 0 borrows, so ADDC gives R10 = 1.
   */
  static final String PROGRAM = String.join("\n", "JMP start", "PLACE 0x20",
      "start: MOV SP, 0xF0", "MOV R1, 5", "MOV R2, 0",
      "loop: SUB R1, 1", "ADD R2, R1", "CMP R1, 0", "JNZ loop",
      "MOV R3, 0x1234", "MOV R4, 0x80", "MOV [R4], R3", "MOV R5, [R4]", "MOVB R6, [R4]",
      "CALL sub", "PUSH R7", "POP R8", "MUL R2, R2", "MOV R9, R2", "SHL R9, 4",
      "CMP R1, 1", "ADDC R10, R1", // the carry (borrow) of the CMP
      "CMP R2, R8",
      "end: JMP end",
      "sub: MOV R7, R5", "ADD R7, R2", "RET");

  @Test
  void programRunsWithAndWithoutThePipeline() throws Exception {
    for (boolean pipeline : new boolean[] {false, true}) {
      start(pipeline, PROGRAM);
      bench.runTo(30000);
      int[] regs = {0, 0, 0x64, 0x1234, 0x80, 0x1234, 0x12, 0x123E, 0x123E, 0x640, 1};
      for (int i = 1; i < regs.length; i++) {
        assertEquals(regs[i], cpu.getREG(i), "R" + i + (pipeline ? " pipeline" : ""));
      }
      // CALL with RET, and PUSH with POP, leave SP back at 0xF0.
      assertEquals(0xF0, cpu.getSP());
      assertEquals(6, cpu.getFlags() & 15); // N and C (borrow) from CMP
      // The word 0x1234 at byte address 0x80 is split over both RAMs at word 0x40, its high byte
      // in the even RAM.
      assertEquals(0x12, high.getValueAt(0x40));
      assertEquals(0x34, low.getValueAt(0x40));
      assertTrue(bench.errors.isEmpty(), bench.errors.toString());
    }
  }

  @Test
  void aProgramWrittenFromTheWindowIntoARunningProcessorRunsFromItsStart() throws Exception {
    // A program that only loops at 0x70 runs first, so the new one must start over rather than go
    // on from there.
    start(false, "PLACE 0x70\nend: JMP end");
    bench.runTo(6000);
    SPort rd = (SPort) cpu.getPort("RD");
    // RD is active low: stepping stops once a fetch is under way, so the new program is written in
    // the middle of an access.
    while (rd.getSignalValue() != 0) {
      bench.sim.step(); // a fetch under way
    }
    ((GuiMicroPepe) cpu.getGUI()).wake(); // as after Assemble
    load(PROGRAM);
    bench.run(30000);
    // R9 gets 0x640 only if PROGRAM ran from its first instruction.
    assertEquals(0x640, cpu.getREG(9));
    assertTrue(bench.errors.isEmpty(), bench.errors.toString());
  }

  @Test
  void aClockEdgeWhileAssembleHandsOnItsBlockDoesNotEndTheWriting() throws Exception {
    start(false, "PLACE 0x70\nend: JMP end");
    bench.runTo(6000);
    ((GuiMicroPepe) cpu.getGUI()).wake();
    // Replaces the block list with a copy whose add first runs 1000 units, so clock edges fall
    // between wake and the block reaching the list; the writing must still end with PROGRAM run.
    cpu.blocksToWrite = new Vector(cpu.blocksToWrite) {
      public synchronized boolean add(Object block) {
        bench.run(1000); // the simulator's clock edges, before the block is in the list
        return super.add(block);
      }
    };
    load(PROGRAM);
    bench.run(30000);
    assertEquals(0x640, cpu.getREG(9));
  }

  @Test
  void interruptRunsItsHandlerAndReturns() throws Exception {
    for (boolean pipeline : new boolean[] {false, true}) {
      // The word after JMP start holds the handler's address, and the main loop keeps incrementing
      // R1 until INT1 rises.
      start(pipeline, String.join("\n", "JMP start", "WORD handler", "PLACE 0x20",
          "start: MOV SP, 0xF0", "MOV R0, 0x8200", "OR RE, R0", // IE and IE1
          "loop: ADD R1, 1", "JMP loop",
          "handler: MOV R2, 0x55", "RFE"));
      bench.runTo(4000);
      int before = cpu.getREG(1);
      assertTrue(before > 0);
      assertEquals(0, cpu.getREG(2));
      int1.setDelayedSignalValue(1, 1);
      bench.run(2000);
      assertEquals(0x55, cpu.getREG(2));
      // After RFE, SSP is back at 0xF0, the flags' high byte is 0x8200 again and R1 goes on
      // growing, so the loop has resumed.
      assertEquals(0xF0, cpu.getSSP());
      assertEquals(0x8200, cpu.getFlags() & 0xFF00);
      assertTrue(cpu.getREG(1) > before + 3); // back in the loop
    }
  }

  @Test
  void settingSpInUserModeLeavesTheSystemStack() throws Exception {
    ModuleMicroPepe m = new ModuleMicroPepe("", "1000@20@3@3@3@4");
    // With flags at 0x4000, setSP changes SP and leaves SSP at 0x100.
    m.setSSP(0x100);
    m.setFlags(0x4000);
    m.setSP(0x200);
    assertEquals(0x100, m.getSSP());
    assertEquals(0x200, m.getSP());
  }

  @Test
  void breakpointStopsBeforeItsInstruction() throws Exception {
    for (boolean pipeline : new boolean[] {false, true}) {
      start(pipeline, PROGRAM);
      boolean[] hit = {false};
      // The listener runs after each step, and stepping stops as soon as the processor reports
      // address 0x30 on.
      bench.sim.addStepListener(() -> hit[0] |= cpu.isOn(0x30)); // MOV R3, 0x1234
      while (!hit[0] && bench.sim.step()) {
      }
      assertEquals(0x30, cpu.getPointer());
      // R2 already holds the loop's sum, 10, and R3 is still 0, so the MOV at 0x30 has not run.
      assertEquals(10, cpu.getREG(2));
      assertEquals(0, cpu.getREG(3));
    }
  }

  @Test
  void microcodeAndFileNamesReadBack() throws Exception {
    ModuleMicroPepe m = new ModuleMicroPepe("", "1000@20@3@3@3@4");
    m.reset();
    String[] names = new String[6];
    for (int i = 0; i < 6; i++) {
      names[i] = new File(dir, "f" + i).getPath();
    }
    m.setMicroFileName(names[0]);
    m.setMappingFileName(names[1]);
    m.setLabelFileName(names[2]);
    // Writes the in-memory microcode, mapping and labels to files 0 to 2.
    m.save();
    // All three are changed in memory; load must read the files back over them, so the save to
    // files 3 to 5 matches the first save.
    m.getMicrocode().setStringValue("SUB", 3, 0x20, 1);
    m.getMappingRom().set(0x10, 0);
    m.setLabelMem(1, 0);
    m.load();
    m.setMicroFileName(names[3]);
    m.setMappingFileName(names[4]);
    m.setLabelFileName(names[5]);
    m.save();
    for (int i = 0; i < 3; i++) {
      assertEquals(Files.readString(new File(names[i]).toPath()), Files.readString(new File(names[i + 3]).toPath()));
    }
    // With the pipeline selected, the next three names become the pipeline's files, while the
    // non-pipeline names stay files 3 to 5.
    m.setAuxReg(0, 0x200); // the pipeline's names
    m.setMicroFileName(names[0]);
    m.setMappingFileName(names[1]);
    m.setLabelFileName(names[2]);
    SCompoundModule c = new SCompoundModule("c");
    c.add(m);
    StringWriter w = new StringWriter();
    c.save(new PrintWriter(w));
    Enumeration e = SCompoundModule.load(new ByteArrayInputStream(w.toString().getBytes())).getModules();
    ModuleMicroPepe r = (ModuleMicroPepe) e.nextElement();
    // Read as the three non-pipeline names then the three pipeline names, they must be files 3 to
    // 5 and then 0 to 2.
    String[] read = {r.mpCtl.microcodeFilename_np, r.mpCtl.mappingRomFilename_np, r.mpCtl.labelmemFilename_np,
        r.mpCtl.microcodeFilename_p, r.mpCtl.mappingRomFilename_p, r.mpCtl.labelmemFilename_p};
    for (int i = 0; i < 6; i++) {
      assertEquals(names[(i + 3) % 6], new File(read[i]).getPath()); // separators come back doubled
    }
  }
}
