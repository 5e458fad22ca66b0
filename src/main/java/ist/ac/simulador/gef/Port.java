package ist.ac.simulador.gef;

import ist.ac.simulador.nucleo.SPort;

import org.tigris.gef.graph.presentation.NetPort;

/**
 * Port of a Module node: the simulated port it stands for and the figure that draws it.
 */
public class Port extends NetPort {

    private SPort _sPort = null;

    /**
     * Null until setGPort is called.
     */
    private GPort _gPort = null;

    public Port(Module parent, SPort sPort) {
        super(parent);
        _sPort = sPort;
    }

    public SPort getSPort() {
        return _sPort;
    }

    public GPort getGPort() {
        return _gPort;
    }

    public void setGPort(GPort gPort) {
        _gPort = gPort;
    }
}
