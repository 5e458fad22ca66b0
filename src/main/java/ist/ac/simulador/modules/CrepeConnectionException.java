package ist.ac.simulador.modules;

import ist.ac.simulador.nucleo.SException;

/**
 * The serial line to the Crepe board failed or the board answered wrongly.
 */
public class CrepeConnectionException extends SException {

    /**
     * The message is passed unchanged to SException.
     */
    public CrepeConnectionException(String msg) {
        super(msg);
    }
}
