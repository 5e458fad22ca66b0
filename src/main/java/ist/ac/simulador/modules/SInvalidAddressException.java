/*
 * Reports a word read or write at an odd address, giving the access kind and the address in
 * hexadecimal.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.nucleo.SException;

/**
 * A word access at an odd address.
 */
public class SInvalidAddressException extends SException {

    public SInvalidAddressException(boolean isRead, int address) {
        super("Invalid odd address for word " + (isRead ? "read" : "write") + ": 0x"
                + Integer.toHexString(address));
    }
}
