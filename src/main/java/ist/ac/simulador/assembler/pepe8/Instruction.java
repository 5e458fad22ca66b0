package ist.ac.simulador.assembler.pepe8;

/**
 * The PEPE-8 instruction set. A word has 12 bits: the operation in bits 11-8 and the operand in
 * bits 7-0. The operation is also the code ModulePepe8 executes, so codop2 only extracts it.
 */
public class Instruction {

    /**
     * Mnemonic of each operation, null where there is none. Operation 2 (store) is carried out by
     * the processor's buses, never executed.
     */
    public static final String[] names = {"LD", "LD", "ST", "ADD", "ADD", "SUB", "SUB", "AND",
        "AND", "OR", "OR", "JMP", "JZ", "JN", null, null};

    /**
     * True where the operand is a data memory address, written [n]; false where it is the value
     * itself (a constant or a jump target).
     */
    public static final boolean[] bracks = {false, true, true, false, true, false, true, false,
        true, false, true, false, false, false, false, false};

    /**
     * Bits above 11 are masked off. For example, 0x3A5 gives 3, which is ADD with a constant
     * operand.
     */
    public static int codop2(int word) {
        return (word >> 8) & 0xf;
    }

    /**
     * The operation for a mnemonic and operand form, -1 if there is none.
     */
    public static int codop(String name, boolean bracketed) {
        // Each (mnemonic, bracketed) pair appears only once, so the first match is the only one.
        // Null names never equal a string, so operations 14 and 15 are never matched.
        for (int i = 0; i < names.length; i++) {
            if (name.equalsIgnoreCase(names[i]) && bracks[i] == bracketed) {
                return i;
            }
        }
        return -1;
    }

    public static String disassemble(int word) {
        int op = codop2(word);
        // Always two hex digits. For example, 0x3A5 gives "ADD 0xA5".
        String operand = String.format("0x%02X", word & 0xff);
        // Operations 14 and 15 have no mnemonic.
        if (names[op] == null) {
            return "?";
        }
        return names[op] + " " + (bracks[op] ? "[" + operand + "]" : operand);
    }
}
