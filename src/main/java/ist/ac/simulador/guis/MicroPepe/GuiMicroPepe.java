/*
 * Extends the Pepe window with editors for the micro-programmed processor's control stores and a
 * live view of its inside. setBaseElement builds the extra tabs once, and their tables read and
 * write the module through lambdas. Every table model is kept in models, so reset can refresh them
 * all on the Swing thread after each load, save or action passed through run. wake moves the MPC
 * selection in each microcode table, copies the pipeline bit of AUX0 into the check box and
 * refreshes the schematic. It also hooks the written listener onto whichever simulator the module
 * has at that moment.
 */
package ist.ac.simulador.guis.MicroPepe;

import ist.ac.simulador.application.GException;
import ist.ac.simulador.guis.GuiPepe;
import ist.ac.simulador.modules.MicroPepe.IValue;
import ist.ac.simulador.modules.MicroPepe.PepeAlu;
import ist.ac.simulador.modules.MicroPepe.PepeMicroCode;
import ist.ac.simulador.modules.ModuleMicroPepe;
import ist.ac.simulador.nucleo.SElement;
import ist.ac.simulador.nucleo.Simulator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Window of the micro-programmed Pepe: the 16-bit Pepe's window (a program it writes into the
 * memory runs from the start once written), plus Restart (the processor back to its start
 * address), the microcode by family, the mapping ROM, the label memory, the auxiliary registers
 * with the pipeline switch, and the schematic, whose dots show the signals of each stage.
 */
public class GuiMicroPepe extends GuiPepe implements IWake {

  private ModuleMicroPepe pepe;
  private final List<AbstractTableModel> models = new ArrayList<AbstractTableModel>();
  private final List<JTable> micro = new ArrayList<JTable>();
  private final JLabel mpc = new JLabel();
  private final JCheckBox pipeline = new JCheckBox("Pipeline");
  private MicroPepeSchematic schematic;
  private Simulator listening;
  /**
   * The isWritingCode value seen on the previous step, so written can spot the moment writing
   * ends.
   */
  private boolean writing;
  /**
   * Runs on every simulator step and resets the blocks only when isWritingCode goes from true to
   * false; for example, readings true, true, false cause exactly one reset, on the third step.
   */
  private final Runnable written = () -> {
    if (writing && !pepe.isWritingCode()) resetBlocks();
    writing = pepe.isWritingCode();
  };

  public GuiMicroPepe() {
    super(ModuleMicroPepe.class);
  }

  /**
   * Lets load, save and restart actions throw checked exceptions, which run turns into a message
   * dialog.
   */
  private interface Task {
    void run() throws Exception;
  }

  /** A table of rows x names.length cells, the last column editable through set. */
  private AbstractTableModel table(int rows, String[] names, java.util.function.BiFunction<Integer, Integer, Object> get,
      java.util.function.BiConsumer<Integer, String> set) {
    // Rows and columns are fixed here; get is asked for every cell as (row, column), while set
    // gets only the row and the trimmed text of the edited last column.
    AbstractTableModel m = new AbstractTableModel() {
      public int getRowCount() {
        return rows;
      }

      public int getColumnCount() {
        return names.length;
      }

      public String getColumnName(int c) {
        return names[c];
      }

      public Object getValueAt(int r, int c) {
        return get.apply(r, c);
      }

      public boolean isCellEditable(int r, int c) {
        return c == names.length - 1;
      }

      public void setValueAt(Object v, int r, int c) {
        // Bad hex input throws NumberFormatException, which is dropped, so the following refresh
        // simply shows the old value again; other exceptions still propagate.
        try {
          set.accept(r, v.toString().trim());
        } catch (NumberFormatException e) {
        }
        fireTableDataChanged();
      }
    };
    // Registering the model lets reset refresh this table together with the microcode tables.
    models.add(m);
    return m;
  }

  /** A tab: Load... and Save... of a file (named for the current mode), over the view. */
  private JPanel tab(java.awt.Component view, Consumer<String> name, Task load, Task save) {
    JPanel p = new JPanel(new BorderLayout()), bar = new JPanel();
    JButton l = new JButton("Load..."), s = new JButton("Save...");
    l.addActionListener(e -> file(false, name, load));
    s.addActionListener(e -> file(true, name, save));
    bar.add(l);
    bar.add(s);
    p.add(bar, BorderLayout.NORTH);
    p.add(view, BorderLayout.CENTER);
    return p;
  }

  private void file(boolean save, Consumer<String> name, Task task) {
    JFileChooser c = new JFileChooser();
    // A cancelled dialog does nothing; otherwise the chosen path is stored as the file name for
    // the current mode before the task runs, so the task works on that file.
    if ((save ? c.showSaveDialog(this) : c.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION) return;
    name.accept(c.getSelectedFile().getPath());
    run(task);
  }

  /**
   * A failure shows only its message; reset runs either way, so the tables show whatever state the
   * module is left in.
   */
  private void run(Task task) {
    try {
      task.run();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage());
    }
    reset();
  }

