/*
 * Assembles a short program with the processor's own parser and burns it into a ROM module through
 * a memory file. It then runs the program on a bench with a RAM and a clock, and checks the
 * accumulator, the flags and two RAM cells. A second phase preloads the top ROM addresses and has
 * the processor copy them into an array, checking that the last word arrives.
 */
package ist.ac.simulador.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ist.ac.simulador.Bench;
import ist.ac.simulador.assembler.IParser;
import ist.ac.simulador.guis.GuiProm;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModulePepe8Test {

    @TempDir
    File dir;

    /**
     * The cast assumes the module hands back a simulator port for the name.
     */
    static SPort port(SModule m, String name) throws Exception {
        return (SPort) m.getPort(name);
    }

    @Test
    void runsAnAssembledProgramFromTheRom() throws Exception {
        // Trace of the program: 0x70 is stored at RAM 3 and doubled to 0xE0, so JN skips the bad
        // path. AND with RAM 9 gives zero and JZ jumps to fin. There 0 - 1 leaves 0xFF in register
        // 0 with N set, and ST stores it at RAM 4, which is what the four asserts check.
        File src = new File(dir, "p.asm"), mem = new File(dir, "p.mem");
        Files.write(src.toPath(), List.of(
                "      LD 0x70",
                "      ST [3]",
                "      ADD [3]    ; 0xE0, negative",
                "      JZ bad",
                "      JN on",
                "bad:  LD 0x55",
                "on:   AND [9]    ; 0",
                "      JZ fin",
                "      LD 0x66",
                "fin:  SUB 1",
                "      ST [4]",
                "end:  JMP end"));
        ModulePepe8 cpu = new ModulePepe8("", null);
        IParser parser = cpu.getParser();
        assertTrue(parser.parse(src));
        // Block 0 holds the assembled program; saving it with its start address lets the ROM's GUI
        // load it the same way it loads a file.
        GuiProm.save(mem, parser.getBlockAddress(0), parser.getBlock(0));
        ModuleMemory rom = new ModuleMemory("rom", "8x12@2");
        ((GuiProm) rom.getGUI()).load(mem);
        ModuleRAMCsWr ram = new ModuleRAMCsWr("ram", "8x8@2");
        ModuleClock clock = new ModuleClock("", "1@100");
        Bench bench = new Bench(cpu, rom, ram, clock);
        bench.wire(port(clock, "OUT"), port(cpu, "Clock"));
        bench.wire(port(cpu, "Addr_inst"), port(rom, "ADDRESS"));
        bench.wire(port(rom, "DATA"), port(cpu, "Inst"));
        bench.wire(port(cpu, "Addr_data"), port(ram, "ADDRESS"));
        bench.wire(port(cpu, "WR"), port(ram, "WR"));
        // One connection carries the RAM data pins and both processor data ports, so reads and
        // writes share a single bus.
        bench.wire(port(ram, "DATA"), port(cpu, "DataIn"), port(cpu, "DataOut"));
        // CS is held at ground for the whole run so every access reaches the RAM; Reset is held at
        // Vcc.
        port(ram, "CS").setPort2Gnd();
        port(cpu, "Reset").setPort2Vcc();
        bench.start();
        clock.start();
        // The asserts below hold only once the program has reached its final JMP loop within this
        // time.
        bench.runTo(100 * 20);
        assertEquals(0xFF, cpu.getREG(0));
        assertEquals(ModulePepe8.fN, cpu.getFlags());
        assertEquals(0x70, ram.getValueAt(3));
        assertEquals(0xFF, ram.getValueAt(4));

        // reading the ROM up to its last address
        for (int i = 0; i < 6; i++) {
            // Addresses 250 to 255 get 0x100 to 0x105, values wider than a byte.
            rom.setValueAt(250 + i, 0x100 + i);
        }
        int[] words = new int[10];
        // The assert expects words[5] to be filled from ROM address 255 while the bench runs.
        cpu.writeThisCode(words, 250);
        bench.run(100 * 10);
        assertEquals(0x105, words[5]);
    }
}
