// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the layers of an editor (one here).
package org.tigris.gef.base;

public class LayerManager {

    private final Layer _active = new Layer();

    public Layer getActiveLayer() {
        return _active;
    }
}