  /**
   * At least two upper-case hex digits, for example 10 gives "0A" and 300 gives "12C".
   */
  private static String hex(int v) {
    return String.format("%02X", v);
  }

  @Override
  public void setBaseElement(SElement e) throws GException {
    super.setBaseElement(e);
    // Only the first non-null element builds the tabs; later calls go only through super, so no
    // tab is added twice.
    if (e == null || pepe != null) return;
    pepe = (ModuleMicroPepe) e;
    PepeMicroCode code = pepe.getMicrocode();
    JTabbedPane families = new JTabbedPane();
    for (int f = 0; f < PepeMicroCode.getNFamilies(); f++) {
      MicrocodeTableModel m = new MicrocodeTableModel(code, f);
      models.add(m);
      JTable t = new JTable(m);
      t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      t.getColumnModel().getColumn(2).setPreferredWidth(280);
      micro.add(t);
      families.addTab(PepeMicroCode.getFamilyName(f), new JScrollPane(t));
    }
    JPanel view = new JPanel(new BorderLayout());
    view.add(mpc, BorderLayout.NORTH);
    view.add(families, BorderLayout.CENTER);
    tabs.addTab("Microcode", tab(view, pepe::setMicroFileName, pepe::loadMicro, pepe::saveMicro));
    // Row r is the value of bits 15-8 of an instruction; the name and address columns both come
    // from the micro-address stored at r, and an edit stores the typed text as hex.
    tabs.addTab("Mapping ROM", tab(new JScrollPane(new JTable(table(pepe.getMappingRom().getSize(), new String[] {"Bits 15-8", "Name", "Micro-address"},
        (r, c) -> c == 0 ? hex(r) : c == 1 ? code.getNamefor(pepe.getMappingRom().get(r)) : hex(pepe.getMappingRom().get(r)),
        (r, v) -> pepe.getMappingRom().set(r, Integer.parseInt(v, 16))))), pepe::setMappingFileName, pepe::loadMap,
        pepe::saveMap));
    tabs.addTab("Labels", tab(new JScrollPane(new JTable(table(16, new String[] {"Label", "Name", "Micro-address"},
        (r, c) -> c == 0 ? "" + r : c == 1 ? code.getNamefor(pepe.getLabelMem(r)) : hex(pepe.getLabelMem(r)),
        (r, v) -> pepe.setLabelMem(r, Integer.parseInt(v, 16))))), pepe::setLabelFileName, pepe::loadLabel,
        pepe::saveLabel));
    JPanel aux = new JPanel(new BorderLayout());
    aux.add(pipeline, BorderLayout.NORTH);
    // Values are masked to 16 bits, so typing 1FFFF stores FFFF.
    aux.add(new JScrollPane(new JTable(table(5, new String[] {"Register", "Value"},
        (r, c) -> c == 0 ? "AUX" + r : String.format("%04X", pepe.getAuxReg(r)),
        (r, v) -> pepe.setAuxReg(r, Integer.parseInt(v, 16) & 0xFFFF)))), BorderLayout.CENTER);
    aux.add(new JLabel("<html>AUX0: bits 0, 2, 4, 6 INT0-3 active low; 8 CLOCK pin; 9 pipeline.<br>"
        + "AUX1, AUX2: log2 of the code and data cache lines.</html>"), BorderLayout.SOUTH);
    tabs.addTab("Auxiliary registers", aux);
    pipeline.addActionListener(x -> run(() -> {
      // Clears bit 9 (0x200) of AUX0 and sets it again from the box, leaving the other bits alone;
      // for example, 0x0105 with the box checked becomes 0x0305. The processor is then stopped and
      // reset, and load is called.
      pepe.setAuxReg(0, pepe.getAuxReg(0) & ~0x200 | (pipeline.isSelected() ? 0x200 : 0));
      restart();
      pepe.load();
    }));
    JButton restart = new JButton("Restart");
    restart.addActionListener(x -> run(this::restart));
    // The component in the NORTH slot of the content pane's BorderLayout is used as the button
    // bar, and the cast requires it to be a Container.
    Container buttons = (Container) ((BorderLayout) getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH);
    buttons.add(restart);
    tabs.addTab("Schematic", schematic = new Schematic(pepe));
  }

  /** The processor back at its start, the simulation stopped. */
  private void restart() {
    // Stops the simulation first, so no step runs while the blocks are being reset.
    if (pepe.getSimulator() != null) pepe.getSimulator().stop();
    resetBlocks();
  }

