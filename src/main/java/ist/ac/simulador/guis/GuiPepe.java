/*
 * Drives a 16-bit Pepe from a window: a chosen source file is parsed by the processor's own
 * parser, and its blocks are written into memory. The kept parser then maps source lines to
 * addresses and back, which the listing, the breakpoints and the current-line highlight all depend
 * on, so open clears it and a successful assemble sets it. Run, step and breakpoint toggling
 * register one step listener on the element's simulator. After each simulation time that listener
 * looks for an instruction end or a breakpoint address and then halts both the clock and the
 * simulator. wake redraws the registers and flags and moves the highlight to the line at the
 * processor's pointer.
 */
package ist.ac.simulador.guis;

import ist.ac.simulador.application.GException;
import ist.ac.simulador.application.Gui;
import ist.ac.simulador.assembler.IParser;
import ist.ac.simulador.modules.IPepe;
import ist.ac.simulador.nucleo.SElement;
import ist.ac.simulador.nucleo.Simulator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Window of a 16-bit Pepe: opens a source, assembles it and writes its blocks into the processor;
 * shows the registers, the flags and, marked, the source line at the current address. Run, stop,
 * step (one instruction) and breakpoints only where the processor has a debug interface.
 */
public class GuiPepe extends Gui {

    /** Tabs of the window; the first holds the program and the registers. */
    protected final JTabbedPane tabs = new JTabbedPane();
    private final DefaultListModel<String> source = new DefaultListModel<String>();
    private final JList<String> lines = new JList<String>(source);
    private final JTextArea registers = new JTextArea(9, 34);
    private final JTextArea messages = new JTextArea(3, 40);
    private final JButton run = new JButton("Run");
    private final JButton stop = new JButton("Stop");
    private final JButton step = new JButton("Step");
    private final JButton breakpoint = new JButton("Breakpoint");
    /**
     * Holds addresses, not line numbers. It is a concurrent set because checkBreak iterates it on
     * the simulator's thread while button clicks change it on the event thread.
     */
    private final Set<Integer> breakpoints = ConcurrentHashMap.newKeySet();
    /**
     * A single instance is kept so that exactly this object can later be removed from a simulator.
     */
    private final Runnable listener = this::checkBreak;
    private File file;
    private IParser parser;
    /**
     * The simulator the listener is registered with now; listen moves the registration when the
     * base element's simulator changes.
     */
    private Simulator listening;
    /**
     * Written on the event thread by go, and read and cleared on the simulator's thread by
     * checkBreak.
     */
    private volatile boolean stepping;
    /**
     * Zero-based list index of the source line at the processor's pointer, -1 when there is none;
     * the renderer paints that row yellow unless it is selected.
     */
    private int current = -1;

    public GuiPepe() {
        this(IPepe.class);
    }

