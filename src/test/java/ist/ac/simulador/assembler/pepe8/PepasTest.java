/*
 * Checks the 8-bit assembler pepas end to end: each test writes source lines to a temporary file
 * and parses it. It then checks either the single assembled block with its address-to-line map, or
 * the error list and the absence of any block.
 */
package ist.ac.simulador.assembler.pepe8;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PepasTest {

    @TempDir
    File dir;

    /**
     * The boolean is the result parse must return; on a mismatch the assertion message is the
     * error list.
     */
    pepas parse(boolean ok, String... lines) throws Exception {
        File src = new File(dir, "p.asm");
        Files.write(src.toPath(), List.of(lines));
        pepas p = new pepas();
        assertEquals(ok, p.parse(src), String.valueOf(p.getErrors()));
        return p;
    }

    @Test
    void encodesEachInstructionForm() throws Exception {
        pepas p = parse(true,
                "; every form",
                "start: ld 5      ; comment",
                "  LD [0x10]",
                "  ST [20]",
                "  ADD 0xFF",
                "  ADD [1]",
                "  SUB -1",
                "  SUB [ 2 ]",
                "",
                "  AND 3",
                "  AND [4]",
                "  OR 6",
                "  OR [7]",
                "end: JMP start",
                "  JZ end",
                "  JN next",
                "next:");
        assertEquals(1, p.getNumberOfBlocks());
        assertEquals(0, p.getBlockAddress(0));
        // Each word holds the operation above an 8-bit operand, so SUB -1 gives 0x5FF in two's
        // complement. Jump targets are word addresses: JZ end is 0xC0B because end labels word 11,
        // and JN next is 0xD0E because next follows the fourteenth word.
        assertArrayEquals(new int[] {0x005, 0x110, 0x214, 0x3FF, 0x401, 0x5FF, 0x602, 0x703,
            0x804, 0x906, 0xA07, 0xB00, 0xC0B, 0xD0E}, p.getBlock(0));
        assertEquals(2, p.getLineOfAddress(0));
        assertEquals(10, p.getLineOfAddress(7));
        for (int w : p.getBlock(0)) {
            // The processor decodes the operation the assembler encoded.
            assertEquals(w >> 8, Instruction.codop2(w));
        }
    }

    @Test
    void reportsErrorsWithTheirLine() throws Exception {
        pepas p = parse(false, "x: LD 1", "  ST 3", "  JMP nowhere", "x: ADD 256");
        assertEquals(List.of("line 2: ST needs [ ]", "line 3: invalid operand nowhere",
                "line 4: label x defined twice", "line 4: operand 256 does not fit in 8 bits"),
                p.getErrors());
        assertEquals(0, p.getNumberOfBlocks());
    }
}
