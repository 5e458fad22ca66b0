// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): an edge of a graph, between two ports.
package org.tigris.gef.graph.presentation;

import java.io.Serializable;

import org.tigris.gef.base.Layer;
import org.tigris.gef.graph.GraphModel;
import org.tigris.gef.presentation.FigEdge;

public abstract class NetEdge implements Serializable {

    private Object _sourcePort;
    private Object _destPort;

    public abstract FigEdge makePresentation(Layer lay);

    public String getId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    /** Sets the ends; the graph model's listeners register the edge on the ports. */
    public boolean connect(GraphModel gm, Object srcPort, Object destPort) {
        _sourcePort = srcPort;
        _destPort = destPort;
        return true;
    }

    public Object getSourcePort() {
        return _sourcePort;
    }

    public Object getDestPort() {
        return _destPort;
    }
}
