/*
 * Editor window for the ports of an SModule, with one grid row per port. Each row shows the port
 * name, bit count, start bit and start connection bit, and, for input ports, whether the port is
 * tied to GND, tied to VCC or left free. The constructor reads each port into text fields and
 * combo boxes kept in arrays indexed like the port array. OK parses every row back into the same
 * ports and closes; Cancel or closing the window discards the edits.
 */
package ist.ac.simulador.application;

import ist.ac.simulador.nucleo.SInPort;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AppPortProperties extends javax.swing.JFrame {

    /**
     * The port count and port array are read from the module once. fields and fixed use the same
     * order, so row i always edits ports[i].
     */
    int nports;
    Object[] ports;
    JTextField[][] fields;
    JComboBox[] fixed;

    /**
     * Creates new form AppPortProperties
     */
    public AppPortProperties(SModule module) {
        nports = module.getPortCount();
        ports = module.getPorts();
        // Three text columns per port: bit count, start bit and start connection bit.
        fields = new JTextField[nports][3];
        fixed   = new JComboBox [nports];
        initComponents();
        ((GridLayout) jPanel1.getLayout()).setRows(nports + 1);
        // The grid's row count is reset to one header row plus one row per port. When rows are
        // fixed, GridLayout works out the columns from the component count: with 2 ports there are
        // 3 rows and 15 components, which gives 5 columns, matching the five header labels.
        for (int i = 0; i < nports; i++) {
            JLabel nomeDoPorto;
            nomeDoPorto = new JLabel(((SPort) ports[i]).getName());
            fields[i][0]= new JTextField (String.valueOf(((SPort) ports[i]).getBits()));
            fields[i][1]= new JTextField (String.valueOf(((SPort) ports[i]).getStartBit()));
            fields[i][2]= new JTextField (String.valueOf(((SPort) ports[i]).getStartConnectionBit()));
            // Only input ports can be tied to a fixed level. Any other port gets a single blank
            // entry, so OK sets it free.
            if (SInPort.class.isAssignableFrom(ports[i].getClass())) {
              fixed[i]  =new JComboBox (new String[] { "","GND","VCC"});  
              // A fixed value of -1 maps to blank and free, 0 maps to GND, and any other value
              // maps to VCC. The matching setter is also called on the port here, before OK is
              // pressed.
              switch (((SPort) ports[i]).getFixedValue()) {
                case -1 : fixed[i].setSelectedIndex(0);
                          ((SPort) ports[i]).setPortFree();
                          break;
                case 0 : fixed[i].setSelectedIndex(1);
                          ((SPort) ports[i]).setPort2Gnd();
                          break;
                default: fixed[i].setSelectedIndex(2);
                          ((SPort) ports[i]).setPort2Vcc();
                          break;
              };
              
            } else fixed[i]=new JComboBox(new String[] {""});
            // Preferred sizes are only hints; GridLayout still gives every cell the same size.
            nomeDoPorto.setPreferredSize(new Dimension(49, 20));
            fields[i][0].setPreferredSize(new Dimension(29, 20));
            fields[i][1].setPreferredSize(new Dimension(29, 20));
            fields[i][2].setPreferredSize(new Dimension(29, 20));
            fixed[i].setPreferredSize(new Dimension(49, 20));
            // Components are added in header order so that each one lands under its column label.
            jPanel1.add(nomeDoPorto);
            jPanel1.add(fields[i][0]);
            jPanel1.add(fields[i][1]);
            jPanel1.add(fields[i][2]);
            jPanel1.add(fixed[i]);
          
        }
        pack();
    }

    private void initComponents() //GEN-BEGIN:initComponents
    {
        jPanel1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        // The 2x3 shape is only a starting point; the constructor resets the row count once the
        // number of ports is known.
        jPanel1.setLayout(new java.awt.GridLayout(2, 3));

        jLabel2.setText("Porto");
        jLabel2.setPreferredSize(new java.awt.Dimension(31, 20));
        jPanel1.add(jLabel2);

        jLabel3.setText("Nº bits");
        jLabel3.setPreferredSize(new java.awt.Dimension(36, 20));
        jPanel1.add(jLabel3);

        jLabel1.setText("1º Bit do Porto");
        jLabel1.setPreferredSize(new java.awt.Dimension(29, 20));
        jPanel1.add(jLabel1);

        jLabel4.setText("1º Bit da Ligação");
        jLabel4.setPreferredSize(new java.awt.Dimension(29, 20));
        jPanel1.add(jLabel4);

        jLabel5.setText("FixedTo");
        jLabel5.setPreferredSize(new java.awt.Dimension(29, 20));
        jPanel1.add(jLabel5);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        jButton1.setText("OK");
        jButton1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OkActionPerformed(evt);
            }
        });

        jPanel2.add(jButton1);

        jButton2.setText("Cancel");
        jButton2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jPanel2.add(jButton2);

        getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

        pack();
    } //GEN-END:initComponents

    /**
     * Cancel closes the window without touching the ports.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Each field is parsed with Integer.parseInt. Non-numeric text throws NumberFormatException;
     * the earlier rows, and any earlier fields of the failing row, are already written, and the
     * window stays open.
     */
    private void OkActionPerformed(java.awt.event.ActionEvent evt) {
        for (int i = 0; i < nports; i++) {
            ((SPort) ports[i]).setBits(Integer.parseInt(fields[i][0].getText()));
            ((SPort) ports[i]).setStartBit(Integer.parseInt(fields[i][1].getText()));
            ((SPort) ports[i]).setStartConnectionBit(Integer.parseInt(fields[i][2].getText()));
            // Index 1 ties the port to GND and index 2 ties it to VCC. Index 0, which includes the
            // single entry of a non-input port, frees the port.
            switch (fixed[i].getSelectedIndex()) {
              case 1: ((SPort) ports[i]).setPort2Gnd(); break;
              case 2: ((SPort) ports[i]).setPort2Vcc(); break;
              default: ((SPort) ports[i]).setPortFree(); break;
            };
        }
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    // End of variables declaration//GEN-END:variables

    private void exitForm(java.awt.event.WindowEvent evt) {
        // Closing the window behaves like Cancel.
        setVisible(false);
        dispose();
    }

}
