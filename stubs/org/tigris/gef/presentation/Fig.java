// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a figure of a diagram.
package org.tigris.gef.presentation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import org.tigris.gef.base.Globals;
import org.tigris.gef.base.Layer;

/**
 * A figure with its bounds (absolute coordinates), colours and owner, the graph element it shows.
 * A locked figure can be selected but not moved, wired or deleted.
 */
public class Fig {

    protected int _x, _y, _w, _h;
    protected Color _lineColor = Color.black;
    protected Color _fillColor = Color.white;
    protected boolean _filled = true;
    protected int _lineWidth = 1;
    private Object _owner;
    private boolean _locked;

    public Fig() {
    }

    public Fig(int x, int y, int w, int h) {
        _x = x;
        _y = y;
        _w = w;
        _h = h;
    }

    public void setOwner(Object own) {
        _owner = own;
    }

    public Object getOwner() {
        return _owner;
    }

    /** Figures are never resized by hand here, so this changes nothing. */
    public void setResizable(boolean b) {
    }

    public void setLocked(boolean b) {
        _locked = b;
    }

    public boolean isLocked() {
        return _locked;
    }

    public void setLineWidth(int w) {
        _lineWidth = w;
    }

    public void setLineColor(Color c) {
        _lineColor = c;
    }

    public void setFillColor(Color c) {
        _fillColor = c;
    }

    public void setFilled(boolean f) {
        _filled = f;
    }

    public int getX() {
        return getBounds().x;
    }

    public int getY() {
        return getBounds().y;
    }

    public int getWidth() {
        return getBounds().width;
    }

    public int getHeight() {
        return getBounds().height;
    }

    /** Kinds whose place is not their own rectangle override this alone. */
    public Rectangle getBounds() {
        return new Rectangle(_x, _y, _w, _h);
    }

    public Point getLocation() {
        return new Point(getX(), getY());
    }

    public void translate(int dx, int dy) {
        _x += dx;
        _y += dy;
    }

    public void setLocation(Point p) {
        translate(p.x - getX(), p.y - getY());
    }

    public void setX(int x) {
        translate(x - getX(), 0);
    }

    public void setY(int y) {
        translate(0, y - getY());
    }

    public void setSize(int w, int h) {
        _w = w;
        _h = h;
    }

    public boolean contains(int x, int y) {
        return x >= getX() && y >= getY() && x <= getX() + getWidth() && y <= getY() + getHeight();
    }

    /** func is one of Layer's SEND_TO_BACK, BRING_TO_FRONT, SEND_BACKWARD, BRING_FORWARD. */
    public void reorder(int func, Layer lay) {
        lay.reorder(this, func);
    }

    public void damage() {
        if (Globals.curEditor() != null) {
            Globals.curEditor().damageAll();
        }
    }

    /** The tooltip of the figure. */
    public String getTipString() {
        return toString();
    }

    public String toString() {
        return "";
    }

    public void paint(Graphics g) {
    }
}
