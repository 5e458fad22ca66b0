// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the nodes and edges of a graph.
package org.tigris.gef.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BiConsumer;

import org.tigris.gef.graph.presentation.NetEdge;
import org.tigris.gef.graph.presentation.NetPort;

/**
 * Listeners hear each change in the order they were added. Removing a node first removes the
 * edges that end on its ports.
 */
public class GraphModel {

    private final List<Object> _nodes = new Vector<Object>();
    private final List<Object> _edges = new Vector<Object>();
    private final List<GraphListener> _listeners = new Vector<GraphListener>();

    public List<Object> getNodes() {
        return _nodes;
    }

    public List<Object> getEdges() {
        return _edges;
    }

    public void addGraphEventListener(GraphListener l) {
        _listeners.add(l);
    }

    private void fire(BiConsumer<GraphListener, GraphEvent> f, Object arg) {
        GraphEvent e = new GraphEvent(this, arg);
        for (GraphListener l : new ArrayList<GraphListener>(_listeners)) {
            f.accept(l, e);
        }
    }

    public void addNode(Object node) {
        _nodes.add(node);
        fire(GraphListener::nodeAdded, node);
    }

    public void addEdge(Object edge) {
        _edges.add(edge);
        fire(GraphListener::edgeAdded, edge);
    }

    public void removeNode(Object node) {
        for (Object e : new ArrayList<Object>(_edges)) {
            NetEdge ne = (NetEdge) e;
            if (isOn(ne.getSourcePort(), node) || isOn(ne.getDestPort(), node)) {
                removeEdge(e);
            }
        }
        if (_nodes.remove(node)) {
            fire(GraphListener::nodeRemoved, node);
        }
    }

    private static boolean isOn(Object port, Object node) {
        return port instanceof NetPort && ((NetPort) port).getParent() == node;
    }

    public void removeEdge(Object edge) {
        if (_edges.remove(edge)) {
            fire(GraphListener::edgeRemoved, edge);
        }
    }

    /** Joins two ports with a new edge of edgeClass; null when the edge refuses them. */
    public Object connect(Object srcPort, Object destPort, Class edgeClass) {
        NetEdge e;
        try {
            e = (NetEdge) edgeClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            return null;
        }
        if (!e.connect(this, srcPort, destPort)) {
            return null;
        }
        addEdge(e);
        return e;
    }

    /** Tells the listeners that the figures changed (a node or a bend moved). */
    public void fireGraphChanged() {
        fire(GraphListener::graphChanged, null);
    }
}
