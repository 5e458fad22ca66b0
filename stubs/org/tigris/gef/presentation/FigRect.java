// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a rectangle.
package org.tigris.gef.presentation;

import java.awt.Color;
import java.awt.Graphics;

public class FigRect extends Fig {

    public FigRect(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public FigRect(int x, int y, int w, int h, boolean resizable) {
        this(x, y, w, h);
    }

    public FigRect(int x, int y, int w, int h, Color lineColor, Color fillColor) {
        this(x, y, w, h);
        _lineColor = lineColor;
        _fillColor = fillColor;
    }

    public FigRect(int x, int y, int w, int h, boolean resizable, Color lineColor, Color fillColor) {
        this(x, y, w, h, lineColor, fillColor);
    }

    /** Fills or outlines the shape; the kinds of rectangle draw other shapes in the same box. */
    protected void shape(Graphics g, boolean fill) {
        if (fill) {
            g.fillRect(_x, _y, _w, _h);
        } else {
            g.drawRect(_x, _y, _w, _h);
        }
    }

    public void paint(Graphics g) {
        if (_filled) {
            g.setColor(_fillColor);
            shape(g, true);
        }
        if (_lineWidth > 0) {
            g.setColor(_lineColor);
            shape(g, false);
        }
    }
}
