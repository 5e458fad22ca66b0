package ist.ac.simulador.confguis;

/**
 * Property dialog of a decoder: its number of inputs is shown but can't be changed.
 */
public class GuiDecoderProperties extends GuiModuleProperties {

    public GuiDecoderProperties() {
        // Disabled, so apply() never writes the word size.
        numberOfBits.setEnabled(false);
    }
}
