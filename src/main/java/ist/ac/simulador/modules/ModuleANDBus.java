package ist.ac.simulador.modules;

/**
 * A bitwise and gate over a bus
 */

public class ModuleANDBus extends ModuleGateBus
{
    public ModuleANDBus(String s,String _config) {
        super("ANDBus:" + s,_config);
        if (s.startsWith("ANDBus:"))
            setName(s);
    }



    /**
     * Combines the two bus values bit by bit, so 0b1100 and 0b1010 give 0b1000.
     */
    protected int operation(int a,int b) {
        return a&b;
    }

}
