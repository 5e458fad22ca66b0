// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the figure of a graph node.
package org.tigris.gef.presentation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

/** A group that knows which of its parts shows which port of the node. */
public class FigNode extends FigGroup {

    private final Map<Object, Fig> _ports = new LinkedHashMap<Object, Fig>();
    private boolean _highlight;

    public void bindPort(Object port, Fig portFig) {
        _ports.put(port, portFig);
    }

    /** The port whose figure is under (x, y), or null. */
    public Object hitPort(int x, int y) {
        for (Map.Entry<Object, Fig> e : _ports.entrySet()) {
            if (e.getValue().contains(x, y)) {
                return e.getKey();
            }
        }
        return null;
    }

    public void setHighlight(boolean b) {
        _highlight = b;
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (_highlight) {
            Rectangle r = getBounds();
            g.setColor(Color.blue);
            g.drawRect(r.x - 3, r.y - 3, r.width + 6, r.height + 6);
        }
    }
}
