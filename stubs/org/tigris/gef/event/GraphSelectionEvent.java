// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the selection of an editor changed.
package org.tigris.gef.event;

import java.util.EventObject;
import java.util.Vector;

public class GraphSelectionEvent extends EventObject {

    private final Vector _selections;

    public GraphSelectionEvent(Object src, Vector selections) {
        super(src);
        _selections = selections;
    }

    /** The selected figures. */
    public Vector getSelections() {
        return _selections;
    }
}
