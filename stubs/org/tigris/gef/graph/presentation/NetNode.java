// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a node of a graph.
package org.tigris.gef.graph.presentation;

import java.io.Serializable;
import java.util.Hashtable;

import org.tigris.gef.base.Layer;
import org.tigris.gef.presentation.FigNode;

public abstract class NetNode implements Serializable {

    /** Sets the node up from named arguments; each kind of node reads its own. */
    public void initialize(Hashtable args) {
    }

    public abstract FigNode makePresentation(Layer lay);
}
