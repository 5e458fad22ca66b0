// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the editor in use.
package org.tigris.gef.base;

import java.awt.Frame;

public class Globals {

    private static Editor _curEditor;
    private static Frame _frame;

    public static Editor curEditor() {
        return _curEditor;
    }

    public static void curEditor(Editor e) {
        _curEditor = e;
    }

    /** A frame that is never shown, for the windows that need an owner. */
    public static synchronized Frame someFrame() {
        if (_frame == null) {
            _frame = new Frame();
        }
        return _frame;
    }
}
