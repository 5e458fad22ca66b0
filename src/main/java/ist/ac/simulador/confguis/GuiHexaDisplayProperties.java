package ist.ac.simulador.confguis;

/**
 * Properties of a processor: its name and its ports. The processors take no word size.
 */
public class GuiHexaDisplayProperties extends GuiModuleProperties {

    public GuiHexaDisplayProperties() {
        // Hidden and disabled, so apply() writes only the name.
        hideNumberOfBits();
    }
}
