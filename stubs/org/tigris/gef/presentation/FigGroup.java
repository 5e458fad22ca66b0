// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a figure made of figures.
package org.tigris.gef.presentation;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The parts keep absolute coordinates: moving the group moves them all, and the bounds are their
 * union, taken when asked since parts change after they are added.
 */
public class FigGroup extends Fig {

    private final List<Fig> _figs = new ArrayList<Fig>();

    public void addFig(Fig f) {
        _figs.add(f);
    }

    public Rectangle getBounds() {
        Rectangle r = null;
        for (Fig f : _figs) {
            r = r == null ? f.getBounds() : r.union(f.getBounds());
        }
        return r == null ? new Rectangle() : r;
    }

    public void translate(int dx, int dy) {
        for (Fig f : _figs) {
            f.translate(dx, dy);
        }
    }

    /** The topmost part under r; an empty r is a point. */
    public Fig hitFig(Rectangle r) {
        for (int i = _figs.size() - 1; i >= 0; i--) {
            Fig f = _figs.get(i);
            if (f.contains(r.x, r.y) || f.getBounds().intersects(r)) {
                return f;
            }
        }
        return null;
    }

    public void paint(Graphics g) {
        for (Fig f : _figs) {
            f.paint(g);
        }
    }
}
