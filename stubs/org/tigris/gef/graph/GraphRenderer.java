// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): finds the figure of a node or edge.
package org.tigris.gef.graph;

import java.util.Map;

import org.tigris.gef.base.Layer;
import org.tigris.gef.graph.presentation.NetEdge;
import org.tigris.gef.graph.presentation.NetNode;
import org.tigris.gef.presentation.Fig;
import org.tigris.gef.presentation.FigEdge;
import org.tigris.gef.presentation.FigNode;

/** The figure already on the layer, else the one the element makes for itself. */
public class GraphRenderer {

    public FigNode getFigNodeFor(GraphModel gm, Layer lay, Object node, Map styles) {
        Fig f = lay.presentationFor(node);
        return f instanceof FigNode ? (FigNode) f : ((NetNode) node).makePresentation(lay);
    }

    public FigEdge getFigEdgeFor(GraphModel gm, Layer lay, Object edge, Map styles) {
        Fig f = lay.presentationFor(edge);
        return f instanceof FigEdge ? (FigEdge) f : ((NetEdge) edge).makePresentation(lay);
    }
}
