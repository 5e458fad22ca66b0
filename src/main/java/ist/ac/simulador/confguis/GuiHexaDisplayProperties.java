package ist.ac.simulador.confguis;

import ist.ac.simulador.application.AppPortProperties;
import ist.ac.simulador.nucleo.SModule;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Properties of a processor: its name and its ports. The processors take no word size.
 */
public class GuiHexaDisplayProperties extends ConfigGui {

    private final JTextField name = new JTextField(15);

    public GuiHexaDisplayProperties() {
        setTitle("Properties");
        JPanel fields = new JPanel(new FlowLayout());
        fields.add(new JLabel("Name"));
        fields.add(name);
        JButton ports = new JButton("Ports...");
        ports.addActionListener(e -> new AppPortProperties((SModule) getElement()).setVisible(true));
        fields.add(ports);
        JPanel buttons = new JPanel(new FlowLayout());
        JButton ok = new JButton("Ok");
        ok.addActionListener(e -> okActionPerformed());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    @Override
    public void update() {
        name.setText(getElement().getName());
    }

    /**
     * An empty name is refused with a beep and the dialog stays open.
     */
    private void okActionPerformed() {
        if (name.getText().trim().isEmpty()) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }
        getElement().setName(name.getText().trim());
        setVisible(false);
    }
}