    protected GuiPepe(Class cls) {
        super(cls);
        JButton open = new JButton("Open"), assemble = new JButton("Assemble");
        JPanel buttons = new JPanel();
        for (JButton b : new JButton[] {open, assemble, run, stop, step, breakpoint}) {
            buttons.add(b);
            // Only Open and Assemble start enabled; setBaseElement enables the other four when the
            // processor has a debug interface.
            b.setEnabled(b == open || b == assemble);
        }
        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        lines.setFont(mono);
        registers.setFont(mono);
        registers.setEditable(false);
        messages.setEditable(false);
        lines.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object v, int i, boolean s, boolean f) {
                super.getListCellRendererComponent(l, v, i, s, f);
                if (i == current && !s) setBackground(Color.YELLOW);
                return this;
            }
        });
        tabs.addTab("Program", new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(lines), registers));
        getContentPane().add(buttons, BorderLayout.NORTH);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(new JScrollPane(messages), BorderLayout.SOUTH);
        open.addActionListener(e -> open());
        assemble.addActionListener(e -> assemble());
        run.addActionListener(e -> go(false));
        step.addActionListener(e -> go(true));
        stop.addActionListener(e -> pepe().setClockState(false));
        breakpoint.addActionListener(e -> toggleBreakpoint(lines.getSelectedIndex() + 1));
        setSize(760, 420);
    }

    private IPepe pepe() {
        return (IPepe) getBaseElement();
    }

    @Override
    public void setBaseElement(SElement e) throws GException {
        super.setBaseElement(e);
        boolean debug = e != null && pepe().hasDebgInterface();
        run.setEnabled(debug);
        stop.setEnabled(debug);
        step.setEnabled(debug);
        breakpoint.setEnabled(debug);
    }

    private void open() {
        JFileChooser chooser = new JFileChooser(file);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
            // The old parser's addresses belong to another file, so the listing shows no addresses
            // until it is assembled again.
            parser = null;
            breakpoints.clear();
            show(null);
        }
    }

    /** Assembles the source and writes each of its blocks into the processor. */
    private void assemble() {
        // If there is no file, open is offered first; if that is cancelled, file stays null and
        // the next line returns.
        if (file == null) open();
        if (file == null || pepe() == null) return;
        IParser p = pepe().getParser();
        try {
            if (!p.parse(file)) {
                messages.setText(String.join("\n", p.getErrors()));
                return;
            }
        } catch (IOException ex) {
            messages.setText(ex.toString());
            return;
        }
        // The parser is kept only after a parse without errors, so address lookups match the code
        // actually written.
        parser = p;
        breakpoints.clear();
        int words = 0;
        for (int b = 0; b < p.getNumberOfBlocks(); b++) {
            pepe().writeThisCode(p.getBlock(b), p.getBlockAddress(b));
            // Sums the words of all blocks; blocks of 10 and 4 words report "14 words written".
            words += p.getBlock(b).length;
        }
        messages.setText(file.getName() + ": " + words + " words written");
        show(null);
    }

    /** Lists the source, with the address of each line that has code and * on breakpoints. */
    private void show(Integer selected) {
        try {
            // ISO-8859-1 maps every byte to a character, so decoding cannot fail whatever the
            // file's real encoding.
            List<String> text = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
            source.clear();
            for (int l = 1; l <= text.size(); l++) {
                int a = address(l);
                // Each row holds a '*' or space, then four hex digits and a space or five spaces,
                // then a space and the text; a breakpoint line at 0x0102 starts "*0102  ".
                source.addElement((breakpoints.contains(a) ? "*" : " ") + (a < 0 ? "     " : String.format("%04X ", a))
                        + " " + text.get(l - 1));
            }
            // Rebuilding the model drops the selection, so toggleBreakpoint passes l - 1 to keep
            // the toggled line selected.
            if (selected != null) lines.setSelectedIndex(selected);
            wake();
        } catch (IOException ex) {
            messages.setText(ex.toString());
        }
    }

    /** Address of the first word of source line l, -1 if it has none. */
    private int address(int l) {
        for (int b = 0; parser != null && b < parser.getNumberOfBlocks(); b++) {
            for (int i = 0; i < parser.getBlock(b).length; i++) {
                // Word i of a block sits at the block address plus 2 * i; the search goes in block
                // order and returns the first match, so a line spanning several words gets its
                // lowest address.
                if (parser.getLineOfAddress(parser.getBlockAddress(b) + 2 * i) == l) {
                    return parser.getBlockAddress(b) + 2 * i;
                }
            }
        }
        return -1;
    }

    private void toggleBreakpoint(int l) {
        int a = address(l);
        if (a < 0) return;
        // remove returns false when the address is absent, so this one call toggles it.
        if (!breakpoints.remove(a)) breakpoints.add(a);
        // Registers the listener now, so a new breakpoint is checked even if the run starts
        // elsewhere.
        listen();
        show(l - 1);
    }

    /** Lets the processor's clock run, to the next instruction if step. */
    private void go(boolean step) {
        Simulator sim = listen();
        if (sim == null) return;
        pepe().isOn(-1); // forgets an instruction end not yet reported
        // Set before the clock starts, because checkBreak reads it on the simulator's thread.
        stepping = step;
        pepe().setClockState(true);
        sim.start();
    }

    private Simulator listen() {
        Simulator sim = getBaseElement() == null ? null : getBaseElement().getSimulator();
        // Compares references, so repeated calls never add a second copy of the listener.
        if (sim != listening) {
            if (listening != null) listening.removeStepListener(listener);
            if (sim != null) sim.addStepListener(listener);
            listening = sim;
        }
        return sim;
    }

    /** Runs on the simulator's thread after each simulation time. */
    private void checkBreak() {
        IPepe p = pepe();
        if (p == null) return;
        // Stepping stops only at an instruction end; running stops only at a breakpoint, since
        // every breakpoint test is false while stepping.
        boolean hit = stepping && p.isOn(-1);
        for (int b : breakpoints) {
            hit |= !stepping && p.isOn(b);
        }
        if (hit) {
            stepping = false;
            // The clock is halted too, so a later start does not resume the program until go turns
            // it on again.
            p.setClockState(false);
            getBaseElement().getSimulator().stop();
        }
    }

    @Override
    public void wake() {
        IPepe p = pepe();
        if (p == null) return;
        listen();
        StringBuilder t = new StringBuilder(String.format("PC  %04X   EIS %04X%nSSP %04X   USP %04X%n%n",
                p.getIP(), p.getEIS(), p.getSSP(), p.getUSP()));
        for (int i = 0; i < 16; i++) {
            // Prints four registers per line, R0 to R15.
            t.append(String.format("R%-2d %04X%s", i, p.getREG(i), i % 4 == 3 ? "\n" : "   "));
        }
        int f = p.getFlags();
        // Bits 0 to 4 of the flags are Z, N, C, V and O; f = 0x05 shows Z 1 N 0 C 1 V 0 O 0.
        t.append(String.format("%nRE  %04X   Z %d  N %d  C %d  V %d  O %d", f, f & 1, f >> 1 & 1, f >> 2 & 1,
                f >> 3 & 1, f >> 4 & 1));
        registers.setText(t.toString());
        // Converts the parser's one-based line number into a list index.
        current = parser == null ? -1 : parser.getLineOfAddress(p.getPointer()) - 1;
        if (current >= 0) lines.ensureIndexIsVisible(current);
        lines.repaint();
    }
}
