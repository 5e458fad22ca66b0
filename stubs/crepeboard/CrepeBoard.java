// Stand-in for the Crepe board, the device that runs a 16-bit Pepe behind a serial line
// (modules.Crepe). It keeps a memory and the registers, and executes one instruction of the
// encoding of assembler.pepe.pepas per "step"; no interrupts and no exceptions. It talks on its
// standard input and output, which socat joins to a pseudo-terminal used as the port COM1:
//   socat pty,raw,echo=0,link=/tmp/COM1 EXEC:"java -cp target/classes crepeboard.CrepeBoard"
package crepeboard;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CrepeBoard {

    private final byte[] mem = new byte[0x10000];
    private final int[] reg = new int[17]; // R0-R15 (R12 the SSP, R13 RE), 16 the USP
    private final int[] aux = new int[16];
    private int pc, eis;
    private final InputStream in;
    private final OutputStream out;

    CrepeBoard(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        new CrepeBoard(new BufferedInputStream(System.in), System.out).run();
    }

    /** Lines: "hello" (echoed), "reset cpu", "step", "send cpu" (three lines back), "load memory\0n address" then n bytes. */
    void run() throws IOException {
        for (String line; (line = readLine()) != null;) {
            if (line.equals("hello")) {
                send("hello");
            } else if (line.equals("reset cpu")) {
                Arrays.fill(reg, 0);
                pc = eis = 0;
            } else if (line.equals("step")) {
                step();
            } else if (line.equals("send cpu")) {
                send(pc + " " + reg[12] + " " + reg[16] + " " + eis);
                send(join(reg, 16));
                send(join(aux, 16));
            } else if (line.startsWith("load memory\0")) {
                String[] f = line.substring(12).trim().split(" ");
                for (int i = 0, at = Integer.parseInt(f[1]); i < Integer.parseInt(f[0]); i++) {
                    mem[at + i & 0xFFFF] = (byte) in.read();
                }
            }
        }
    }

    private String readLine() throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c == -1) return null;
            b.append((char) c);
        }
        return b.toString().trim();
    }

    private void send(String line) throws IOException {
        out.write((line + "\n").getBytes());
        out.flush();
    }

    private static String join(int[] v, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(i == 0 ? "" : " ").append(v[i]);
        return b.toString();
    }

    /** Register i as the running code sees it: R12 is the USP in user mode (RE bit 14). */
    private int r(int i) {
        return i == 12 && (reg[13] & 0x4000) != 0 ? 16 : i;
    }

    private int word(int a) {
        return (mem[a & 0xFFFE] & 0xFF) << 8 | mem[a | 1] & 0xFF;
    }

    private void push(int v) {
        int a = reg[r(12)] = reg[r(12)] - 2 & 0xFFFF;
        mem[a & 0xFFFE] = (byte) (v >> 8);
        mem[a | 1] = (byte) v;
    }

    private int pop() {
        int v = word(reg[r(12)]);
        reg[r(12)] = reg[r(12)] + 2 & 0xFFFF;
        return v;
    }

    void step() {
        eis = pc;
        int w = word(pc), f = w >> 8 & 15, a = w >> 4 & 15, b = w & 15;
        pc = pc + 2 & 0xFFFF;
        switch (w >> 12) {
            case 0:
                if (f == 1) pc = pop();
                if (f == 2) {
                    pc = pop();
                    reg[13] = pop();
                }
                if (f == 3) reg[13] |= 0x8000;
                if (f == 4) reg[13] &= 0x7FFF;
                break;
            case 1:
                alu(f, a, reg[r(b)]);
                break;
            case 2:
                alu(f, a, f >= 12 ? b : (b ^ 8) - 8 & 0xFFFF);
                break;
            case 3:
                move(f, r(a), r(b));
                break;
            case 4:
                reg[r(f)] = (byte) w & 0xFFFF;
                break;
            case 5:
                reg[r(f)] = (w & 0xFF) << 8 | reg[r(f)] & 0xFF;
                break;
            case 6:
                if (condition(f)) pc = pc + 2 * (byte) w & 0xFFFF;
                break;
            case 8:
                push(pc);
                // and jumps
            case 7:
                pc = pc + 2 * (w << 20 >> 20) & 0xFFFF;
                break;
        }
    }

    private void move(int f, int a, int b) {
        switch (f) {
            case 0: reg[a] = reg[b]; break;
            case 1: reg[a] = word(reg[b]); break;
            case 2: mem[reg[a] & 0xFFFE] = (byte) (reg[b] >> 8); mem[reg[a] | 1] = (byte) reg[b]; break;
            case 3: reg[a] = mem[reg[b]] & 0xFF; break;
            case 4: mem[reg[a]] = (byte) reg[b]; break;
            case 5: reg[a] = reg[16]; break;
            case 6: reg[16] = reg[b]; break;
            case 7: push(reg[b]); break;
            case 8: reg[a] = pop(); break;
            case 10: push(pc); // and jumps
            case 9: pc = reg[b]; break;
        }
    }

    private void alu(int f, int a, int y) {
        int x = reg[r(a)], re = reg[13], c = re >> 2 & 1, res;
        short sx = (short) x, sy = (short) y;
        if (f == 15) return;
        if (f <= 4) {
            int u = f < 2 ? x + y + (f == 1 ? c : 0) : x - y - (f == 3 ? c : 0);
            res = u & 0xFFFF;
            boolean v = f < 2 ? ((x ^ res) & (y ^ res) & 0x8000) != 0 : ((x ^ y) & (x ^ res) & 0x8000) != 0;
            re = re & ~0xC | (u >> 16 != 0 ? 4 : 0) | (v ? 8 : 0);
        } else if (f == 5) {
            res = sx * sy & 0xFFFF;
            re = re & ~8 | (sx * sy != (short) (sx * sy) ? 8 : 0);
        } else if (f <= 7) {
            if (sy == 0) return;
            res = (f == 6 ? sx / sy : sx % sy) & 0xFFFF;
        } else if (f <= 11) {
            res = f == 8 || f == 11 ? x & y : f == 9 ? x | y : x ^ y;
        } else {
            int n = y & 15;
            res = (f == 12 ? x << n : f == 13 ? x >>> n : sx >> n) & 0xFFFF;
            if (n > 0) re = re & ~4 | (f == 12 ? x >> 16 - n : (f == 13 ? x : sx) >> n - 1) << 2 & 4;
        }
        reg[13] = re & ~3 | (res == 0 ? 1 : 0) | (res & 0x8000) >> 14;
        if (f != 4 && f != 11) reg[r(a)] = res;
    }

    private boolean condition(int f) {
        int re = reg[13];
        boolean z = (re & 1) != 0, n = (re & 2) != 0, c = (re & 4) != 0, v = (re & 8) != 0;
        boolean[] t = {z, !z, n, !n, c, !c, v, !v, !z && n == v, n == v, n != v, z || n != v, false, false, false, false};
        return t[f];
    }
}
