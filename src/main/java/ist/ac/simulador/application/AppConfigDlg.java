/*
 * Dialog for editing the four path settings of an AppConfig: the root, modules, compound modules
 * and GUIs paths. initComponents fills each text field from the config. Each Browse button opens a
 * directory chooser that starts at the text currently in its field. OK writes all four fields back
 * into the config and closes the dialog; Cancel and the window close button close it without
 * writing, so the config changes only when OK is pressed.
 */
package ist.ac.simulador.application;

import javax.swing.JFileChooser;

public class AppConfigDlg extends javax.swing.JDialog {
    /**
     * Read when the fields are filled and written by OK; it must be assigned before initComponents
     * runs, because initComponents reads it.
     */
    private AppConfig cAppConfig=null;
    /** Creates new form AppConfigDlg */
    public AppConfigDlg(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        cAppConfig=new AppConfig();
        initComponents();
    }
    /** Creates new form AppConfigDlg */
    public AppConfigDlg(java.awt.Frame parent,AppConfig c) {
        super(parent, true);
        cAppConfig=c;
        initComponents();
    }
    /**
     * Close path shared by OK, Cancel and the window close button: hide the dialog, then release
     * its native window.
     */
    private void closesDialog() {
      setVisible(false);
      dispose(); 
    }



    /**
     * The north panel stacks the root, modules and compound path rows, the center panel holds the
     * GUIs row, and the south panel holds OK and Cancel. Each row is a BorderLayout with the label
     * on the west, the text field in the center and Browse on the east.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        jPanel4 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        tfRootPath = new javax.swing.JTextField();
        bBrowseRP = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        tfModulesPath = new javax.swing.JTextField();
        bBrowseMP = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        tfCompoundModules = new javax.swing.JTextField();
        bBrowseCMP = new javax.swing.JButton();
        jPanel6 = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        tfGUIsPath = new javax.swing.JTextField();
        bBrowseGUI = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        bOK = new javax.swing.JButton();
        bCancel = new javax.swing.JButton();

        setTitle("Simulator Configuration");
        // Closing from the title bar behaves like Cancel and discards the edits.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel4.setLayout(new java.awt.BorderLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());

        jLabel1.setText("Root Path");
        jPanel1.add(jLabel1, java.awt.BorderLayout.WEST);

        // Each field starts from the config value; a missing key gives null, which setText shows
        // as an empty field.
        tfRootPath.setText(cAppConfig.get("AppConfig", "RootPath"));
        jPanel1.add(tfRootPath, java.awt.BorderLayout.CENTER);

        bBrowseRP.setText("Browse");
        bBrowseRP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bBrowseRPActionPerformed(evt);
            }
        });

        jPanel1.add(bBrowseRP, java.awt.BorderLayout.EAST);

        jPanel4.add(jPanel1, java.awt.BorderLayout.NORTH);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jLabel2.setText("Modules Path");
        jPanel2.add(jLabel2, java.awt.BorderLayout.WEST);

        tfModulesPath.setText(cAppConfig.get("AppConfig", "ModulesPath"));
        jPanel2.add(tfModulesPath, java.awt.BorderLayout.CENTER);

        bBrowseMP.setText("Browse");
        bBrowseMP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bBrowseMPActionPerformed(evt);
            }
        });

        jPanel2.add(bBrowseMP, java.awt.BorderLayout.EAST);

        jPanel4.add(jPanel2, java.awt.BorderLayout.CENTER);

        jPanel3.setLayout(new java.awt.BorderLayout());

        jLabel3.setText("Comp. Mod. Path");
        jPanel3.add(jLabel3, java.awt.BorderLayout.WEST);

        tfCompoundModules.setText(cAppConfig.get("AppConfig", "CompoundModulesPath"));
        jPanel3.add(tfCompoundModules, java.awt.BorderLayout.CENTER);

        bBrowseCMP.setText("Browse");
        bBrowseCMP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bBrowseCMPActionPerformed(evt);
            }
        });

        jPanel3.add(bBrowseCMP, java.awt.BorderLayout.EAST);

        jPanel4.add(jPanel3, java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanel4, java.awt.BorderLayout.NORTH);

        jPanel6.setLayout(new java.awt.BorderLayout());

        jPanel7.setLayout(new java.awt.BorderLayout());

        jLabel4.setText("GUis Path");
        jPanel7.add(jLabel4, java.awt.BorderLayout.WEST);

        tfGUIsPath.setText(cAppConfig.get("AppConfig", "GUIsPath"));
        jPanel7.add(tfGUIsPath, java.awt.BorderLayout.CENTER);

        bBrowseGUI.setText("Browse");
        bBrowseGUI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bBrowseGUIActionPerformed(evt);
            }
        });

        jPanel7.add(bBrowseGUI, java.awt.BorderLayout.EAST);

        jPanel6.add(jPanel7, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel6, java.awt.BorderLayout.CENTER);

        // OK and Cancel go into a plain JPanel, so they are laid out left to right by its default
        // FlowLayout.
        bOK.setText("OK");
        bOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bOKActionPerformed(evt);
            }
        });

        jPanel5.add(bOK);

        bCancel.setText("Cancel");
        bCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCancelActionPerformed(evt);
            }
        });

        jPanel5.add(bCancel);

        getContentPane().add(jPanel5, java.awt.BorderLayout.SOUTH);

        // pack sizes the dialog to the preferred sizes of its rows.
        pack();
    }//GEN-END:initComponents

  /**
   * The chooser opens at the field's current text and lists only directories. On approval the
   * field gets the chosen absolute path; if the chooser is cancelled, the field keeps its old
   * text.
   */
  private void bBrowseGUIActionPerformed(java.awt.event.ActionEvent evt) {
    JFileChooser chooser = new JFileChooser(tfGUIsPath.getText()); 
    
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = chooser.showDialog(this, "Choose Directory");
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         tfGUIsPath.setText(chooser.getSelectedFile().getAbsolutePath());
      };
  };
    
  private void bCancelActionPerformed(java.awt.event.ActionEvent evt) {
    closesDialog();
  }

  /**
   * All four fields are copied without checks, including empty text; no path is tested for
   * existence.
   */
  private void bOKActionPerformed(java.awt.event.ActionEvent evt) {
    cAppConfig.set("AppConfig","RootPath",tfRootPath.getText());
    cAppConfig.set("AppConfig","ModulesPath",tfModulesPath.getText());
    cAppConfig.set("AppConfig","CompoundModulesPath",tfCompoundModules.getText());
    cAppConfig.set("AppConfig","GUIsPath",tfGUIsPath.getText());
    closesDialog();
  }

  /**
   * Same chooser pattern as the GUIs browse handler, applied to the compound modules field.
   */
  private void bBrowseCMPActionPerformed(java.awt.event.ActionEvent evt) {
    JFileChooser chooser = new JFileChooser(tfCompoundModules.getText());
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = chooser.showDialog(this, "Choose Directory");
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         tfCompoundModules.setText(chooser.getSelectedFile().getAbsolutePath());
      };
  }

  /**
   * Same chooser pattern, applied to the modules path field.
   */
  private void bBrowseMPActionPerformed(java.awt.event.ActionEvent evt) {
    JFileChooser chooser = new JFileChooser(tfModulesPath.getText());
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = chooser.showDialog(this, "Choose Directory");
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         tfModulesPath.setText(chooser.getSelectedFile().getAbsolutePath());
      };
  }

  /**
   * Same chooser pattern, applied to the root path field.
   */
  private void bBrowseRPActionPerformed(java.awt.event.ActionEvent evt) {
    JFileChooser chooser = new JFileChooser(tfRootPath.getText()); 
    
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = chooser.showDialog(this, "Choose Directory");
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         tfRootPath.setText(chooser.getSelectedFile().getAbsolutePath());
      };
  }
    
  /**
   * Window-close handler; it takes the same path as Cancel, so nothing is written to the config.
   */
  private void closeDialog(java.awt.event.WindowEvent evt) {
    closesDialog();
  }
  
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton bBrowseCMP;
  private javax.swing.JButton bBrowseGUI;
  private javax.swing.JButton bBrowseMP;
  private javax.swing.JButton bBrowseRP;
  private javax.swing.JButton bCancel;
  private javax.swing.JButton bOK;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JPanel jPanel4;
  private javax.swing.JPanel jPanel5;
  private javax.swing.JPanel jPanel6;
  private javax.swing.JPanel jPanel7;
  /**
   * These text fields hold the edited paths until OK copies them into cAppConfig.
   */
  private javax.swing.JTextField tfCompoundModules;
  private javax.swing.JTextField tfGUIsPath;
  private javax.swing.JTextField tfModulesPath;
  private javax.swing.JTextField tfRootPath;
  // End of variables declaration//GEN-END:variables

}
