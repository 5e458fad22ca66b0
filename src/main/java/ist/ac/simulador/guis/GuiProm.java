package ist.ac.simulador.guis;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.modules.IMemDefinition;
import ist.ac.simulador.nucleo.SModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Window of a ROM or RAM: its words, to view and edit, loaded from or saved to a memory file.
 * The file loaded last is the module's config file (CF= in the circuit), read again when the
 * circuit is opened and when the memory is reset.
 * <p>
 * Memory file: plain text, one word per line, "ADDRESS VALUE" both in hexadecimal (e.g.
 * "1F 2A3"); blank lines and anything after '#' are ignored, and words not listed are 0.
 */
public class GuiProm extends Gui {

    private final AbstractTableModel words = new AbstractTableModel() {
        public int getRowCount() {
            // One row per address, 2^addressBits. With no module there are no rows.
            return mem() == null ? 0 : 1 << mem().getAddressBits();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int col) {
            return col == 0 ? "Address" : "Value";
        }

        public Object getValueAt(int row, int col) {
            // Both columns are uppercase hex.
            return Long.toHexString(col == 0 ? row : mem().getValueAt(row)).toUpperCase();
        }

        public boolean isCellEditable(int row, int col) {
            return col == 1;
        }

        public void setValueAt(Object v, int row, int col) {
            try {
                // A value that is not hex is reported and the word keeps its value.
                mem().setValueAt(row, Long.parseLong(v.toString().trim(), 16));
            } catch (NumberFormatException e) {
                reportMsg("Not a hexadecimal number: " + v);
            }
        }
    };

    public GuiProm() {
        super(IMemDefinition.class);
        getContentPane().add(new JScrollPane(new JTable(words)));
        JButton load = new JButton("Load...");
        load.addActionListener(e -> choose(true));
        JButton save = new JButton("Save...");
        save.addActionListener(e -> choose(false));
        JPanel buttons = new JPanel();
        buttons.add(load);
        buttons.add(save);
        getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
        setSize(260, 400);
    }

    private IMemDefinition mem() {
        return (IMemDefinition) getBaseElement();
    }

    private void choose(boolean load) {
        JFileChooser chooser = new JFileChooser(".");
        // Preselects the current config file. The cast requires the module to be an SModule.
        String name = ((SModule) mem()).getConfigFileName();
        if (name != null) {
            chooser.setSelectedFile(new File(name));
        }
        if ((load ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this)) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            if (load) {
                load(chooser.getSelectedFile());
            } else {
                save(chooser.getSelectedFile());
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage());
        }
    }

    /** Fills the memory from a memory file, which becomes the module's config file. */
    public void load(File f) throws IOException {
        IMemDefinition m = mem();
        // Every word is cleared first, so words not listed in the file end up 0.
        for (long a = 0; a < 1L << m.getAddressBits(); a++) {
            m.setValueAt(a, 0);
        }
        BufferedReader in = new BufferedReader(new FileReader(f));
        try {
            String line;
            for (int n = 1; (line = in.readLine()) != null; n++) {
                int c = line.indexOf('#');
                // Drops everything after '#' and splits on whitespace. A blank or comment-only
                // line gives an empty t[0].
                String[] t = (c < 0 ? line : line.substring(0, c)).trim().split("\\s+");
                if (t[0].isEmpty()) {
                    continue;
                }
                try {
                    // A missing value or bad hex throws; it is reported with its line number.
                    // Words before it stay loaded and the config file name is not changed. Extra
                    // tokens are ignored.
                    m.setValueAt(Long.parseLong(t[0], 16), Long.parseLong(t[1], 16));
                } catch (RuntimeException e) {
                    throw new IOException(f.getName() + ": line " + n + " is not \"ADDRESS VALUE\"");
                }
            }
        } finally {
            // Closed even when a line fails.
            in.close();
        }
        ((SModule) m).setConfigFileName(f.getPath());
        refresh();
    }

    /** Writes the memory to a memory file, which becomes the module's config file. */
    public void save(File f) throws IOException {
        IMemDefinition m = mem();
        int[] all = new int[1 << m.getAddressBits()];
        for (int a = 0; a < all.length; a++) {
            all[a] = (int) m.getValueAt(a);
        }
        save(f, 0, all);
        ((SModule) m).setConfigFileName(f.getPath());
    }

    /** Writes words as a memory file, the first at address. */
    public static void save(File f, int address, int[] words) throws IOException {
        PrintWriter w = new PrintWriter(f);
        for (int i = 0; i < words.length; i++) {
            // Zero words are skipped, since load treats absent words as 0. Words {0, 0x2A3} from
            // 0x1E write only "1F 2A3".
            if (words[i] != 0) {
                w.println(Integer.toHexString(address + i).toUpperCase() + " "
                        + Integer.toHexString(words[i]).toUpperCase());
            }
        }
        w.close();
        // PrintWriter does not throw on write errors; checkError reports them after the close.
        if (w.checkError()) {
            throw new IOException("Can't write " + f);
        }
    }

    private void refresh() {
        // The table is notified on the event thread.
        SwingUtilities.invokeLater(() -> words.fireTableDataChanged());
    }

    /** After the memory is cleared: its config file is read again. */
    @Override
    public void reset() {
        // Reloads the config file. A load error is reported, and the memory stays as load left it.
        String name = mem() == null ? null : ((SModule) mem()).getConfigFileName();
        if (name != null) {
            try {
                load(new File(name));
            } catch (IOException ex) {
                reportMsg(ex.getMessage());
            }
        }
        refresh();
    }

    @Override
    public void wake() {
        refresh();
    }
}
