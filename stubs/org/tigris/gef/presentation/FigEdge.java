// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the figure of a graph edge.
package org.tigris.gef.presentation;

/** Its route is computed again when the edge is added and when one of its nodes moves. */
public abstract class FigEdge extends Fig {

    private boolean _autoRoute = true;

    public void setAutoRoute(boolean b) {
        _autoRoute = b;
    }

    public void computeRoute() {
        if (_autoRoute) {
            computeRouteImpl();
        }
    }

    protected void computeRouteImpl() {
    }
}
