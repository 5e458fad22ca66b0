package ist.ac.simulador.modules;

import ist.ac.simulador.nucleo.SException;

/**
 * A gate over buses: OUT is the bitwise operation of the inputs IN0..IN(n-1), given by the
 * subclass.
 */
public abstract class ModuleGateBus extends ModuleGate {

    public ModuleGateBus(String name, String config) {
        super(name, config);
    }

    /**
     * Folds the inputs from the first one, so the operation needs no neutral value.
     */
    @Override
    public void update() throws SException {
        // This needs at least one input. With exactly one, OUT equals it.
        int result = inPort[0].getSignalValue();
        for (int i = 1; i < nEntries; i++) {
            result = operation(result, inPort[i].getSignalValue());
        }
        outPort.setDelayedSignalValue(result, delay);
    }
}
