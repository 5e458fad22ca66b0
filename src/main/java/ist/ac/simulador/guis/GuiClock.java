/*
 * Shows one ModuleClock and drives it. The buttons call start, stop and oneShot on the clock only
 * while it has a simulator. The display methods read the clock and set the widgets on the Swing
 * event thread. wake refreshes the cycles and the state; only updatePeriod writes the period
 * field.
 */
package ist.ac.simulador.guis;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.modules.ModuleClock;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Window of a clock: its period, cycle count and state, with start, stop and one shot. The
 * buttons act only while a simulation runs.
 */
public class GuiClock extends Gui {

    private final JTextField period = new JTextField(6);
    private final JLabel cycles = new JLabel("0");
    private final JLabel state = new JLabel("stopped");
    private final JButton start = new JButton("Start");
    private final JButton stop = new JButton("Stop");
    private final JButton oneShot = new JButton("One Shot");

    public GuiClock() {
        super(ModuleClock.class);
        JPanel info = new JPanel(new GridLayout(3, 2, 4, 4));
        info.add(new JLabel("Period"));
        info.add(period);
        info.add(new JLabel("Cycles"));
        info.add(cycles);
        info.add(new JLabel("State"));
        info.add(state);
        JPanel buttons = new JPanel();
        buttons.add(start);
        buttons.add(stop);
        buttons.add(oneShot);
        getContentPane().add(info, java.awt.BorderLayout.CENTER);
        getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
        // Enter sets the typed period; text that is not a whole number puts the clock's current
        // period back into the field.
        period.addActionListener(e -> {
            try {
                clock().setPeriod(Integer.parseInt(period.getText().trim()));
            } catch (NumberFormatException ex) {
                updatePeriod();
            }
        });
        start.addActionListener(e -> {
            if (clock().getSimulator() != null) {
                clock().start();
            }
            // Refreshes the state and the buttons even when nothing was started.
            update();
        });
        stop.addActionListener(e -> {
            if (clock().getSimulator() != null) {
                clock().stop();
            }
        });
        oneShot.addActionListener(e -> {
            if (clock().getSimulator() != null) {
                clock().oneShot();
            }
            update();
        });
        pack();
    }

    private ModuleClock clock() {
        // The update methods check this for null before using it.
        return (ModuleClock) getBaseElement();
    }

    public void updatePeriod() {
        final ModuleClock c = clock();
        if (c != null) {
            // The period is read and shown later, on the Swing event thread.
            SwingUtilities.invokeLater(() -> period.setText(Integer.toString(c.getPeriod())));
        }
    }

    public void updateCycles() {
        final ModuleClock c = clock();
        if (c != null) {
            SwingUtilities.invokeLater(() -> cycles.setText(Integer.toString(c.getCycles())));
        }
    }

    /** Shows whether the clock runs. */
    public void update() {
        final ModuleClock c = clock();
        if (c != null) {
            SwingUtilities.invokeLater(() -> {
                // Running wins over one shot. Stop stays enabled while the clock runs or is
                // clocking, and Start only while it is not running.
                state.setText(c.getRunning() ? "running" : (c.getClocking() ? "one shot" : "stopped"));
                start.setEnabled(!c.getRunning());
                stop.setEnabled(c.getRunning() || c.getClocking());
            });
        }
    }

    @Override
    public void wake() {
        updateCycles();
        update();
    }
}
