package ist.ac.simulador.modules;

/**
 * A memory as its window and property dialog see it.
 */
public interface IMemDefinition {

    public void setBaseAddress(long base);

    public long getBaseAddress();

    public long getLastAddress();

    public int getDataBits();

    public int getAddressBits();

    public void setAddressBits(int nbits);

    public void setDataBits(int nbits);

    /**
     * A long holds the value, so data wider than 32 bits fits.
     */
    public void setValueAt(long address, long value);

    /** -1 for an address out of range. */
    public long getValueAt(long address);
}
