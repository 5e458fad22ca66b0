// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): hears the mode of an editor.
package org.tigris.gef.event;

import java.util.EventListener;

public interface ModeChangeListener extends EventListener {

    void modeChange(ModeChangeEvent mce);
}
