/*
 * Runs the Crepe module against a board program reached over a serial port. socat creates a
 * pseudo-terminal linked as COM1 in the temporary folder and runs the given command on its other
 * end, and a system property points javax.comm's COM1 at that link. One test assembles a short
 * program, writes it to the board and steps it with single clock shots; the other checks that a
 * board which does not greet is refused.
 */
package ist.ac.simulador.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import crepeboard.CrepeBoard;
import ist.ac.simulador.Bench;
import ist.ac.simulador.assembler.IParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crepe talks through javax.comm to a pseudo-terminal that socat joins to a board. */
class CrepeTest {

  @TempDir
  Path dir;
  Process socat;

  /** COM1 becomes a pseudo-terminal whose other end is the command. */
  void board(String command) throws Exception {
    Path com1 = dir.resolve("COM1");
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + com1, "EXEC:" + command).start();
    // Waits up to 100 times 50 ms for socat to create the link before Crepe opens it.
    for (int i = 0; i < 100 && !Files.exists(com1); i++) {
      Thread.sleep(50);
    }
    System.setProperty("javax.comm.port.COM1", com1.toString());
  }

  @AfterEach
  void stop() {
    // Each test starts its own socat process, so each one is ended here.
    socat.destroy();
  }

  @Test
  void runsAnAssembledProgramOnTheBoardOneClockAtATime() throws Exception {
    // The board runs in a separate JVM, from the class path entry that holds CrepeBoard.
    board(System.getProperty("java.home") + "/bin/java -cp "
        + new File(CrepeBoard.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        + " crepeboard.CrepeBoard");
    Crepe crepe = new Crepe("", null);
    ModuleClock clock = new ModuleClock("", "1@10");
    Bench bench = new Bench(crepe, clock);
    bench.wire(BasicModulesTest.port(clock, "OUT"), crepe.getClock());
    bench.start();
    File src = dir.resolve("p.asm").toFile();
    // Instructions take two bytes each, at addresses 0, 2, 4 and 6.
    Files.writeString(src.toPath(), " MOV R1, 2\nl: SUB R1, 1\n JNZ l\n PUSH R1\n");
    IParser p = crepe.getParser();
    p.parse(src);
    crepe.writeThisCode(p.getBlock(0), p.getBlockAddress(0));
    String seen = "";
    // Each shot runs one instruction: MOV sets R1 to 2, SUB makes it 1, JNZ goes back to 2, SUB
    // makes it 0 with flags 1, JNZ falls through, and PUSH at 6 runs last.
    for (int i = 0; i < 6; i++) {
      clock.oneShot();
      bench.run(10);
      seen += crepe.getEIS() + ":" + crepe.getREG(1) + "," + crepe.getFlags() + " ";
    }
    assertEquals("0:2,0 2:1,0 4:1,0 2:0,1 4:0,1 6:0,1 ", seen);
    // After the PUSH the instruction pointer is 8 and SSP has moved to 0xFFFE.
    assertEquals(8, crepe.getIP());
    assertEquals(0xFFFE, crepe.getSSP());
  }

  @Test
  void refusesABoardThatDoesNotSayHello() throws Exception {
    // The command only prints bye, so the greeting check in the constructor fails.
    board("echo bye");
    assertThrows(CrepeConnectionException.class, () -> new Crepe("", null));
  }
}
