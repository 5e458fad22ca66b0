/*
 * Models a GEF graph edge between two simulator ports by pairing a GConnection figure, which it
 * returns as its presentation, with the SConnection it takes from the source port once connect
 * succeeds. The text from toString, which also serves as the id, shows which bit ranges of each
 * port are joined. It then shows the last signal masked to those shared bits, or Z when the last
 * signal is -1.
 */
package ist.ac.simulador.gef;

import ist.ac.simulador.nucleo.SConnection;
import ist.ac.simulador.nucleo.SPort;

import org.tigris.gef.base.Layer;
import org.tigris.gef.graph.GraphModel;
import org.tigris.gef.graph.presentation.NetEdge;
import org.tigris.gef.presentation.FigEdge;

public class Connection extends NetEdge {

    /**
     * Built in every constructor with this edge as owner, so it is never null.
     */
    private GConnection _gConnection = null;
    /**
     * Stays null until connect succeeds or setSConnection is called, and toString prints nothing
     * while it is null.
     */
    private SConnection _sConnection = null;

    public Connection() {
        _gConnection = new GConnection(this);
    }

    public Connection(int[] xPoints, int[] yPoints, int numPoints) {
        _gConnection = new GConnection(this, xPoints, yPoints, numPoints);
    }

    /**
     * Returns the figure that presents this edge in GEF
     */
    @Override
    public FigEdge makePresentation(Layer layer) {
        return _gConnection;
    }

    @Override
    public String getId() {
        // The id is the same text as the label, so it follows the current signal value.
        return toString();
    }

    public GConnection getGConnection() {
        return _gConnection;
    }

    public SConnection getSConnection() {
        return _sConnection;
    }

    public void setSConnection(SConnection sConnection) {
        _sConnection = sConnection;
    }

    /**
     * Once the link is made, takes the simulator connection from the source port
     */
    @Override
    public boolean connect(GraphModel gm, Object srcPort, Object destPort) {
        // Both ports must be Port instances, because the source port is cast without a check.
        boolean parentConnectResult = super.connect(gm, srcPort, destPort);

        if (parentConnectResult) {
            _sConnection = ((Port) srcPort).getSPort().getConnection();
        }
        return parentConnectResult;
    }

    @Override
    public String toString() {
        String signalValue = "";
        if (getSConnection() == null)
            return signalValue;
        String preambulo = getEdgeConnection();
        signalValue += preambulo;
        // A last signal of -1 is printed as Z.
        int lastSignal = getSConnection().getLastSignal();
        if (lastSignal == -1)
            signalValue += "Z";
        else
            signalValue += getValueForSegment(lastSignal);
        return signalValue;
    }

    /**
     * Keeps only the bits both port masks map onto the connection; for example, signal 0xFF with
     * masks 0x0F and 0x3C gives connMask 0x0C and prints "C".
     */
    public String getValueForSegment(int lastSignal) {
        SPort srcPort = ((Port) getSourcePort()).getSPort();
        SPort dstPort = ((Port) getDestPort()).getSPort();
        int srcMask = srcPort.getPort2ConnMask();
        int dstMask = dstPort.getPort2ConnMask();
        int connMask = srcMask & dstMask;
        return Integer.toHexString(lastSignal & connMask).toUpperCase();
    }

    public String getEdgeConnection() {
        SPort srcPort = ((Port) getSourcePort()).getSPort();
        SPort dstPort = ((Port) getDestPort()).getSPort();
        // Gives an empty prefix when both ports start at bit 0 with the same width and no
        // repetition, which is the plain one-to-one link.
        if (srcPort.getStartBit() == 0 && srcPort.getStartConnectionBit() == 0
                && dstPort.getStartBit() == 0
                && dstPort.getStartConnectionBit() == 0
                && srcPort.getBits() == dstPort.getBits()
                && srcPort.getRepeat() == 1 && dstPort.getRepeat() == 1)
            return "";
        int srcMask = srcPort.getPort2ConnMask();
        int dstMask = dstPort.getPort2ConnMask();
        int connMask = srcMask & dstMask;
        String edgeConnDesc = " ";
        // Names the ports when both belong to one module, since module names alone would be
        // identical; otherwise it names the modules.
        if (srcPort.getModule().equals(dstPort.getModule())) {
            edgeConnDesc += srcPort.getName() + printBits(srcPort, connMask)
                    + "<-> " + dstPort.getName()
                    + printBits(dstPort, connMask) + "==";
        } else {
            edgeConnDesc += srcPort.getModule().getName()
                    + printBits(srcPort, connMask) + "<-> "
                    + dstPort.getModule().getName()
                    + printBits(dstPort, connMask) + "==";
        }
        return edgeConnDesc;
    }


    String printBits(SPort port, int connMask) {
        int mask = port.getConn2PortValue(connMask);

        int startBit = getFirstBit(mask);
        int lastBit = getLastBit(mask);

        int r = port.getRepeat();
        if (r == 1)
            return "(" + startBit + ".." + lastBit + ")";
        else if (r > 1)
            return " " + port.getRepeat() + "x(" + startBit + ".." + lastBit + ")";
        // A repeat below 1 prints an index pattern. For connMask 0b1100, bitSlot is 2, giving
        // "(i..i+1),".
        int bitTotal = port.getBits() - startBit;
        int bitSlot = getLastBit(connMask) - getFirstBit(connMask) + 1;
        String toReturn;
        if (bitSlot == 1)
            toReturn = "(i),";
        else
            toReturn = "(i..i+" + (bitSlot - 1) + "),";
        // A repeat below -2 also lists the second index, startBit+bitSlot, before the range end.
        if (r < -2)
            return toReturn + " i=" + startBit + "," + (startBit + bitSlot) + ".." + bitTotal;
        return toReturn + " i=" + startBit + "," + bitTotal;
    }

    /**
     * Returns the index of the lowest set bit, or 32 for a zero mask.
     */
    int getFirstBit(int mask) {
        for (int i = 0; i < 32; i++) {
            if ((mask & 0x01) != 0) return i;
            mask >>= 1;
        }
        return 32;
    }

    /**
     * Returns the top index of the lowest run of set bits; for 0b1100 that is 3. A zero mask, or a
     * run reaching bit 31, returns 0.
     */
    int getLastBit(int mask) {
        boolean start = false;
        for (int i = 0; i < 32; i++) {
            if ((mask & 0x01) != 0) {
                start = true;
            }
            if (start) {
                if ((mask & 0x01) == 0) return i - 1;
            }
            mask >>= 1;
        }
        return 0;
    }
}
