// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a circle (an ellipse in its box).
package org.tigris.gef.presentation;

import java.awt.Graphics;

public class FigCircle extends FigRect {

    public FigCircle(int x, int y, int w, int h, boolean resizable) {
        super(x, y, w, h);
    }

    protected void shape(Graphics g, boolean fill) {
        if (fill) {
            g.fillOval(_x, _y, _w, _h);
        } else {
            g.drawOval(_x, _y, _w, _h);
        }
    }
}
