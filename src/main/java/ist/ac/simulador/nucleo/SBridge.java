/*
 * Joins several connections so that a signal arriving on one is relayed to every other attached
 * connection, and keeps the last relayed signal so it can be read back as a value. Its width is
 * fixed at construction and is reported as both the minimum and the maximum link width.
 */
package ist.ac.simulador.nucleo;

public class SBridge extends SElement implements ILink, IValue {

    protected int fBits;
    protected int fMaxSignalValue;
    private SSignal fLastBroadcastedSignal = null;

    public SBridge(String id, int nbits) {
        super(1, id);
        fBits = nbits;
        // Largest value that fits the width, for example 8 bits gives 2^8 - 1 = 255.
        fMaxSignalValue = (int) Math.pow(2, nbits) - 1;
    }

    /**
     * Id depends on it is an isolated object or not
     */
    public String getId() {
        // Inside a module the id is qualified, so bridge B1 in module cpu reports cpu:B1, and
        // SCompoundModule.getPort matches against this qualified form.
        if (getModule() != null) {
            return getModule().getId() + ":" + super.getId();
        } else {
            return super.getId();
        }
    }

    public int getBits() {
        return fBits;
    }

    public int getMaxLinkBits() {
        return fBits;
    }

    public int getMinLinkBits() {
        return fBits;
    }

    /**
     * Returns the connections attached to this bridge
     */
    public Object[] getConnections() {
        return getSubElements();
    }

    public int getConnectionsCount() {
        return fRegistry.getElementCount();
    }

    public void removeConnection(SConnection c) throws SUnknownElementException {
        if (c != null) {
            fRegistry.removeElement(c.getId());
        }
    }

    public void addConnection(SConnection c) throws SDuplicateElementException {
        if (c == null) {
            return;
        }
        fRegistry.addElement(c);
    }

    public String toString() {
        return "B<" + getId() + ":" + fBits + ">";
    }

    /**
     * Leaves the simulator's modified list only when it is attached and marked, then clears the
     * mark either way.
     */
    public void reset() {
        if (fSimulator != null && fModified) {
            fSimulator.removeModifiedElement(this);
        }
        fModified = false;
    }

    /**
     * Broadcast a signal coming from one connection to other connections
     * at the start of a simulation
     */
    public void updateStartingWithSignal(SSignal signal, SConnection origConn)
            throws SSignalConflictException, SInsufficientPriorityException {
        // With no attached connections there is nothing to relay.
        if (aRegistry == null) {
            return;
        }
        for (int idx = 0; idx < aRegistry.length; idx++) {
            // The origin connection is skipped so the signal is not sent back where it came from.
            if (!aRegistry[idx].equals(origConn)) {
                ((SConnection) aRegistry[idx]).updateStartingWithSignal(signal, this);
            }
        }
    }

    /**
     * Broadcast a signal coming from one connection to other connections
     */
    public void updateSignal(SSignal signal, SConnection origConn) throws SInsufficientPriorityException {
        if (aRegistry == null) {
            return;
        }

        // Recorded before relaying, so it is kept even when the origin is the only attached
        // connection or a later broadcast throws.
        fLastBroadcastedSignal = signal;
        for (int idx = 0; idx < aRegistry.length; idx++) {
            if (!aRegistry[idx].equals(origConn)) {
                ((SConnection) aRegistry[idx]).broadcastSignal(signal, this);
            }
        }
    }

    public void update() throws SException {
    }

    public SSignal getLastBroadcastedSignal() {
        return fLastBroadcastedSignal;
    }

    public int getLastSignal() {
        // Before anything has been relayed there is no signal, so Z is reported.
        if (fLastBroadcastedSignal == null) {
            return Z;
        }
        return fLastBroadcastedSignal.getValue();
    }
}
