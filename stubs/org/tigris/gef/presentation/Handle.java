// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the handle of a figure's vertex.
package org.tigris.gef.presentation;

public class Handle {

    public int index;

    public Handle(int index) {
        this.index = index;
    }
}
