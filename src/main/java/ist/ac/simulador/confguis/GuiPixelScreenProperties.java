/*
 * Edits a pixel screen's name, bytes per row and address bits. The address bits are read through
 * the module's word size.
 */
package ist.ac.simulador.confguis;

import ist.ac.simulador.modules.ModulePixelScreen;

import javax.swing.JTextField;

/**
 * Property dialog of a pixel screen: name, bytes per pixel row and address bits (at most 10).
 */
public class GuiPixelScreenProperties extends GuiModuleProperties {

    private final JTextField bytesByRow = new JTextField();
    private final JTextField addressBits = new JTextField();

    public GuiPixelScreenProperties() {
        hideNumberOfBits();
        addField("Bytes per Row", bytesByRow);
        addField("Address Bits", addressBits);
    }

    @Override
    public void update() {
        super.update();
        ModulePixelScreen screen = (ModulePixelScreen) getElement();
        bytesByRow.setText(Integer.toString(screen.getBytesByRow()));
        addressBits.setText(Integer.toString(screen.getWordSize()));
    }

    @Override
    protected void apply() {
        super.apply();
        ModulePixelScreen screen = (ModulePixelScreen) getElement();
        // A field that is not a number keeps the current value.
        int a = valueOf(addressBits, screen.getWordSize());
        int b = valueOf(bytesByRow, screen.getBytesByRow());
        // Bytes per row must be from 1 to 2^a for the typed a, even if a is rejected below: with a
        // = 4, up to 16 bytes.
        if (b > 0 && b <= (1 << a)) {
            screen.setBytesByRow(b);
        }
        // Address bits are set only from 1 to 10, and only when they change.
        if (a > 0 && a <= 10 && a != screen.getWordSize()) {
            screen.setAddressBits(a);
        }
    }
}
