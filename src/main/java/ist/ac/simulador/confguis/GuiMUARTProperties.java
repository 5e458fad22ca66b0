package ist.ac.simulador.confguis;

import ist.ac.simulador.modules.ModuleMUART;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Property dialog of the dual UART: its name and its clock, either the internal one with its
 * period or the Clock port.
 */
public class GuiMUARTProperties extends GuiClockProperties {

    private final JRadioButton internal = new JRadioButton("Internal");
    private final JRadioButton external = new JRadioButton("Clock port");

    public GuiMUARTProperties() {
        ButtonGroup clock = new ButtonGroup();
        clock.add(internal);
        clock.add(external);
        // Both buttons are in one group, so selecting one deselects the other.
        addField("Clock", internal);
        addField("", external);
    }

    /** Shows the clock choice, and the period of the internal clock. */
    @Override
    public void updatePeriod() {
        // The cast holds only for a ModuleMUART element, since this override has no instanceof
        // check.
        ModuleMUART m = (ModuleMUART) getElement();
        internal.setSelected(m.getClockType());
        external.setSelected(!m.getClockType());
        // The period is shown only for the internal clock.
        period.setText(m.getClockType() ? Integer.toString(m.getPeriod()) : "");
    }

    /** A period under 2 would give a half period of 0, which stops the clock: it is ignored. */
    @Override
    protected void apply() {
        super.apply();
        ModuleMUART m = (ModuleMUART) getElement();
        if (external.isSelected()) {
            m.setClockType(false);
        } else if (valueOf(period, 0) >= 2) {
            m.setPeriod(valueOf(period, 0));
        }
    }
}
