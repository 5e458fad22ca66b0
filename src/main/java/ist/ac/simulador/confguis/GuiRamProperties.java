/*
 * Edits a memory's name, address bits and data bits through IMemDefinition. A field that is not a
 * number, or is out of range, leaves that value as it was.
 */
package ist.ac.simulador.confguis;

import ist.ac.simulador.modules.IMemDefinition;

import javax.swing.JTextField;

/**
 * Property dialog of a ROM or RAM: name, address bits and data bits.
 */
public class GuiRamProperties extends GuiModuleProperties {

    private final JTextField addressBits = new JTextField();
    private final JTextField dataBits = new JTextField();

    public GuiRamProperties() {
        hideNumberOfBits();
        addField("Address Bits", addressBits);
        addField("Data Bits", dataBits);
    }

    @Override
    public void update() {
        super.update();
        IMemDefinition mem = (IMemDefinition) getElement();
        addressBits.setText(Integer.toString(mem.getAddressBits()));
        dataBits.setText(Integer.toString(mem.getDataBits()));
    }

    @Override
    protected void apply() {
        super.apply();
        IMemDefinition mem = (IMemDefinition) getElement();
        // Each value defaults to the current one, so a blank field changes nothing.
        int a = valueOf(addressBits, mem.getAddressBits());
        int d = valueOf(dataBits, mem.getDataBits());
        // Address bits 1 to 16 and data bits 1 to 31 are accepted, each on its own: a bad data
        // width doesn't block a new address width.
        if (a > 0 && a <= 16) {
            mem.setAddressBits(a);
        }
        if (d > 0 && d < 32) {
            mem.setDataBits(d);
        }
    }
}
