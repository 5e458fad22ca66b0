package ist.ac.simulador.modules;

/**
 * The Crepe board sent no full line in time.
 */
public class CrepeConnectionTimeout extends CrepeConnectionException {

    /**
     * Always the same message, since every timeout has the same cause.
     */
    public CrepeConnectionTimeout() {
        super("Timeout waiting for Crepe");
    }
}