  /** Resets the inside (registers at 0; microcode and auxiliary registers kept). */
  private void resetBlocks() {
    try {
      // Invokes the no-argument reset on every public field of the module whose type is in
      // PepeAlu's package; a missing reset method or a null field becomes an
      // IllegalStateException.
      for (Field f : ModuleMicroPepe.class.getFields()) {
        if (f.getType().getPackage() == PepeAlu.class.getPackage()) f.getType().getMethod("reset").invoke(f.get(pepe));
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void wake() {
    super.wake();
    if (pepe == null) return;
    // Re-registers only when the simulator has changed, and removes written from the old one so
    // that simulator no longer calls it.
    if (pepe.getSimulator() != listening) {
      if (listening != null) listening.removeStepListener(written);
      listening = pepe.getSimulator();
      if (listening != null) listening.addStepListener(written);
    }
    // Selects and scrolls to the same row index, the MPC, in every family table.
    int a = pepe.getMPC();
    mpc.setText(String.format("MPC %02X %s   %s", a, pepe.getMicrocode().getNamefor(a), pepe.getMicrocode().getRTLfor(a)));
    for (JTable t : micro) {
      t.getSelectionModel().setSelectionInterval(a, a);
      t.scrollRectToVisible(t.getCellRect(a, 0, true));
    }
    pipeline.setSelected((pepe.getAuxReg(0) & 0x200) != 0);
    schematic.wake();
  }

  /** The microcode may have been read again: the tables follow; the window stays. */
  @Override
  public void reset() {
    // The work is queued on the Swing thread; wake runs only when the window is showing.
    SwingUtilities.invokeLater(() -> {
      for (AbstractTableModel m : models) {
        m.fireTableDataChanged();
      }
      if (isVisible()) wake();
    });
  }

  /** The stages side by side (operands, ALU, memory and write), with the dots of their signals. */
  private class Schematic extends MicroPepeSchematic {

    Schematic(ModuleMicroPepe p) {
      super(p, "micropepe.png");
    }

    private void text(int x, int y, String s) {
      JLabel l = new JLabel(s);
      l.setBounds(x, y, l.getPreferredSize().width, l.getPreferredSize().height);
      place(l);
    }

    /**
     * The name label sits 7 pixels to the right of the sensor and 8 pixels above it.
     */
    private void dot(int x, int y, String name, IValue v) {
      place(new SensorPoint(x, y, name, v));
      text(x + 7, y - 8, name);
    }

    @Override
    public void setSensors() {
      ModuleMicroPepe p = pepe;
      String[] stage = {"Fetch, operands (RMI)", "ALU (ROP)", "Memory, write (RSA)"};
      // The micro-addresses of the three stages, one column each, 240 pixels apart: the live MPC,
      // then the addresses latched for ROP and RSA.
      IValue[] at = {p.mpCtl.getMPCVal(), p.rop_mpc, p.rsa_mpc};
      for (int i = 0; i < 3; i++) {
        text(20 + 240 * i, 10, stage[i]);
        place(new LabelPoint(80 + 240 * i, 45, p.getMicrocode(), at[i]));
      }
      place(new SensorVector(20, 80, p.mpCtl));
      place(new SensorVector(260, 80, p.rop_control));
      place(new SensorVector(500, 80, p.rsa_control));
      text(32, 72, "microinstruction");
      text(272, 72, "microinstruction");
      text(512, 72, "microinstruction");
      dot(20, 120, "PC", p.mpBusca.getPC());
      dot(20, 150, "RI", p.mpBusca.getRI());
      dot(20, 180, "I_OK", p.mpBusca.getI_OK_M());
      dot(120, 120, "RMI_RI", p.rmi_ri);
      dot(120, 150, "RMI_ADD", p.rmi_add);
      dot(20, 230, "BARR_A", p.mpRB.getBARR_A());
      dot(20, 260, "BARR_B", p.mpRB.getBARR_B());
      dot(120, 230, "IND_C", p.mpRB.getIND_C_BO());
      place(new SensorVectorFlags(120, 260, p.mpRB.getSAIDA_RE()));
      text(127, 252, "RE");
      dot(260, 230, "ROP_A", p.rop_barr_a);
      dot(260, 260, "ROP_B", p.rop_barr_b);
      dot(360, 230, "ROP_C", p.rop_ind_c);
      dot(260, 300, "SAIDA_ALU", p.mpAlu.getSAIDA_ALU());
      place(new SensorVectorFlags(360, 300, p.mpAlu.getENTR_RE()));
      text(367, 292, "ENTR_RE");
      dot(500, 230, "RSA_ALU", p.rsa_saida_alu);
      dot(500, 260, "RSA_C", p.rsa_ind_c);
      dot(600, 230, "REM", p.mpWR.getREM());
      dot(600, 260, "D_SAIDA", p.mpDC.getD_SAIDA());
      dot(500, 300, "BARR_C", p.mpWR.getBARR_C());
      dot(600, 300, "SALTO", p.mpRB.getSALTO());
      dot(500, 340, "D_ESPERA", p.mpDC.getD_ESPERA());
      dot(600, 340, "MEM_ENTR", p.mpMI.getMEM_ENTR());
      dot(20, 340, "UE_EXC", p.mpExp.getUE_EXC());
      dot(120, 340, "EXC_NUM", p.mpExp.getUE_EXC_NUM());
      dot(260, 340, "INT_OK", p.mpWR.getINT_OK());
      place(new SensorCtlPoint(360, 340, PepeMicroCode.ALU, p.rop_control));
      text(367, 332, "ALU");
    }
  }
}
