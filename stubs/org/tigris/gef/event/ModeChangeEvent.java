// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the mode of an editor changed.
package org.tigris.gef.event;

import java.util.EventObject;
import java.util.Vector;

public class ModeChangeEvent extends EventObject {

    private final Vector _modes;

    public ModeChangeEvent(Object src, Vector modes) {
        super(src);
        _modes = modes;
    }

    /** The names of the modes now in force ("ModeSelect" or "ModeCreateEdge"). */
    public Vector getModes() {
        return _modes;
    }
}
