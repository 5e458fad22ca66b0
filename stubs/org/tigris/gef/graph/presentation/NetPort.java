// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a port of a node, where edges end.
package org.tigris.gef.graph.presentation;

import java.io.Serializable;
import java.util.Vector;

public class NetPort implements Serializable {

    private final Object _parent;
    private final Vector _edges = new Vector();

    public NetPort(Object parent) {
        _parent = parent;
    }

    public Object getParent() {
        return _parent;
    }

    public void addEdge(NetEdge e) {
        _edges.add(e);
    }

    public void removeEdge(NetEdge e) {
        _edges.remove(e);
    }

    public Vector getEdges() {
        return _edges;
    }
}
