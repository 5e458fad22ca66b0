/*
 * Builds the dialog once: label/field rows on top, the port names in the middle and Ok and Cancel
 * below. update copies the module's name, word size and port names into the widgets. apply, run
 * only by Ok, writes the name and word size back. Cancel just hides the window, so edits are
 * dropped and the next update reloads the module. Subclasses add rows with addField and extend
 * update and apply.
 */
package ist.ac.simulador.confguis;

import ist.ac.simulador.application.AppPortProperties;
import ist.ac.simulador.nucleo.SElement;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Property dialog of a module: its name, its word size and its ports; a click on a port opens
 * the port table of the module. Subclasses add their own fields with addField.
 */
public class GuiModuleProperties extends ConfigGui {

    /**
     * Zero rows with two columns: each label/field pair becomes one row, in the order the pairs
     * are added.
     */
    private final JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
    private final JTextField name = new JTextField(12);
    /**
     * Protected so a subclass can disable it; apply writes the word size only while this is
     * enabled.
     */
    protected final JComboBox<Integer> numberOfBits = new JComboBox<Integer>();
    private final JLabel numberOfBitsLabel = new JLabel("Number of Bits");
    private final JList<String> portsList = new JList<String>();

    public GuiModuleProperties() {
        setTitle("Properties");
        // The items are boxed Integers from 1 to MAX_WORD_SIZE, so update can select one by the
        // module's word size.
        for (int i = 1; i <= SElement.MAX_WORD_SIZE; i++) {
            numberOfBits.addItem(i);
        }
        addField("Name", name);
        fields.add(numberOfBitsLabel);
        fields.add(numberOfBits);
        portsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                if (portsList.getSelectedValue() != null) {
                    // Opens the port table of the whole module, whichever port was clicked.
                    new AppPortProperties((SModule) getElement()).setVisible(true);
                }
            }
        });
        JScrollPane ports = new JScrollPane(portsList);
        ports.setBorder(javax.swing.BorderFactory.createTitledBorder("Ports"));
        JButton ok = new JButton("Ok");
        ok.addActionListener(e -> {
            apply();
            setVisible(false);
        });
        JButton cancel = new JButton("Cancel");
        // Hides the dialog without apply; the window is reused rather than disposed.
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(ports, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(300, 360);
    }

    protected void addField(String label, JComponent field) {
        fields.add(new JLabel(label));
        fields.add(field);
    }

    /** For modules whose word size is no property of theirs. */
    protected void hideNumberOfBits() {
        fields.remove(numberOfBitsLabel);
        fields.remove(numberOfBits);
        // Disabling it, not just removing it, is what keeps apply from writing the word size.
        numberOfBits.setEnabled(false);
    }

    /** Reads a whole number typed in a field, or gives dflt. */
    protected static int valueOf(JTextField f, int dflt) {
        try {
            // Surrounding blanks are ignored: " 12 " gives 12, while "1.5" or an empty field gives
            // dflt.
            return Integer.parseInt(f.getText().trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    @Override
    public void update() {
        // The element must be an SModule; getPorts gives Objects that are each cast to SPort
        // below.
        SModule module = (SModule) getElement();
        name.setText(module.getName());
        numberOfBits.setSelectedItem(module.getWordSize());
        Object[] ports = module.getPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            names[i] = ((SPort) ports[i]).getName();
        }
        portsList.setListData(names);
    }

    /** Writes the dialog's values back to the module. */
    protected void apply() {
        SModule module = (SModule) getElement();
        module.setName(name.getText());
        // setWordSize is skipped when the selection equals the current size.
        if (numberOfBits.isEnabled() && !numberOfBits.getSelectedItem().equals(module.getWordSize())) {
            module.setWordSize((Integer) numberOfBits.getSelectedItem());
        }
    }
}
