// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a rectangle with round corners.
package org.tigris.gef.presentation;

import java.awt.Graphics;

public class FigRRect extends FigRect {

    public FigRRect(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    protected void shape(Graphics g, boolean fill) {
        if (fill) {
            g.fillRoundRect(_x, _y, _w, _h, 12, 12);
        } else {
            g.drawRoundRect(_x, _y, _w, _h, 12, 12);
        }
    }
}
