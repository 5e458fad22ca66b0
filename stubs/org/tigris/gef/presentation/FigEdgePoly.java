// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): an edge drawn as a polyline.
package org.tigris.gef.presentation;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

/** The first and last points sit on the ports; the ones between are bends. */
public class FigEdgePoly extends FigEdge {

    private Polygon _poly = new Polygon();

    public void setPolygon(Polygon p) {
        _poly = new Polygon(p.xpoints, p.ypoints, p.npoints);
    }

    public int getNumPoints() {
        return _poly.npoints;
    }

    public Point getPoint(int i) {
        return new Point(_poly.xpoints[i], _poly.ypoints[i]);
    }

    public Point[] getPoints() {
        Point[] ps = new Point[_poly.npoints];
        for (int i = 0; i < ps.length; i++) {
            ps[i] = getPoint(i);
        }
        return ps;
    }

    public void setPoints(Point[] ps) {
        Polygon p = new Polygon();
        for (Point q : ps) {
            p.addPoint(q.x, q.y);
        }
        _poly = p;
    }

    /** Adds a bend before point i. */
    public void insertPoint(int i, int x, int y) {
        Point[] ps = getPoints();
        Point[] n = new Point[ps.length + 1];
        for (int j = 0, k = 0; j < n.length; j++) {
            n[j] = j == i ? new Point(x, y) : ps[k++];
        }
        setPoints(n);
    }

    public void moveVertex(Handle h, int x, int y, boolean ov) {
        _poly.xpoints[h.index] = x;
        _poly.ypoints[h.index] = y;
        _poly.invalidate();
    }

    /** The segment passing within 4 pixels of (x, y), or -1. */
    public int segmentAt(int x, int y) {
        for (int i = 0; i + 1 < _poly.npoints; i++) {
            if (Line2D.ptSegDist(_poly.xpoints[i], _poly.ypoints[i], _poly.xpoints[i + 1],
                    _poly.ypoints[i + 1], x, y) <= 4) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int x, int y) {
        return segmentAt(x, y) >= 0;
    }

    public Rectangle getBounds() {
        return _poly.getBounds();
    }

    public void translate(int dx, int dy) {
        _poly.translate(dx, dy);
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setStroke(new BasicStroke(Math.max(1, _lineWidth)));
        g2.setColor(_lineColor);
        g2.drawPolyline(_poly.xpoints, _poly.ypoints, _poly.npoints);
        g2.setStroke(new BasicStroke(1));
    }
}
