// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): a diagram editor of a graph model.
package org.tigris.gef.base;

import java.awt.Point;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

import org.tigris.gef.event.GraphSelectionEvent;
import org.tigris.gef.event.GraphSelectionListener;
import org.tigris.gef.event.ModeChangeEvent;
import org.tigris.gef.event.ModeChangeListener;
import org.tigris.gef.graph.GraphEvent;
import org.tigris.gef.graph.GraphListener;
import org.tigris.gef.graph.GraphModel;
import org.tigris.gef.graph.GraphRenderer;
import org.tigris.gef.presentation.Fig;
import org.tigris.gef.presentation.FigEdge;

/**
 * Keeps the layer in step with the graph model (it is the model's first listener, so a new
 * edge's figure is on the layer and routed before the other listeners hear of it), holds the
 * selection and becomes the current editor.
 */
public class Editor implements GraphListener {

    private final GraphModel _graphModel;
    private final LayerManager _layerManager = new LayerManager();
    private final GraphRenderer _renderer = new GraphRenderer();
    private final Vector<Fig> _selections = new Vector<Fig>();
    private final List<GraphSelectionListener> _selectionListeners = new Vector<GraphSelectionListener>();
    private final List<ModeChangeListener> _modeListeners = new Vector<ModeChangeListener>();
    private JComponent _canvas;

    public Editor(GraphModel gm) {
        _graphModel = gm;
        gm.addGraphEventListener(this);
        Globals.curEditor(this);
    }

    public GraphModel getGraphModel() {
        return _graphModel;
    }

    public LayerManager getLayerManager() {
        return _layerManager;
    }

    public GraphRenderer getGraphNodeRenderer() {
        return _renderer;
    }

    public GraphRenderer getGraphEdgeRenderer() {
        return _renderer;
    }

    /** The component that shows this editor, repainted by damageAll. */
    public void setCanvas(JComponent c) {
        _canvas = c;
    }

    public void damageAll() {
        if (_canvas != null) {
            _canvas.repaint();
        }
    }

    public Fig hit(int x, int y) {
        return _layerManager.getActiveLayer().hit(x, y);
    }

    public Fig hit(Point p) {
        return hit(p.x, p.y);
    }

    public Vector<Fig> getSelections() {
        return _selections;
    }

    public void select(Fig f) {
        _selections.clear();
        _selections.add(f);
        fireSelection();
    }

    public void deselectAll() {
        if (!_selections.isEmpty()) {
            _selections.clear();
            fireSelection();
        }
    }

    public void addGraphSelectionListener(GraphSelectionListener l) {
        _selectionListeners.add(l);
    }

    public void addModeChangeListener(ModeChangeListener l) {
        _modeListeners.add(l);
    }

    private void fireSelection() {
        GraphSelectionEvent e = new GraphSelectionEvent(this, new Vector<Fig>(_selections));
        for (GraphSelectionListener l : new Vector<GraphSelectionListener>(_selectionListeners)) {
            l.selectionChanged(e);
        }
        damageAll();
    }

    public void fireModeChange(String mode) {
        Vector<String> modes = new Vector<String>();
        modes.add(mode);
        for (ModeChangeListener l : new Vector<ModeChangeListener>(_modeListeners)) {
            l.modeChange(new ModeChangeEvent(this, modes));
        }
    }

    private void remove(Object owner) {
        Fig f = _layerManager.getActiveLayer().presentationFor(owner);
        _layerManager.getActiveLayer().remove(f);
        if (_selections.remove(f)) {
            fireSelection();
        }
        damageAll();
    }

    public void nodeAdded(GraphEvent e) {
        _layerManager.getActiveLayer().add(_renderer.getFigNodeFor(_graphModel, _layerManager.getActiveLayer(), e.getArg(), null));
        damageAll();
    }

    public void edgeAdded(GraphEvent e) {
        FigEdge f = _renderer.getFigEdgeFor(_graphModel, _layerManager.getActiveLayer(), e.getArg(), null);
        f.setOwner(e.getArg());
        _layerManager.getActiveLayer().add(f);
        f.computeRoute();
        damageAll();
    }

    public void nodeRemoved(GraphEvent e) {
        remove(e.getArg());
    }

    public void edgeRemoved(GraphEvent e) {
        remove(e.getArg());
    }

    public void graphChanged(GraphEvent e) {
        damageAll();
    }
}
