// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a change of a graph model.
package org.tigris.gef.graph;

import java.util.EventObject;

public class GraphEvent extends EventObject {

    private final Object _arg;

    public GraphEvent(Object src, Object arg) {
        super(src);
        _arg = arg;
    }

    /** The node or edge added or removed. */
    public Object getArg() {
        return _arg;
    }
}
