package ist.ac.simulador.guis;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.assembler.IParser;
import ist.ac.simulador.assembler.pepe8.Instruction;
import ist.ac.simulador.modules.ModulePepe8;
import ist.ac.simulador.nucleo.Simulator;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Window of the PEPE-8: its registers (editable), the program read back from the instruction ROM
 * with the next instruction selected, a breakpoint, and the assembler.
 */
public class GuiPepe8 extends Gui {

    private final JTextField acc = new JTextField(3);
    private final JTextField pc = new JTextField(3);
    private final JCheckBox z = new JCheckBox("Z");
    private final JCheckBox n = new JCheckBox("N");
    private final JTextField breakAt = new JTextField(3);
    private final DefaultListModel<String> listing = new DefaultListModel<String>();
    private final JList<String> list = new JList<String>(listing);
    private int[] rom;
    /**
     * Set on the simulator's thread inside onSimulator and read by wake on the event thread.
     */
    private volatile boolean reading = false;
    /** Address to stop at, -1 for none. */
    private volatile int breakpoint = -1;
    private Simulator listened;

    /** Stops the simulation when the instruction at the breakpoint is the next to execute. */
    private final Runnable breaker = new Runnable() {
        public void run() {
            ModulePepe8 p = pepe();
            // Checked after each simulation time. Only the simulator is stopped.
            if (breakpoint >= 0 && p != null && p.isOn(breakpoint)) {
                p.getSimulator().stop();
            }
        }
    };

