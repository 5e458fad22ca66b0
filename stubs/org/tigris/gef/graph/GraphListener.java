// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): hears the changes of a graph model.
package org.tigris.gef.graph;

import java.util.EventListener;

public interface GraphListener extends EventListener {

    void nodeAdded(GraphEvent e);

    void edgeAdded(GraphEvent e);

    void nodeRemoved(GraphEvent e);

    void edgeRemoved(GraphEvent e);

    void graphChanged(GraphEvent e);
}
