// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): deletes the selection from the graph.
package org.tigris.gef.base;

import java.util.ArrayList;

import org.tigris.gef.graph.GraphModel;
import org.tigris.gef.graph.presentation.NetEdge;
import org.tigris.gef.graph.presentation.NetNode;
import org.tigris.gef.presentation.Fig;

/** Takes the owners of the current editor's selected figures out of its graph model; locked ones stay. */
public class CmdDeleteFromModel {

    public void doIt() {
        Editor ed = Globals.curEditor();
        GraphModel gm = ed.getGraphModel();
        for (Fig f : new ArrayList<Fig>(ed.getSelections())) {
            if (f.isLocked()) {
                continue;
            }
            if (f.getOwner() instanceof NetNode) {
                gm.removeNode(f.getOwner());
            } else if (f.getOwner() instanceof NetEdge) {
                gm.removeEdge(f.getOwner());
            }
        }
    }
}
