/*
 * Assembles small sources with pepas from a temporary file. The tests check each block's words,
 * block addresses, the source line of an address, and error messages.
 */
package ist.ac.simulador.assembler.pepe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PepasTest {

  @TempDir
  Path dir;

  /**
   * Returns the assembler whatever parse reports, so tests read getErrors or parse's result
   * themselves.
   */
  pepas assemble(String src) throws Exception {
    File f = dir.resolve("p.asm").toFile();
    Files.writeString(f.toPath(), src);
    pepas p = new pepas();
    p.parse(f);
    return p;
  }

  @Test
  void encodesEachInstructionForm() throws Exception {
    pepas p = assemble("a: NOP\n RET\n RFE\n EI\n DI\n ADD R1, R2\n SHRA R3, 15\n CMP SP, -8\n"
        + " MOV R1, R2\n MOV R1, [R2]\n MOV [R1], R2\n MOVB R3, [R4]\n MOVB [R5], R6\n MOV R7, USP\n"
        + " MOV USP, R8\n PUSH RE\n POP R9\n JMP R10\n CALL R11\n MOVL R1, -1\n MOVH R2, 0x12\n"
        + " MOV R3, 100\n MOV R4, 0x1234\n JLE a\n JMP a\n CALL a ; comment\n");
    assertTrue(p.getErrors().isEmpty(), p.getErrors().toString());
    assertArrayEquals(new int[] {0x0000, 0x0100, 0x0200, 0x0300, 0x0400, 0x1012, 0x2E3F, 0x24C8,
        0x3012, 0x3112, 0x3212, 0x3334, 0x3456, 0x3570, 0x3608, 0x370D, 0x3890, 0x390A, 0x3A0B,
        0x41FF, 0x5212, 0x4364, 0x4434, 0x5412, 0x6BE7, 0x7FE6, 0x8FE5}, p.getBlock(0));
    assertEquals(26, p.getLineOfAddress(52));
  }

  @Test
  void placePutsWordsAndStringsInANewBlock() throws Exception {
    pepas p = assemble(" NOP\nN EQU 3\n PLACE 0x100\nd: WORD N, d\n STRING \"ab;c\", 10\n TABLE 1\n");
    assertEquals(2, p.getNumberOfBlocks());
    assertEquals(0x100, p.getBlockAddress(1));
    // The semicolon inside the quotes is string text, not a comment. The five bytes a, b,
    // semicolon, c and 10 are packed two to a word, high byte first, and padded with 0. TABLE 1
    // adds one zero word.
    assertArrayEquals(new int[] {3, 0x100, 0x6162, 0x3B63, 0x0A00, 0}, p.getBlock(1));
  }

  @Test
  void reportsErrorsWithTheirLines() throws Exception {
    pepas p = assemble(" NOP\n JZ far\n ADD R1, 8\n PLACE 0x200\nfar: NOP\n");
    // Parses the same file a second time to check that a source with errors returns false.
    assertFalse(p.parse(dir.resolve("p.asm").toFile()));
    // far lies past PLACE 0x200, beyond the -128..127 reach of JZ.
    assertEquals("line 2: 254 out of range -128..127", p.getErrors().get(0));
    assertEquals("line 3: 8 out of range -8..7", p.getErrors().get(1));
  }
}
