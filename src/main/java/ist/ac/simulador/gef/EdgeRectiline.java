/*
 * A link between two ports drawn as a polyline. One FigEdgePoly is made with the edge, and
 * makePresentation returns that same figure for any layer.
 */
package ist.ac.simulador.gef;

import org.tigris.gef.base.Layer;
import org.tigris.gef.graph.presentation.NetEdge;
import org.tigris.gef.presentation.FigEdge;
import org.tigris.gef.presentation.FigEdgePoly;

/**
 * Ligacao entre dois Portos, desenhada como uma linha poligonal.
 */
public class EdgeRectiline extends NetEdge {

	private FigEdgePoly _figEdg = new FigEdgePoly();

	public FigEdgePoly getFigEdg() {
		return _figEdg;
	}

	public FigEdge makePresentation(Layer lay) {
		return _figEdg;
	}
}
