// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the figures of a diagram, back to front.
package org.tigris.gef.base;

import java.awt.Graphics;
import java.util.List;
import java.util.Vector;

import org.tigris.gef.presentation.Fig;

public class Layer {

    public static final int SEND_TO_BACK = 1;
    public static final int BRING_TO_FRONT = 2;
    public static final int SEND_BACKWARD = 3;
    public static final int BRING_FORWARD = 4;

    private final List<Fig> _contents = new Vector<Fig>();

    public void add(Fig f) {
        if (!_contents.contains(f)) {
            _contents.add(f);
        }
    }

    public void remove(Fig f) {
        _contents.remove(f);
    }

    public List<Fig> getContents() {
        return _contents;
    }

    public Fig presentationFor(Object owner) {
        for (Fig f : _contents) {
            if (f.getOwner() == owner) {
                return f;
            }
        }
        return null;
    }

    /** The frontmost figure at (x, y), or null. */
    public Fig hit(int x, int y) {
        for (int i = _contents.size() - 1; i >= 0; i--) {
            if (_contents.get(i).contains(x, y)) {
                return _contents.get(i);
            }
        }
        return null;
    }

    public void reorder(Fig f, int func) {
        int i = _contents.indexOf(f);
        if (i < 0) {
            return;
        }
        _contents.remove(i);
        switch (func) {
            case SEND_TO_BACK: i = 0; break;
            case BRING_TO_FRONT: i = _contents.size(); break;
            case SEND_BACKWARD: i = Math.max(0, i - 1); break;
            case BRING_FORWARD: i = Math.min(_contents.size(), i + 1); break;
            default: break;
        }
        _contents.add(i, f);
    }

    public void paint(Graphics g) {
        for (Fig f : _contents) {
            f.paint(g);
        }
    }
}
