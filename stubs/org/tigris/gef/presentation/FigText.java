// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a line of text.
package org.tigris.gef.presentation;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/** Setting the text fits the width to it (plus the margins); the text is not edited in place. */
public class FigText extends Fig {

    private String _text = "";
    private final Font _font;
    private Color _textColor;
    private int _leftMargin, _rightMargin, _justification;

    public FigText(int x, int y, int w, int h, Color textColor, Font font) {
        super(x, y, w, h);
        _textColor = textColor;
        _font = font;
        _filled = false;
    }

    private FontMetrics metrics() {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(_font);
    }

    public void setText(String s) {
        _text = s == null ? "" : s;
        FontMetrics fm = metrics();
        _w = fm.stringWidth(_text) + _leftMargin + _rightMargin;
        _h = Math.max(_h, fm.getHeight());
    }

    public String getText() {
        return _text;
    }

    public void setLeftMargin(int m) {
        _leftMargin = m;
    }

    public void setRightMargin(int m) {
        _rightMargin = m;
    }

    /**
     * Ignored here; GEF uses it to allow in-place editing.
     */
    public void setEditable(boolean b) {
    }

    /** 2 centres the text in its box; anything else puts it after the left margin. */
    public void setJustification(int j) {
        _justification = j;
    }

    public void setTextColor(Color c) {
        _textColor = c;
    }

    public void paint(Graphics g) {
        if (_filled) {
            g.setColor(_fillColor);
            g.fillRect(_x, _y, _w, _h);
        }
        if (_lineWidth > 0) {
            g.setColor(_lineColor);
            g.drawRect(_x, _y, _w, _h);
        }
        g.setFont(_font);
        g.setColor(_textColor);
        FontMetrics fm = g.getFontMetrics();
        // Justification 1 draws left-aligned here; GEF right-aligns it.
        int x = _justification == 2 ? (_w - fm.stringWidth(_text)) / 2 : _leftMargin;
        g.drawString(_text, _x + x, _y + (_h - fm.getHeight()) / 2 + fm.getAscent());
    }
}