    public GuiPepe8() {
        super(ModulePepe8.class);
        JPanel regs = new JPanel();
        regs.add(new JLabel("A"));
        regs.add(acc);
        regs.add(new JLabel("PC"));
        regs.add(pc);
        regs.add(z);
        regs.add(n);
        regs.add(new JLabel("Break at"));
        regs.add(breakAt);
        // A is register 0.
        acc.addActionListener(e -> edit(acc, v -> pepe().setREG(0, v)));
        pc.addActionListener(e -> edit(pc, v -> pepe().setIP(v)));
        z.addActionListener(e -> flag(z, ModulePepe8.fZ));
        n.addActionListener(e -> flag(n, ModulePepe8.fN));
        breakAt.addActionListener(e -> setBreakpoint());
        list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        list.setVisibleRowCount(16);
        JPanel buttons = new JPanel();
        JButton assemble = new JButton("Assemble...");
        assemble.addActionListener(e -> assemble());
        JButton read = new JButton("Read ROM");
        read.addActionListener(e -> readRom());
        buttons.add(assemble);
        buttons.add(read);
        getContentPane().add(regs, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private ModulePepe8 pepe() {
        return (ModulePepe8) getBaseElement();
    }

    /**
     * Runs r on the simulator's thread at the end of the current simulation time, or at once when
     * the simulation is not running.
     */
    private void onSimulator(final Runnable r) {
        // Needs an attached module: pepe() is not checked for null here.
        final Simulator s = pepe().getSimulator();
        if (s == null || !s.isRunning()) {
            r.run();
            return;
        }
        s.addStepListener(new Runnable() {
            public void run() {
                // Removes itself first, so r runs exactly once.
                s.removeStepListener(this);
                r.run();
                // The listener runs on the simulator's thread, so the window is refreshed on the
                // event thread.
                SwingUtilities.invokeLater(GuiPepe8.this::wake);
            }
        });
        // A simulator with nothing to do takes no step; the clock port, whose own update does
        // nothing, makes it take one now.
        pepe().getClock().setModified();
    }

    private void edit(JTextField f, java.util.function.IntConsumer set) {
        try {
            // The text is parsed as hex before anything is queued, so a bad entry only beeps and
            // changes nothing.
            int v = Integer.parseInt(f.getText().trim(), 16);
            onSimulator(() -> set.accept(v));
        } catch (NumberFormatException ex) {
            java.awt.Toolkit.getDefaultToolkit().beep();
        }
        // Rewrites the field with the register's current value. While the simulation runs, the new
        // value shows at the refresh queued by onSimulator.
        wake();
    }

    private void flag(JCheckBox b, int flag) {
        // Read now on the event thread, since the lambda may run later on the simulator's thread.
        boolean on = b.isSelected();
        onSimulator(() -> {
            if (on) {
                pepe().setFlag(flag);
            } else {
                pepe().resetFlag(flag);
            }
        });
    }

    /** An empty field clears the breakpoint. */
    private void setBreakpoint() {
        try {
            String t = breakAt.getText().trim();
            // Kept to 8 bits: "1FF" sets FF. A bad number beeps and keeps the previous breakpoint.
            breakpoint = t.isEmpty() ? -1 : Integer.parseInt(t, 16) & 0xff;
        } catch (NumberFormatException ex) {
            java.awt.Toolkit.getDefaultToolkit().beep();
        }
        listen();
        // Rebuilds the listing to move the * marker.
        showListing();
    }

    private void listen() {
        Simulator s = pepe().getSimulator();
        // Adds the breaker once per simulator.
        if (s != null && s != listened) {
            s.addStepListener(breaker);
            listened = s;
        }
    }

    /**
     * Assembles a source file and, without errors, writes the program beside it as a memory file
     * (name.mem) to load into the instruction ROM.
     */
    private void assemble() {
        JFileChooser chooser = new JFileChooser(".");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File src = chooser.getSelectedFile();
        IParser parser = pepe().getParser();
        try {
            if (!parser.parse(src)) {
                JOptionPane.showMessageDialog(this, String.join("\n", parser.getErrors()),
                        src.getName(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Drops the last extension: "prog.asm" gives "prog.mem". A name without a dot just
            // gains ".mem".
            File out = new File(src.getParent(), src.getName().replaceFirst("\\.[^.]*$", "") + ".mem");
            // Only block 0 is written.
            GuiProm.save(out, parser.getBlockAddress(0), parser.getBlock(0));
            JOptionPane.showMessageDialog(this, "Program written to " + out
                    + "\nLoad it into the instruction ROM.");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.toString(), src.getName(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The processor reads the whole ROM, one word each 100 time units, while the simulation runs;
     * it then restarts from address 0.
     */
    private void readRom() {
        if (pepe().getSimulator() == null) {
            JOptionPane.showMessageDialog(this, "Start the simulation first.");
            return;
        }
        // With rom null, neither showListing nor the selection in wake touch the list until
        // reading ends.
        rom = null;
        listing.clear();
        listing.addElement("reading the ROM...");
        // The buffer is one word shorter than the ROM, so the processor stops before it stores
        // the word of the last address, and the listing ends one word short of the ROM.
        final int[] buf = new int[(1 << pepe().getAddressBits()) - 1];
        onSimulator(() -> {
            // rom and reading are set on the simulator's thread, right after the processor is told
            // to write code.
            pepe().writeThisCode(buf, pepe().getStartAddress());
            rom = buf;
            reading = true;
        });
    }

    private void showListing() {
        if (rom == null) {
            return;
        }
        listing.clear();
        for (int a = 0; a < rom.length; a++) {
            listing.addElement(String.format("%s%02X  %03X  %s", a == breakpoint ? "*" : " ", a,
                    rom[a], Instruction.disassemble(rom[a])));
        }
    }

    /** Refreshes from the processor; while it runs, this overwrites what is being typed. */
    @Override
    public void wake() {
        ModulePepe8 p = pepe();
        if (p == null) {
            return;
        }
        // Reading is over once the processor no longer writes code. Only then is the listing
        // built.
        if (reading && !p.isWritingCode()) {
            reading = false;
            showListing();
        }
        listen();
        acc.setText(String.format("%02X", p.getREG(0)));
        pc.setText(String.format("%02X", p.getIP()));
        z.setSelected((p.getFlags() & ModulePepe8.fZ) != 0);
        n.setSelected((p.getFlags() & ModulePepe8.fN) != 0);
        // Selects only while the listing has a row for the IP. During reading it holds just the
        // placeholder row.
        if (!reading && rom != null && p.getIP() < listing.size()) {
            list.setSelectedIndex(p.getIP());
            list.ensureIndexIsVisible(p.getIP());
        }
    }

    /** A reset of the processor refreshes the window and leaves it showing. */
    @Override
    public void reset() {
        // Deferred with invokeLater, so it runs on the event thread whatever thread calls reset.
        SwingUtilities.invokeLater(this::wake);
    }
}
