// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): hears the selection of an editor.
package org.tigris.gef.event;

import java.util.EventListener;

public interface GraphSelectionListener extends EventListener {

    void selectionChanged(GraphSelectionEvent gse);
}
