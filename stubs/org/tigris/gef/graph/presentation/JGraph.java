// Stand-in for Tigris GEF (org.tigris.gef, served by no registry): the canvas that shows an editor.
package org.tigris.gef.graph.presentation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.tigris.gef.base.Editor;
import org.tigris.gef.base.Layer;
import org.tigris.gef.graph.GraphModel;
import org.tigris.gef.presentation.Fig;
import org.tigris.gef.presentation.FigEdge;
import org.tigris.gef.presentation.FigEdgePoly;
import org.tigris.gef.presentation.FigNode;
import org.tigris.gef.presentation.Handle;

/**
 * Pressing selects the figure under the mouse and dragging moves it, re-routing the edges of the
 * nodes moved. Dragging from a port to another port makes an edge of the edge class. On a
 * selected edge, dragging a bend moves it and dragging elsewhere on the line adds a bend.
 * The tooltip is the tip of the figure under the mouse.
 */
public class JGraph extends JPanel {

    private final Editor _editor;
    private Class _edgeClass;
    private Point _last;
    private Object _srcPort;
    private Point _from, _to;
    private FigNode _target;
    private FigEdgePoly _bent;
    private int _vertex;
    private boolean _moved;

    public JGraph(GraphModel gm) {
        _editor = new Editor(gm);
        _editor.setCanvas(this);
        setBackground(Color.white);
        setPreferredSize(new Dimension(2000, 1500));
        setFocusable(true);
        setToolTipText("");
        // This stub's canvas handles presses, drags and releases itself, unlike GEF, where the
        // mouse events go to the Editor, which passes them to its current mode; here the mode
        // names are only announced through fireModeChange.
        MouseAdapter m = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                pressed(e.getPoint());
            }

            public void mouseDragged(MouseEvent e) {
                dragged(e.getPoint());
            }

            public void mouseReleased(MouseEvent e) {
                released(e.getPoint());
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    public Editor getEditor() {
        return _editor;
    }

    /** The class of the edges made by dragging between ports. */
    public void setEdgeClass(Class c) {
        _edgeClass = c;
    }

    private Layer layer() {
        return _editor.getLayerManager().getActiveLayer();
    }

    private void pressed(Point p) {
        requestFocusInWindow();
        _last = p;
        _moved = false;
        Fig f = _editor.hit(p);
        if (f instanceof FigEdgePoly && !f.isLocked() && _editor.getSelections().contains(f)) {
            _bent = (FigEdgePoly) f;
            _vertex = -1;
            for (int i = 1; i + 1 < _bent.getNumPoints(); i++) {
                if (_bent.getPoint(i).distance(p) < 6) {
                    _vertex = i;
                }
            }
            if (_vertex < 0) {
                // a new bend, put in at the first drag
                _vertex = -(_bent.segmentAt(p.x, p.y) + 1);
            }
            return;
        }
        if (f instanceof FigNode && !f.isLocked() && _edgeClass != null) {
            _srcPort = ((FigNode) f).hitPort(p.x, p.y);
            if (_srcPort != null) {
                _from = _to = p;
                _editor.fireModeChange("ModeCreateEdge");
                return;
            }
        }
        if (f == null) {
            _editor.deselectAll();
        } else if (!_editor.getSelections().contains(f)) {
            _editor.select(f);
        }
    }

    private void dragged(Point p) {
        if (_srcPort != null) {
            _to = p;
            Fig f = _editor.hit(p);
            setTarget(f instanceof FigNode && ((FigNode) f).hitPort(p.x, p.y) != null ? (FigNode) f : null);
        } else if (_bent != null) {
            if (_vertex < 0) {
                _vertex = -_vertex;
                _bent.insertPoint(_vertex, _last.x, _last.y);
            }
            int n = _bent.getNumPoints();
            _bent.moveVertex(new Handle(_vertex), p.x, p.y, false);
            _moved = true;
            if (_bent.getNumPoints() != n) {
                _bent = null;
            }
        } else if (_last != null) {
            List<Object> nodes = new ArrayList<Object>();
            for (Fig f : _editor.getSelections()) {
                if (f instanceof FigNode && !f.isLocked()) {
                    f.translate(p.x - _last.x, p.y - _last.y);
                    nodes.add(f.getOwner());
                }
            }
            for (Fig f : layer().getContents()) {
                if (f instanceof FigEdge && f.getOwner() instanceof NetEdge) {
                    NetEdge e = (NetEdge) f.getOwner();
                    if (nodes.contains(parent(e.getSourcePort())) || nodes.contains(parent(e.getDestPort()))) {
                        ((FigEdge) f).computeRoute();
                    }
                }
            }
            _moved |= !nodes.isEmpty();
            _last = p;
        }
        repaint();
    }

    private static Object parent(Object port) {
        return port instanceof NetPort ? ((NetPort) port).getParent() : null;
    }

    private void setTarget(FigNode n) {
        if (_target != null) {
            _target.setHighlight(false);
        }
        _target = n;
        if (n != null) {
            n.setHighlight(true);
        }
    }

    private void released(Point p) {
        if (_srcPort != null) {
            Object dest = _target == null ? null : _target.hitPort(p.x, p.y);
            Object src = _srcPort;
            _srcPort = null;
            setTarget(null);
            if (dest != null && dest != src) {
                _editor.getGraphModel().connect(src, dest, _edgeClass);
            }
            _editor.fireModeChange("ModeSelect");
        }
        if (_moved) {
            _editor.getGraphModel().fireGraphChanged();
        }
        _bent = null;
        _last = null;
        repaint();
    }

    public String getToolTipText(MouseEvent e) {
        Fig f = _editor.hit(e.getPoint());
        String s = f == null ? null : f.getTipString();
        return s == null || s.isEmpty() ? null : s;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        layer().paint(g);
        g.setColor(Color.blue);
        for (Fig f : _editor.getSelections()) {
            if (f instanceof FigEdgePoly) {
                for (Point p : ((FigEdgePoly) f).getPoints()) {
                    g.fillRect(p.x - 3, p.y - 3, 6, 6);
                }
            } else {
                Rectangle r = f.getBounds();
                g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
            }
        }
        if (_srcPort != null) {
            g.drawLine(_from.x, _from.y, _to.x, _to.y);
        }
    }
}
