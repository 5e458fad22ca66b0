/*
 * Edits a clock's name and period. The inherited word size row is hidden and a Period field is
 * added, which update fills from the clock and apply writes back.
 */
package ist.ac.simulador.confguis;

import ist.ac.simulador.modules.ModuleClock;

import javax.swing.JTextField;

/**
 * Property dialog of a clock: name and period.
 */
public class GuiClockProperties extends GuiModuleProperties {

    protected final JTextField period = new JTextField();

    public GuiClockProperties() {
        hideNumberOfBits();
        addField("Period", period);
    }

    /** Shows the element's period. */
    public void updatePeriod() {
        if (getElement() instanceof ModuleClock) {
            period.setText(Integer.toString(((ModuleClock) getElement()).getPeriod()));
        }
    }

    @Override
    public void update() {
        super.update();
        updatePeriod();
    }

    @Override
    protected void apply() {
        super.apply();
        // A period that is not a whole number is passed to the clock as 0.
        if (getElement() instanceof ModuleClock) {
            ((ModuleClock) getElement()).setPeriod(valueOf(period, 0));
        }
    }
}
