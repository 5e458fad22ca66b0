package ist.ac.simulador.guis;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.modules.ModuleMUART;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Window of the dual UART: its four registers and the receive and transmit states of both UARTs,
 * refreshed as the simulation runs. Registers are read with readReg, which has no side effects.
 */
public class GuiMUART extends Gui {

    private static final String[] NAMES = {"RCU", "REP", "RDU1", "RDU2"};
    private final JLabel[] regs = new JLabel[4];
    private final JLabel[] states = new JLabel[2];

    public GuiMUART() {
        super(ModuleMUART.class);
        // Six rows of label and value: the four registers, then the state of each UART.
        JPanel info = new JPanel(new GridLayout(6, 2, 8, 4));
        for (int i = 0; i < regs.length; i++) {
            info.add(new JLabel(NAMES[i]));
            info.add(regs[i] = new JLabel("00"));
        }
        for (int i = 0; i < states.length; i++) {
            info.add(new JLabel("UART" + (i + 1)));
            info.add(states[i] = new JLabel("RX:WAIT_START_BIT TX:SEND_STOP_BIT_2"));
        }
        getContentPane().add(info);
        pack();
    }

    /** Runs on the event thread, as Simulator.wakeGuis calls it. */
    @Override
    public void wake() {
        ModuleMUART m = (ModuleMUART) getBaseElement();
        // There is nothing to read until a module is attached.
        if (m == null) {
            return;
        }
        for (int i = 0; i < regs.length; i++) {
            // Shown as two uppercase hex digits, like the initial "00".
            regs[i].setText(String.format("%02X", m.readReg(i)));
        }
        for (int i = 0; i < states.length; i++) {
            states[i].setText(m.getState(i));
        }
    }

    @Override
    public void setVisible(boolean v) {
        // Refreshes before showing, so the window never first appears with the placeholder texts.
        if (v) {
            wake();
        }
        super.setVisible(v);
    }
}
