/*
 * Dialog that edits a track module: it shows the module's name, word size and port names, and lets
 * the user pick how the track is simulated (2D, 3D or one of two mock-up modes) along with a
 * serial port. The constructor builds the widgets, fills the word-size choices and the serial-port
 * list, and disables both mock-up options when the port list cannot be read. update() copies the
 * current element into the widgets and must run after the element is set and before the dialog is
 * shown. Ok writes the chosen interface and then the name back to the element. Each radio button
 * toggles which option panel is visible.
 */
package ist.ac.simulador.confguis;

import ist.ac.simulador.application.AppPortProperties;
import ist.ac.simulador.modules.ModuleTrack;
import ist.ac.simulador.modules.ModuleTrack.SimulationInterface;
import ist.ac.simulador.modules.train.MockupController;
import ist.ac.simulador.modules.train.MockupIOException;
import ist.ac.simulador.nucleo.SElement;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class GuiTrackProperties extends ConfigGui {

	private Pattern ipV4RegEx = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");

	/**
	 * Label of the first serial-port entry. okButtonActionPerformed compares the selection against
	 * this exact text to decide that no specific port was chosen.
	 */
	private final String autoDetectStr = "Auto Detect";

	/**
	 * Order matters here: initComponents must run first, because every widget field is null until
	 * it does and all later steps use them.
	 */
	public GuiTrackProperties() {
		super();

		// Inicializa componentes
		initComponents();

		// Preenche numero de bits possiveis
		Integer[] bits = new Integer[SElement.MAX_WORD_SIZE];
		// Index i holds the value i + 1, so a word size of n sits at index n - 1. For example, a
		// size of 8 is at index 7. update() relies on this mapping.
		for (int i = 0; i != SElement.MAX_WORD_SIZE; i++)
			bits[i] = new Integer(i + 1);
		numberOfBits.setModel(new javax.swing.DefaultComboBoxModel<Integer>(bits));
		
        // The group makes the four choices mutually exclusive. 2D was already selected in
        // initComponents, so the group starts with that selection.
        trackSimulatorButtonGroup.add(radioButton2D);
        trackSimulatorButtonGroup.add(radioButton3D);
        trackSimulatorButtonGroup.add(radioButtonMockUpComplete);
        trackSimulatorButtonGroup.add(radioButtonMockUpPartial);
		
		try {
        	// Builds the port list with the auto-detect entry first, followed by the names in the
        	// order they are returned. For example, {"COM1","COM3"} becomes {"Auto
        	// Detect","COM1","COM3"}. A non-empty DefaultComboBoxModel selects its first item, so
        	// auto-detect is the default.
        	String[] serialPorts = MockupController.getSerialPortNames();
        	String[] s = new String[serialPorts.length + 1]; 
        	s[0] = autoDetectStr;
        	for (int i = 0, limit = serialPorts.length; i != limit; i++) {
        		s[i + 1] = serialPorts[i];
        	}
			
			portListComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(s));
			
		} catch (MockupIOException e) {
			// Desactiva as duas opcoes da Mock-Up
			radioButtonMockUpComplete.setEnabled(false);
			radioButtonMockUpPartial.setEnabled(false);
		}
		
		// 2D is the initial choice, so neither option panel applies yet. pack() resizes the window
		// to match.
		mockupOptionsPanel.setVisible(false);
		simulator3dOptionsPanel.setVisible(false);
		pack();
	}

	/**
	 * Refreshes every field from the element held by ConfigGui, overwriting any unsaved edits left
	 * from a cancelled session. The element must be an SModule for the first cast and a
	 * ModuleTrack for the interface cast.
	 */
	public void update() {
		SModule sMod = (SModule) getElement();
		name.setText(sMod.getName());

		// Port names are listed in the order getPorts returns them. The list is rebuilt on each
		// call, so it reflects the module only as of this call.
		Object[] ports = sMod.getPorts();
		String[] portsNames = new String[ports.length];
		for (int i = 0, limit = ports.length; i != limit; i++) {
			portsNames[i] = ((SPort) ports[i]).getName();
		}
		portsList.setListData(portsNames);

		int bitNumber = sMod.getWordSize();
		// A word size above the largest combo entry has no matching index. In that case the
		// process prints a message to standard error and exits instead of showing the dialog.
		if (bitNumber > SElement.MAX_WORD_SIZE) {
			System.err.println("ERRO: O simulador apenas permite componentes com "
					+ Integer.toString(SElement.MAX_WORD_SIZE)
					+ " bits no m\u0087ximo. A abortar Simulador.");
			System.exit(0);
		}
		// Applies the index = size - 1 mapping from the constructor. A size of 0 gives index -1,
		// which clears the selection. Smaller values make JComboBox throw
		// IllegalArgumentException.
		numberOfBits.setSelectedIndex(bitNumber - 1);
		
		SimulationInterface simulationInterface = ((ModuleTrack) getElement()).getSimulationInterface();
		// Each interface value selects its radio button. Because the buttons share one group,
		// selecting one deselects the rest, and 3D can be selected here even though the user
		// cannot click it.
		switch (simulationInterface)
		{
		case SI_2D:
			radioButton2D.setSelected(true);
			break;
		case SI_3D:
			radioButton3D.setSelected(true);
			break;
		case SI_MOCKUP_COMPLETE:
			radioButtonMockUpComplete.setSelected(true);
			break;
		case SI_MOCKUP_PARTIAL:
			radioButtonMockUpPartial.setSelected(true);
			break;
		}
		// With a null event the handler only hides both option panels and repacks. After update()
		// neither panel is shown until the user clicks a radio button.
		trackSimulatorInterfaceActionPerformed(null);

	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.ButtonGroup trackSimulatorButtonGroup;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JLabel numberOfBitsLabel;
    private javax.swing.JLabel portLabel;
    private javax.swing.JTextField simulator3dIp;
    private javax.swing.JLabel simulator3dIpLabel;
    /**
     * Holds the auto-detect entry followed by the serial port names, or nothing if listing the
     * ports failed.
     */
    private javax.swing.JComboBox portListComboBox;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
    /**
     * Holds the values 1 to MAX_WORD_SIZE. It is disabled, so it only displays the module's size.
     */
    private javax.swing.JComboBox numberOfBits;
    private javax.swing.JTextField name;
    private javax.swing.JPanel mockupOptionsPanel;
    private javax.swing.JPanel simulator3dOptionsPanel;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel modulePanel;
    /**
     * Holds the port names set by update(). A click on it opens the port dialog through
     * portsListMouseClicked.
     */
    private javax.swing.JList portsList;
    private javax.swing.JPanel portsPanel;
    private javax.swing.JPanel trackSimulatorPanel;
    private javax.swing.JRadioButton radioButton2D;	
    private javax.swing.JRadioButton radioButton3D;	
    private javax.swing.JRadioButton radioButtonMockUpPartial;
    private javax.swing.JRadioButton radioButtonMockUpComplete;
    private javax.swing.JScrollPane portsScrollPanel;
    // End of variables declaration//GEN-END:variables

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Creates every widget, wires the listeners and builds the nested layouts. All of this
        // must happen before any other code touches the fields.
        trackSimulatorButtonGroup = new javax.swing.ButtonGroup();
        modulePanel = new javax.swing.JPanel();
        name = new javax.swing.JTextField();
        nameLabel = new javax.swing.JLabel();
        numberOfBitsLabel = new javax.swing.JLabel();
        numberOfBits = new javax.swing.JComboBox<Integer>();
        portsPanel = new javax.swing.JPanel();
        portsScrollPanel = new javax.swing.JScrollPane();
        portsList = new javax.swing.JList();
        bottomPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        trackSimulatorPanel = new javax.swing.JPanel();
        radioButton2D = new javax.swing.JRadioButton();
        radioButton3D = new javax.swing.JRadioButton();
        radioButtonMockUpComplete = new javax.swing.JRadioButton();
        radioButtonMockUpPartial = new javax.swing.JRadioButton();
        mockupOptionsPanel = new javax.swing.JPanel();
        portLabel = new javax.swing.JLabel();
        portListComboBox = new javax.swing.JComboBox();
        simulator3dOptionsPanel = new javax.swing.JPanel();
        simulator3dIpLabel = new javax.swing.JLabel();
        simulator3dIp = new javax.swing.JTextField();

        // Closing from the window frame disposes the dialog, whereas Cancel and a successful Ok
        // only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        modulePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Module"));

        // Style 1 is Font.BOLD; the same bold 13-point font is used for every field label.
        nameLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        nameLabel.setText("Name");

        numberOfBitsLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        numberOfBitsLabel.setText("Number of Bits");

        // Disabled so the word size is for display only; the value selected here is not written
        // back by Ok.
        numberOfBits.setEnabled(false);

        org.jdesktop.layout.GroupLayout modulePanelLayout = new org.jdesktop.layout.GroupLayout(modulePanel);
        modulePanel.setLayout(modulePanelLayout);
        modulePanelLayout.setHorizontalGroup(
            modulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(modulePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(modulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(modulePanelLayout.createSequentialGroup()
                        .add(nameLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(name, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE))
                    .add(modulePanelLayout.createSequentialGroup()
                        .add(numberOfBitsLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(numberOfBits, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        modulePanelLayout.setVerticalGroup(
            modulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(modulePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(modulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(nameLabel)
                    .add(name, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(modulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(numberOfBitsLabel)
                    .add(numberOfBits, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        portsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Ports"));
        // mouseClicked fires on every click, so a double click runs the handler twice, once for
        // each click.
        portsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                portsListMouseClicked(evt);
            }
        });

        portsScrollPanel.setViewportView(portsList);

        org.jdesktop.layout.GroupLayout portsPanelLayout = new org.jdesktop.layout.GroupLayout(portsPanel);
        portsPanel.setLayout(portsPanelLayout);
        portsPanelLayout.setHorizontalGroup(
            portsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(portsScrollPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
        );
        portsPanelLayout.setVerticalGroup(
            portsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(portsScrollPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 81, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        );

        // Ok and Cancel both delegate to private handlers below; only Ok writes to the element.
        okButton.setText("Ok");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout bottomPanelLayout = new org.jdesktop.layout.GroupLayout(bottomPanel);
        bottomPanel.setLayout(bottomPanelLayout);
        bottomPanelLayout.setHorizontalGroup(
            bottomPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(bottomPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(cancelButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 116, Short.MAX_VALUE)
                .add(okButton)
                .addContainerGap())
        );
        bottomPanelLayout.setVerticalGroup(
            bottomPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(bottomPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(cancelButton)
                .add(okButton))
        );

        trackSimulatorPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Track Simulator"));

        // Starting with 2D selected gives the button group a selection from the start. It also
        // matches the option panels being hidden in the constructor.
        radioButton2D.setSelected(true);
        radioButton2D.setText("2D");
        radioButton2D.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        radioButton2D.setMargin(new java.awt.Insets(0, 0, 0, 0));
        radioButton2D.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                trackSimulatorInterfaceActionPerformed(evt);
            }
        });

        radioButton3D.setText("3D");
        radioButton3D.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Disabled for the user. update() can still select it, because setSelected works on a
        // disabled button.
        radioButton3D.setEnabled(false);
        radioButton3D.setMargin(new java.awt.Insets(0, 0, 0, 0));
        radioButton3D.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                trackSimulatorInterfaceActionPerformed(evt);
            }
        });

        // All four radio buttons share trackSimulatorInterfaceActionPerformed, which uses the
        // event source to pick the option panel.
        radioButtonMockUpComplete.setText("Mock-up (with physical interface)");
        radioButtonMockUpComplete.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        radioButtonMockUpComplete.setMargin(new java.awt.Insets(0, 0, 0, 0));
        radioButtonMockUpComplete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                trackSimulatorInterfaceActionPerformed(evt);
            }
        });

        radioButtonMockUpPartial.setText("Mock-up (without physical interface)");
        radioButtonMockUpPartial.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        radioButtonMockUpPartial.setMargin(new java.awt.Insets(0, 0, 0, 0));
        radioButtonMockUpPartial.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                trackSimulatorInterfaceActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout trackSimulatorPanelLayout = new org.jdesktop.layout.GroupLayout(trackSimulatorPanel);
        trackSimulatorPanel.setLayout(trackSimulatorPanelLayout);
        trackSimulatorPanelLayout.setHorizontalGroup(
            trackSimulatorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(trackSimulatorPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(trackSimulatorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(radioButton2D)
                    .add(radioButton3D)
                    .add(radioButtonMockUpComplete)
                    .add(radioButtonMockUpPartial))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Stacks the four choices top to bottom in the same order they are added to the button
        // group.
        trackSimulatorPanelLayout.setVerticalGroup(
            trackSimulatorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(trackSimulatorPanelLayout.createSequentialGroup()
                .add(radioButton2D)
                .add(8, 8, 8)
                .add(radioButton3D)
                .add(8, 8, 8)
                .add(radioButtonMockUpComplete)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 9, Short.MAX_VALUE)
                .add(radioButtonMockUpPartial)
                .addContainerGap())
        );

        // Shown only while a mock-up mode is chosen; its combo box supplies the port read by Ok.
        mockupOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Mock-Up Options"));

        portLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        portLabel.setText("Serial Port");

        org.jdesktop.layout.GroupLayout mockupOptionsPanelLayout = new org.jdesktop.layout.GroupLayout(mockupOptionsPanel);
        mockupOptionsPanel.setLayout(mockupOptionsPanelLayout);
        mockupOptionsPanelLayout.setHorizontalGroup(
            mockupOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(mockupOptionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(portLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(portListComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 133, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(62, Short.MAX_VALUE))
        );
        mockupOptionsPanelLayout.setVerticalGroup(
            mockupOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(mockupOptionsPanelLayout.createSequentialGroup()
                .add(mockupOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(portListComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(portLabel))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        simulator3dOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("3D Options"));

        simulator3dIpLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        simulator3dIpLabel.setText("IP");

        simulator3dIp.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // Defaults to the local loopback address.
        simulator3dIp.setText("127.0.0.1");

        org.jdesktop.layout.GroupLayout simulator3dOptionsPanelLayout = new org.jdesktop.layout.GroupLayout(simulator3dOptionsPanel);
        simulator3dOptionsPanel.setLayout(simulator3dOptionsPanelLayout);
        simulator3dOptionsPanelLayout.setHorizontalGroup(
            simulator3dOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(simulator3dOptionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(simulator3dIpLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(simulator3dIp, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 124, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(122, Short.MAX_VALUE))
        );
        simulator3dOptionsPanelLayout.setVerticalGroup(
            simulator3dOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(simulator3dOptionsPanelLayout.createSequentialGroup()
                .add(simulator3dOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(simulator3dIpLabel)
                    .add(simulator3dIp, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Stacks the panels top to bottom in this order: module, ports, track simulator, mock-up
        // options, 3D options, buttons. The two option panels sit between the choices and the
        // buttons, so showing or hiding them changes only the window height after pack().
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, portsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, modulePanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(bottomPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(mockupOptionsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(simulator3dOptionsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, trackSimulatorPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(modulePanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(portsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(trackSimulatorPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(mockupOptionsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(simulator3dOptionsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(bottomPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }//GEN-END:initComponents
	
    /**
     * Hides both option panels first so that only the one for the current choice can reappear.
     * With 2D or a null event both stay hidden; 3D shows the 3D panel; either mock-up shows the
     * mock-up panel.
     */
    private void trackSimulatorInterfaceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_trackSimulatorInterfaceActionPerformed
		mockupOptionsPanel.setVisible(false);
		simulator3dOptionsPanel.setVisible(false);
		
		if (evt != null) {
			// The cast holds because this handler is registered only on the four radio buttons.
			JRadioButton source = (JRadioButton) evt.getSource();		
			if (!source.equals(radioButton2D)) {
				if (source.equals(radioButton3D)) {
					simulator3dOptionsPanel.setVisible(true);
				} else {
					mockupOptionsPanel.setVisible(true);
				}
			}
		}
		
		// Repacks so the window grows or shrinks to fit the panel that is now visible.
		pack();
		
    }//GEN-LAST:event_trackSimulatorInterfaceActionPerformed

	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		// Only hides the dialog; no widget value reaches the element. The next update() overwrites
		// the edited widgets with the element's state.
		setVisible(false);
	}//GEN-LAST:event_cancelButtonActionPerformed

	private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed

		// Only an empty name is rejected, with a beep and nothing else. A name of only spaces such
		// as "  " has length 2 and is accepted.
		if (name.getText().length() == 0) {
			java.awt.Toolkit.getDefaultToolkit().beep();
		} else {
			try {
				// Stays null only if no radio button is selected, which the button group and the
				// default 2D selection prevent.
				SimulationInterface simulationInterface = null;
				if (radioButton2D.isSelected()) {
					simulationInterface = SimulationInterface.SI_2D;
					
				} else if (radioButton3D.isSelected()) {
					simulationInterface = SimulationInterface.SI_3D;

				} else if (radioButtonMockUpComplete.isSelected()) {
					// The port is stored on the enum constant itself. An enum constant is a single
					// instance, so every holder of SI_MOCKUP_COMPLETE sees the last port set here.
					simulationInterface = SimulationInterface.SI_MOCKUP_COMPLETE;
					// The selected combo entry is read as a String; with no port list it is null.
					String selectedPort = (String)portListComboBox.getSelectedItem();
					// The auto-detect entry, or none, is stored as a null port. Any other entry is
					// passed on as the port name.
					if (!autoDetectStr.equals(selectedPort))
						simulationInterface.setPort(selectedPort);
					else
						simulationInterface.setPort(null);
					
				} else if (radioButtonMockUpPartial.isSelected()) {
					// Uses the same port mapping as the complete mode, and the port is likewise
					// stored on the shared constant.
					simulationInterface = SimulationInterface.SI_MOCKUP_PARTIAL;
					String selectedPort = (String)portListComboBox.getSelectedItem();
					if (!autoDetectStr.equals(selectedPort))
						simulationInterface.setPort(selectedPort);
					else
						simulationInterface.setPort(null);
				}
				
				((ModuleTrack) getElement())
						.setSimulationInterface(simulationInterface);
				
			} catch (MockupIOException e) {
				// A MockupIOException from any call in the try block ends up here. The return
				// leaves the dialog open and the name unchanged.
				java.awt.Toolkit.getDefaultToolkit().beep();
				// The toString text is split on colons: the first piece becomes the title, and the
				// second, minus its first character, becomes the message. For example, "X: port
				// busy" shows title "X" and message "port busy". Any text after a second colon is
				// not shown.
				String[] errorMsgSplit = e.toString().split(":"); 
				JOptionPane.showMessageDialog(this, errorMsgSplit[1].substring(1), errorMsgSplit[0], JOptionPane.ERROR_MESSAGE);	
				return;
			}
			
			// The name is written only after the interface has been stored without an exception,
			// so a failed Ok changes neither value.
			getElement().setName(name.getText());
			setVisible(false);
		}
	}//GEN-LAST:event_okButtonActionPerformed

	/**
	 * Finds the clicked port by name and shows the module's port dialog. With no selection the
	 * selected value is null, and no port matches.
	 */
	private void portsListMouseClicked(MouseEvent evt) {//GEN-FIRST:event_portsListMouseClicked

		// Reads the module's current ports, which may differ from the names shown if the module
		// changed after update().
		Object[] ports = ((SModule) getElement()).getPorts();
		String selectedPortName = (String) portsList.getSelectedValue();

		// Compares by name rather than list index, and a dialog opens for each port whose name
		// matches. Two ports sharing a name therefore open two dialogs, each built from the module
		// rather than from the port.
		for (int i = 0; i != ports.length; i++)
			if (((SPort) ports[i]).getName().equals(selectedPortName))
				new AppPortProperties((SModule) getElement()).setVisible(true);

	}//GEN-LAST:event_portsListMouseClicked
}
