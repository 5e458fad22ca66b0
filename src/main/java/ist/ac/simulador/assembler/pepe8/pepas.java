/*
 * Assembles PEPE-8 source into 12-bit words in two passes. The first loop strips comments, gives
 * each label the count of instructions before it and splits each instruction into mnemonic and
 * operand. The second loop encodes them with encode, which resolves operands against the finished
 * label table, so forward references work. Any error leaves no block to load.
 */
package ist.ac.simulador.assembler.pepe8;

import ist.ac.simulador.assembler.IParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembler of the PEPE-8. Each line holds an optional "label:", an optional instruction
 * "MNEMONIC operand" or "MNEMONIC [operand]" and an optional comment from ';'. An operand is a
 * decimal number, a 0x hexadecimal number or a label. The program is one block from address 0.
 */
public class pepas implements IParser {

    private final List<String> errors = new ArrayList<String>();
    private int[] code = new int[0];
    private int[] lines = new int[0];

    @Override
    public boolean parse(File src) throws IOException {
        List<String> text = Files.readAllLines(src.toPath());
        Map<String, Integer> labels = new HashMap<String, Integer>();
        List<String[]> insts = new ArrayList<String[]>();
        List<Integer> at = new ArrayList<Integer>();
        // Cleared so that errors from a previous parse don't remain.
        errors.clear();
        // First pass: labels get the address of the next instruction.
        for (int n = 1; n <= text.size(); n++) {
            String s = text.get(n - 1);
            if (s.indexOf(';') >= 0) {
                s = s.substring(0, s.indexOf(';'));
            }
            int colon = s.indexOf(':');
            if (colon >= 0) {
                String label = s.substring(0, colon).trim();
                if (!label.matches("[A-Za-z_]\\w*")) {
                    error(n, "invalid label '" + label + "'");
                } else if (labels.put(label, insts.size()) != null) {
                    error(n, "label " + label + " defined twice");
                }
                s = s.substring(colon + 1);
            }
            s = s.trim();
            if (!s.isEmpty()) {
                // Splitting into at most two parts keeps the rest of the line as one operand, so
                // "[ 0x10 ]" stays whole.
                insts.add(s.split("\\s+", 2));
                at.add(n);
            }
        }
        if (insts.size() > 256) {
            // The error points at the line of the 257th instruction, and encoding goes on.
            error(at.get(256), "the program does not fit in 256 words");
        }
        code = new int[insts.size()];
        lines = new int[insts.size()];
        for (int i = 0; i < code.length; i++) {
            lines[i] = at.get(i);
            code[i] = encode(insts.get(i), labels, lines[i]);
        }
        // Characters 5 up to the colon are N in "line N: ...", so the first-pass and second-pass
        // errors end up in line order.
        errors.sort(Comparator.comparingInt(e -> Integer.parseInt(e.substring(5, e.indexOf(':')))));
        return errors.isEmpty();
    }

    private int encode(String[] inst, Map<String, Integer> labels, int line) {
        if (inst.length < 2) {
            error(line, "missing operand");
            return 0;
        }
        String operand = inst[1].trim();
        boolean bracketed = operand.startsWith("[") && operand.endsWith("]");
        if (bracketed) {
            operand = operand.substring(1, operand.length() - 1).trim();
        }
        int op = Instruction.codop(inst[0], bracketed);
        if (op < 0) {
            // Trying the other bracket form tells an unknown mnemonic from a wrong form: "JMP [5]"
            // gives "JMP takes no [ ]".
            error(line, Instruction.codop(inst[0], !bracketed) < 0 ? "unknown instruction " + inst[0]
                    : inst[0] + (bracketed ? " takes no [ ]" : " needs [ ]"));
            return 0;
        }
        // Labels are looked up first; a label can't start with a digit, so none can shadow a
        // number.
        Integer value = labels.get(operand);
        try {
            if (value == null && operand.matches("-?[0-9]+")) {
                value = Integer.parseInt(operand);
            } else if (value == null && operand.matches("0[xX][0-9a-fA-F]+")) {
                value = Integer.parseInt(operand.substring(2), 16);
            }
        } catch (NumberFormatException ex) {
            value = null;
        }
        if (value == null) {
            error(line, "invalid operand " + operand);
        } else if (value < -128 || value > 255) {
            error(line, "operand " + operand + " does not fit in 8 bits");
        } else {
            // Negative values keep their low 8 bits: "SUB -1" gives (5 << 8) | 0xff = 0x5FF, and
            // "ADD [0x10]" gives 0x410.
            return (op << 8) | (value & 0xff);
        }
        return 0;
    }

    private void error(int line, String msg) {
        errors.add("line " + line + ": " + msg);
    }

    @Override
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public int getNumberOfBlocks() {
        return code.length > 0 && errors.isEmpty() ? 1 : 0;
    }

    @Override
    public int getBlockAddress(int block) {
        return 0;
    }

    @Override
    public int[] getBlock(int block) {
        return code;
    }

    @Override
    public int getLineOfAddress(int address) {
        // Maps an address back to its source line, or -1 outside the program.
        return address >= 0 && address < lines.length ? lines[address] : -1;
    }
}
