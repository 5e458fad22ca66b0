/*
 * Builds the simulator's main window and keeps two models in step: the GEF GraphModel drawn on the
 * canvas and the SCompoundModule circuit that the Simulator runs. Clicking on the canvas with a
 * catalogue entry chosen creates its SModule by reflection and adds it to both models. A new edge
 * goes through the overridden connect, which merges the nets with join before GEF accepts it. The
 * GraphListener callbacks then record each edge's segment and rebuild nets when edges go. The
 * segments map ties each edge to the ASegment that save fills with its bends and open reads back
 * to redraw it. The clearing flag lets clear empty the canvas without touching the circuit it is
 * about to replace.
 */
package ist.ac.simulador.application;

import ist.ac.simulador.confguis.ConfigGui;
import ist.ac.simulador.gef.Connection;
import ist.ac.simulador.gef.GPort;
import ist.ac.simulador.gef.GefEventCatcher;
import ist.ac.simulador.gef.Module;
import ist.ac.simulador.gef.Port;
import ist.ac.simulador.nucleo.ILink;
import ist.ac.simulador.nucleo.SCompoundModule;
import ist.ac.simulador.nucleo.SConnection;
import ist.ac.simulador.nucleo.SElement;
import ist.ac.simulador.nucleo.SException;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;
import ist.ac.simulador.nucleo.SSignalConflictException;
import ist.ac.simulador.nucleo.Simulator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.tigris.gef.base.CmdDeleteFromModel;
import org.tigris.gef.base.Layer;
import org.tigris.gef.graph.GraphEvent;
import org.tigris.gef.graph.GraphListener;
import org.tigris.gef.graph.GraphModel;
import org.tigris.gef.graph.presentation.JGraph;
import org.tigris.gef.presentation.Fig;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The main window: the tree of the modules of the catalogue (modules.xml), the canvas where the
 * circuit is drawn and wired, the values of the port and connection looked at, and the messages
 * of the simulation. The circuit is an SCompoundModule: each module placed is one of its modules,
 * and the ports joined by edges share one of its SConnections (a net). Each edge keeps its drawing
 * in an ASegment of its net; a net is rebuilt from its edges when one of them goes.
 */
public class AppSimulador extends JFrame implements ISimulatorOrchestrator, IMessager, GraphListener {

  static final String HELP = "ist/ac/simulador/application/help.html";
  /**
   * Settings file in the user's home, read once when the window is built and written again after
   * each Settings dialog.
   */
  static final File CONFIG = new File(System.getProperty("user.home"), ".simulador.cfg");

  SCompoundModule circuit = new SCompoundModule("circuit");
  /**
   * connect returns null when join fails, so GEF draws no edge between ports whose nets could not
   * be merged; join runs before super.connect, so the nets are merged first.
   */
  final GraphModel graph = new GraphModel() {
    public Object connect(Object src, Object dest, Class edgeClass) {
      return join((Port) src, (Port) dest) ? super.connect(src, dest, edgeClass) : null;
    }
  };
  final JGraph canvas = new JGraph(graph);
  /**
   * Receives the graph, mouse, key, selection and mode events of the canvas and holds the
   * design/simulation mode the rest of the class asks for.
   */
  final GefEventCatcher catcher = new GefEventCatcher(this);
  final Simulator simulator = new Simulator();
  /**
   * Keyed by identity, so each edge object keeps its own segment whatever Connection's equals
   * says.
   */
  private final Map<Connection, ASegment> segments = new IdentityHashMap<Connection, ASegment>();
  private final JToolBar toolBar = new JToolBar();
  private final JTree tree;
  private final JTextArea messages = new JTextArea(6, 80);
  private final JLabel portValue = new JLabel(" ");
  private final JLabel connectionValue = new JLabel(" ");
  private final JToggleButton simulate = new JToggleButton("Simulate");
  private final JMenu fileMenu = new JMenu("File");
  /**
   * A Swing timer, so refresh runs on the event thread every 100 ms, and only between start and
   * stop in setSimulation.
   */
  private final Timer refresh = new Timer(100, e -> refresh());
  /**
   * A field initialiser, so the settings are loaded before the constructor body runs.
   */
  private final AppConfig appConfig = loadConfig();
  private File file = null;
  /**
   * The net last passed to updateConnectionValue; refresh shows it again so its value follows the
   * simulation.
   */
  private SConnection shownConnection = null;
  /**
   * True only inside clear; nodeRemoved and edgeRemoved then leave the circuit and its nets alone.
   */
  private boolean clearing = false;

  public AppSimulador() {
    graph.addGraphEventListener(catcher);
    graph.addGraphEventListener(this);
    // Edges drawn on the canvas are Connections, which the casts in the graph listeners rely on.
    canvas.setEdgeClass(Connection.class);
    canvas.addMouseListener(catcher);
    canvas.addMouseMotionListener(catcher);
    canvas.addKeyListener(catcher);
    canvas.getEditor().addGraphSelectionListener(catcher);
    canvas.getEditor().addModeChangeListener(catcher);
    // a click with a module chosen in the tree places it
    canvas.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        Object n = tree.getLastSelectedPathComponent();
        // Only in design mode, and only for entries with a classname; group entries of the tree
        // have none.
        if (catcher.isModoDesign() && n instanceof NodeElement && ((NodeElement) n).getAttribute("classname") != null) {
          addModule((NodeElement) n, e.getPoint());
        }
      }
    });

    // askSave returns false on Cancel or a failed save, and the circuit is then kept.
    button("New", e -> { if (askSave()) newCircuit(); });
    button("Open", e -> openAction());
    button("Save", e -> saveAction(false));
    toolBar.addSeparator();
    button("Delete", e -> new CmdDeleteFromModel().doIt());
    button("ToFront", e -> reorder(Layer.BRING_TO_FRONT));
    button("Forward", e -> reorder(Layer.BRING_FORWARD));
    button("Backward", e -> reorder(Layer.SEND_BACKWARD));
    button("ToBack", e -> reorder(Layer.SEND_TO_BACK));
    toolBar.addSeparator();
    simulate.addActionListener(e -> setSimulation(simulate.isSelected()));
    toolBar.add(simulate);

    JMenuBar bar = new JMenuBar();
    item(fileMenu, "New", e -> { if (askSave()) newCircuit(); });
    item(fileMenu, "Open...", e -> openAction());
    item(fileMenu, "Save", e -> saveAction(false));
    item(fileMenu, "Save As...", e -> saveAction(true));
    item(fileMenu, "Exit", e -> exit());
    bar.add(fileMenu);
    JMenu menu = new JMenu("Simulation");
    // Resets the simulator.
    item(menu, "Reset", e -> simulator.reset());
    bar.add(menu);
    menu = new JMenu("Options");
    item(menu, "Settings...", e -> options());
    bar.add(menu);
    menu = new JMenu("Help");
    item(menu, "Help", e -> show(new AHelpScreen(HELP)));
    bar.add(menu);
    setJMenuBar(bar);

    // The tree is assigned here; the canvas click listener above reads it only when a click comes,
    // after the constructor has finished.
    tree = new JTree(readCatalogue());
    tree.setRootVisible(false);
    // getRowCount grows as rows open, so the loop opens every level, not just the first.
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
    messages.setEditable(false);
    JPanel values = new JPanel(new GridLayout(2, 1));
    values.add(portValue);
    values.add(connectionValue);
    JPanel bottom = new JPanel(new BorderLayout());
    bottom.add(values, BorderLayout.NORTH);
    bottom.add(new JScrollPane(messages), BorderLayout.CENTER);
    JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(canvas));
    top.setDividerLocation(220);
    JSplitPane all = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
    all.setResizeWeight(0.8);
    getContentPane().add(toolBar, BorderLayout.NORTH);
    getContentPane().add(all, BorderLayout.CENTER);
    // Closing the window goes through exit, so an unsaved circuit is offered for saving first.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exit();
      }
    });
    setSize(1100, 750);
    catcher.setModoDesign(true);
    // Marks the empty circuit as saved, so the title has no star and askSave does not ask.
    circuit.cleaned();
    updateTitle();
  }

  public static void main(String[] args) {
    // The window is built and shown on the Swing event thread.
    SwingUtilities.invokeLater(() -> new AppSimulador().setVisible(true));
  }

  private void button(String name, ActionListener a) {
    // GefEventCatcher finds the buttons by name with ==, so the name is the literal given here
    JButton b = new JButton(name);
    b.setName(name);
    b.addActionListener(a);
    toolBar.add(b);
  }

  private static void item(JMenu menu, String text, ActionListener a) {
    JMenuItem i = new JMenuItem(text);
    i.addActionListener(a);
    menu.add(i);
  }

  public JComponent getToolBarGef() {
    return toolBar;
  }

  public JTree getXTree() {
    return tree;
  }

  private NodeElement readCatalogue() {
    // The catalogue is looked up next to this class; a missing or malformed one is rethrown as
    // IllegalStateException, so the window is not built.
    try (InputStream in = AppSimulador.class.getResourceAsStream("modules.xml")) {
      return readTree(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    } catch (Exception e) {
      throw new IllegalStateException("modules.xml: " + e, e);
    }
  }

  /** A module whose class is not there (not built) is left out of the tree. */
  private NodeElement readTree(Element e) {
    NodeElement n = new NodeElement(e);
    NodeList l = e.getChildNodes();
    for (int i = 0; i < l.getLength(); i++) {
      // Text and comment nodes between elements are skipped.
      if (!(l.item(i) instanceof Element)) {
        continue;
      }
      NodeElement c = readTree((Element) l.item(i));
      String cls = c.getAttribute("classname");
      try {
        if (cls != null) {
          // Checks that the class loads and is an SModule; asSubclass throws ClassCastException
          // otherwise.
          Class.forName(cls).asSubclass(SModule.class);
        }
        // A group whose modules were all left out has no children and no classname, so it is
        // dropped too.
        if (cls != null || c.getChildCount() > 0) {
          n.add(c);
        }
      } catch (ClassNotFoundException | ClassCastException | LinkageError x) {
        dbgMsg("Module " + c + " is not available: " + x);
      }
    }
    return n;
  }

  /** Places a module of the catalogue at p, named after its kind with the first free number. */
  Module addModule(NodeElement n, Point p) {
    SModule sm;
    try {
      // The class needs a public (String, String) constructor; it gets an empty id and the entry's
      // config attribute.
      sm = (SModule) Class.forName(n.getAttribute("classname")).getConstructor(String.class, String.class)
          .newInstance("", n.getAttribute("config"));
    } catch (ReflectiveOperationException | RuntimeException e) {
      // An InvocationTargetException is unwrapped, so the message shows what the constructor
      // itself threw.
      dbgErrorMsg("Cannot create " + n + ": " + (e instanceof InvocationTargetException ? e.getCause() : e));
      return null;
    }
    // Falls back to the tree label when the module gives itself no name.
    String name = sm.getName().isEmpty() ? n.toString() : sm.getName();
    // A name ending in a digit gets an underscore so the counter does not run into it: "ROM1"
    // becomes "ROM1_1", "AND" becomes "AND1", or "AND2" when AND1 is taken.
    name += Character.isDigit(name.charAt(name.length() - 1)) ? "_" : "";
    int i = 1;
    // taken compares both names and ids of the modules already in the circuit.
    while (taken(name + i)) {
      i++;
    }
    name += i;
    sm.setId(name);
    sm.setName(name);
    // ports of one net are told apart by their own ids (ASegment), so these are made unique too
    for (Object o : sm.getPorts()) {
      ((SPort) o).setId(name + "." + ((SPort) o).getName());
    }
    Module m = node(sm, p);
    try {
      circuit.add(sm);
    } catch (SException e) {
      dbgErrorMsg(e.toString());
    }
    graph.addNode(m);
    makeDirty();
    return m;
  }

  private static Module node(SModule sm, Point p) {
    Hashtable<String, Object> args = new Hashtable<String, Object>();
    args.put("SimModule", sm);
    args.put("Coordenadas", p);
    Module m = new Module();
    m.initialize(args);
    return m;
  }

  private boolean taken(String name) {
    for (Enumeration en = circuit.getModules(); en.hasMoreElements();) {
      SModule m = (SModule) en.nextElement();
      if (m.getName().equals(name) || m.getId().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * One above the highest name of the form C<number>, so names never repeat: with C1 and C4
   * present it returns C5; other names are ignored and an empty circuit gives C1.
   */
  private String newConnectionName() {
    int n = 1;
    for (Enumeration en = circuit.getConnections(); en.hasMoreElements();) {
      String s = ((SConnection) en.nextElement()).getName();
      if (s.matches("C\\d+")) {
        n = Math.max(n, Integer.parseInt(s.substring(1)) + 1);
      }
    }
    return "C" + n;
  }

  /** Puts two ports on one net: their widest net, which takes in the other, or a new one. */
  private boolean join(Port a, Port b) {
    SPort pa = a.getSPort(), pb = b.getSPort();
    SConnection ca = pa.getConnection(), cb = pb.getConnection();
    // The net must be as wide as the widest of the two ports and their two nets.
    int bits = Math.max(Math.max(pa.getBits(), pb.getBits()),
        Math.max(ca == null ? 0 : ca.getBits(), cb == null ? 0 : cb.getBits()));
    try {
      // Keeps a's net if it is that wide, else b's, else makes a new one. Example: a is 8 bits on
      // the 8-bit net C1, b is 16 bits with no net; bits is 16, neither net fits, so a 16-bit C2
      // is made and C1 is moved into it.
      SConnection c = ca != null && ca.getBits() == bits ? ca : cb != null && cb.getBits() == bits ? cb : null;
      if (c == null) {
        c = new SConnection(newConnectionName(), bits);
        circuit.add(c);
      }
      if (ca != null && ca != c) {
        move(ca, c);
      }
      if (cb != null && cb != c) {
        move(cb, c);
      }
      // A port already carried onto c, with its own net or by move, is not added again.
      if (pa.getConnection() == null) {
        c.addPort(pa);
      }
      if (pb.getConnection() == null) {
        c.addPort(pb);
      }
      return true;
    } catch (SException e) {
      dbgErrorMsg(e.toString());
      return false;
    }
  }

  /** Moves the ports and edges of one net to another and drops the first. */
  private void move(SConnection from, SConnection to) throws SException {
    // All ports of the old net are moved one by one onto the new one.
    for (Object p : from.getSubElements()) {
      from.removePort((ILink) p);
      to.addPort((ILink) p);
    }
    // The edges of the old net point to the new one and their segments go with it, so save writes
    // them under the net they now belong to.
    for (Object o : graph.getEdges()) {
      Connection c = (Connection) o;
      if (c.getSConnection() == from) {
        c.setSConnection(to);
        to.addSegment(segments.get(c));
      }
    }
    circuit.remove(from);
  }

  /**
   * Each selected figure is moved within the active layer; damageAll then repaints the whole
   * canvas.
   */
  private void reorder(int func) {
    Layer layer = canvas.getEditor().getLayerManager().getActiveLayer();
    for (Fig f : canvas.getEditor().getSelections()) {
      f.reorder(func, layer);
    }
    canvas.getEditor().damageAll();
  }

  public void nodeAdded(GraphEvent e) {
  }

  public void edgeAdded(GraphEvent e) {
    Connection c = (Connection) e.getArg();
    // Edges made by open already have their saved segment, put by addEdge before graph.addEdge;
    // only new edges get a fresh one here.
    if (!segments.containsKey(c)) {
      // No bends yet; save fills in the coordinates from the drawn edge.
      ASegment s = new ASegment(((Port) c.getSourcePort()).getSPort(), ((Port) c.getDestPort()).getSPort(), new int[0], new int[0]);
      segments.put(c, s);
      c.getSConnection().addSegment(s);
    }
  }

  public void nodeRemoved(GraphEvent e) {
    SModule sm = ((Module) e.getArg()).getSModule();
    // The module's windows are hidden even while clearing, so none is left open for a module that
    // is gone.
    for (Object w : new Object[] {sm.getGUI(), sm.getConfigGui()}) {
      if (w instanceof Window) {
        ((Window) w).setVisible(false);
      }
    }
    if (clearing) {
      return;
    }
    try {
      circuit.remove(sm);
    } catch (SException ex) {
      dbgErrorMsg(ex.toString());
    }
    makeDirty();
  }

  /** The net of the edge is made again from the edges left, which may split it. */
  public void edgeRemoved(GraphEvent e) {
    // Read before the segment is dropped; an edge that never got a net has nothing to rebuild.
    SConnection old = ((Connection) e.getArg()).getSConnection();
    segments.remove(e.getArg());
    if (clearing || old == null) {
      return;
    }
    try {
      // All ports leave the old net and the net is removed; each edge still on it then joins its
      // two ports again. Example: edges A-B and B-C on one net, B-C removed: A and B are joined
      // onto a new net and C is left with none.
      for (Object p : old.getSubElements()) {
        old.removePort((ILink) p);
      }
      circuit.remove(old);
      for (Object o : graph.getEdges()) {
        Connection c = (Connection) o;
        // Only edges of the removed net; after join the source port's connection is the net it was
        // put on.
        if (c.getSConnection() == old && join((Port) c.getSourcePort(), (Port) c.getDestPort())) {
          c.setSConnection(((Port) c.getSourcePort()).getSPort().getConnection());
          c.getSConnection().addSegment(segments.get(c));
        }
      }
    } catch (SException ex) {
      dbgErrorMsg(ex.toString());
    }
    makeDirty();
  }

  public void graphChanged(GraphEvent e) {
    makeDirty();
  }

  public void makeDirty() {
    circuit.dirty();
    updateTitle();
  }

  private void updateTitle() {
    // Example: an edited circuit never saved shows "Simulador - new circuit *".
    setTitle("Simulador - " + (file == null ? "new circuit" : file.getName()) + (circuit.isDirty() ? " *" : ""));
  }

  /**
   * Linear search of the drawn nodes; null for a module that has no node, such as one made of
   * modules after open.
   */
  private Module moduleOf(SModule sm) {
    for (Object o : graph.getNodes()) {
      if (((Module) o).getSModule() == sm) {
        return (Module) o;
      }
    }
    return null;
  }

  /** The module's property dialog, or the dialog of its ports when one was clicked. */
  public void showPropertiesPanel(SModule sm) {
    Module m = moduleOf(sm);
    // Hit test at the last point recorded by the catcher, to tell a click on a port from a click
    // on the body.
    Fig f = m == null ? null : m.getGModule().hitFig(new Rectangle(catcher.getPontoCoordenada()));
    ConfigGui cg = sm.getConfigGui();
    // A module with no configuration dialog also gets the port dialog.
    if (f instanceof GPort || cg == null) {
      show(new AppPortProperties(sm));
    } else {
      cg.update();
      show(cg);
    }
    makeDirty();
  }

  /** When a dialog closes, its module may have a new name. */
  private final ComponentAdapter renamer = new ComponentAdapter() {
    public void componentHidden(ComponentEvent e) {
      for (Object o : graph.getNodes()) {
        ((Module) o).getGModule().setName(((Module) o).getSModule().getName());
      }
    }
  };

  private void show(Window w) {
    // Removing first keeps a window that is shown again from collecting the listener twice.
    w.removeComponentListener(renamer);
    w.addComponentListener(renamer);
    w.setLocationRelativeTo(this);
    w.setVisible(true);
  }

  public void showGui(SModule sm) {
    if (!(sm.getGUI() instanceof Gui)) {
      dbgMsg(sm.getName() + " has no window");
      return;
    }
    Gui g = (Gui) sm.getGUI();
    // If setParent fails, the error is reported and the window is still shown.
    try {
      g.setParent(this);
    } catch (GException e) {
      dbgErrorMsg(e.getMessage());
    }
    g.setTitle(sm.getName());
    // Placed only when hidden, so an open window that was moved keeps its place.
    if (!g.isVisible()) {
      g.setLocationRelativeTo(this);
    }
    g.setVisible(true);
  }

  private static String value(int v) {
    // SElement.Z prints as "Z", anything else as uppercase hex: 255 gives "FF", and -1 gives
    // "FFFFFFFF" since toHexString shows the two's complement.
    return v == SElement.Z ? "Z" : Integer.toHexString(v).toUpperCase();
  }

  public void updatePortValue(SPort p) {
    String v;
    try {
      v = value(p.getSignalValue());
    } catch (SSignalConflictException e) {
      v = "conflict";
    }
    portValue.setText("Port " + p.getModule().getName() + "." + p.getName() + " = " + v);
  }

  /** null takes the connection's value away. */
  public void updateConnectionValue(SConnection c) {
    shownConnection = c;
    connectionValue.setText(c == null ? " " : "Connection " + c.getName() + " = " + value(c.getLastSignal()));
  }

  /** Simulation runs the circuit and locks its drawing; design stops it. */
  void setSimulation(boolean on) {
    // on equal to the design flag means the other mode is asked for; otherwise (on while already
    // simulating, or off while designing) nothing changes.
    if (on != catcher.isModoDesign()) {
      return;
    }
    if (on) {
      // The messager is set and the circuit attached before reset and start, so the run begins
      // from a reset state of the current circuit.
      simulator.setMessager(this);
      simulator.attach(circuit);
      simulator.reset();
      simulator.start();
      refresh.start();
    } else {
      simulator.stop();
      refresh.stop();
    }
    catcher.setModoDesign(!on);
    simulate.setSelected(on);
    // While simulating, the File menu and the tree are disabled.
    fileMenu.setEnabled(!on);
    tree.setEnabled(!on);
    refresh();
  }

  private void refresh() {
    for (Object o : graph.getEdges()) {
      SConnection c = ((Connection) o).getSConnection();
      ((Connection) o).getGConnection().setColor(catcher.isModoDesign() || c == null ? Color.black : c.getColorValue());
    }
    updateConnectionValue(shownConnection);
    canvas.getEditor().damageAll();
  }

  public IMessager getMessager() {
    return this;
  }

  public void dbgMsg(String msg) {
    // invokeLater keeps the text area on the event thread whatever thread the message comes from;
    // past 200000 characters the oldest 100000 are dropped.
    SwingUtilities.invokeLater(() -> {
      messages.append(msg + "\n");
      if (messages.getDocument().getLength() > 200000) {
        messages.replaceRange("", 0, 100000);
      }
    });
  }

  public void dbgErrorMsg(String msg) {
    dbgMsg("Error: " + msg);
  }

  private void clear() {
    clearing = true;
    // Copied to an array because removeNode changes the node list while looping.
    for (Object n : graph.getNodes().toArray()) {
      graph.removeNode(n);
    }
    clearing = false;
    segments.clear();
    updateConnectionValue(null);
  }

  void newCircuit() {
    // clear runs while the old circuit is still set; with clearing raised it is not touched, and
    // then it is replaced.
    clear();
    circuit = new SCompoundModule("circuit");
    circuit.cleaned();
    file = null;
    updateTitle();
  }

  void save(File f) throws Exception {
    // Positions and bends are copied from the drawing into the model first, since circuit.save
    // writes the model.
    for (Object o : graph.getNodes()) {
      Module m = (Module) o;
      m.getSModule().setPosition(m.getGModule().getX(), m.getGModule().getY());
    }
    for (Object o : graph.getEdges()) {
      Connection c = (Connection) o;
      ASegment s = segments.get(c);
      Point[] ps = c.getGConnection().getPoints();
      s.npoints = ps.length;
      s.x = new int[ps.length];
      s.y = new int[ps.length];
      for (int i = 0; i < ps.length; i++) {
        s.x[i] = ps[i].x;
        s.y[i] = ps[i].y;
      }
      // The ends are written again from the drawn edge, so each segment holds the ports it joins
      // now.
      s.lOrig = ((Port) c.getSourcePort()).getSPort();
      s.lDest = ((Port) c.getDestPort()).getSPort();
    }
    // Written in the Cp1252 charset.
    try (PrintWriter w = new PrintWriter(f, "Cp1252")) {
      circuit.save(w);
    }
    file = f;
    // Marked saved only when the write succeeded; on an exception the file and the star stay as
    // they were.
    circuit.cleaned();
    updateTitle();
  }

  /** Nodes at their saved places, edges with their saved bends. */
  void open(File f) throws Exception {
    SCompoundModule cm;
    try (InputStream in = new FileInputStream(f)) {
      cm = SCompoundModule.load(in);
    }
    // Checked before clear, so a file that is not a circuit leaves the current one on screen.
    if (cm == null) {
      throw new IOException(f + " is not a circuit file");
    }
    clear();
    circuit = cm;
    int k = 0;
    for (Enumeration en = cm.getModules(); en.hasMoreElements();) {
      SModule sm = (SModule) en.nextElement();
      if (sm instanceof SCompoundModule) {
        dbgErrorMsg(sm.getName() + ": a module made of modules is not shown");
        continue;
      }
      // Modules with no saved place (negative x) go down a diagonal 30 pixels apart: the first at
      // (40, 40), the next at (70, 70); k++ is evaluated after 30 * k in the first argument, so
      // both coordinates are equal.
      graph.addNode(node(sm, sm.getPositionX() < 0 ? new Point(40 + 30 * k, 40 + 30 * k++)
          : new Point(sm.getPositionX(), sm.getPositionY())));
    }
    for (Enumeration en = cm.getConnections(); en.hasMoreElements();) {
      SConnection sc = (SConnection) en.nextElement();
      Object[] segs = sc.getSegments();
      for (Object o : segs) {
        ASegment s = (ASegment) o;
        // A segment missing either end is skipped.
        if (s.lOrig != null && s.lDest != null) {
          addEdge(new Connection(s.x, s.y, s.npoints), ((SElement) s.lOrig).getGUI(), ((SElement) s.lDest).getGUI(), s);
        }
      }
      // a net saved without drawing: edges from its first port
      Object[] ps = sc.getSubElements();
      // Runs only for a net with no segments; ports P, Q, R give edges P-Q and P-R.
      for (int i = 1; segs.length == 0 && i < ps.length; i++) {
        // No segment is given, so edgeAdded makes an empty one for each of these edges.
        addEdge(new Connection(), ((SElement) ps[0]).getGUI(), ((SElement) ps[i]).getGUI(), null);
      }
    }
    file = f;
    // Marked saved after all nodes and edges are added, since graphChanged marks the circuit dirty
    // while they go in.
    cm.cleaned();
    updateTitle();
  }

  private void addEdge(Connection c, Object a, Object b, ASegment s) {
    if (a instanceof Port && b instanceof Port) {
      if (s != null) {
        // Put before graph.addEdge so edgeAdded finds the saved segment and makes no new one; ends
        // that are not Ports are skipped.
        segments.put(c, s);
      }
      c.connect(graph, a, b);
      graph.addEdge(c);
    }
  }

  private boolean askSave() {
    if (!circuit.isDirty()) {
      return true;
    }
    int r = JOptionPane.showConfirmDialog(this, "Save the changes to the circuit?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
    // True on No, or on Yes with a save that succeeded; Cancel or closing the dialog gives false.
    return r == JOptionPane.NO_OPTION || r == JOptionPane.YES_OPTION && saveAction(false);
  }

  private File choose(boolean save) {
    // Starts in the current file's folder, or the path from the settings when there is no file.
    JFileChooser ch = new JFileChooser(file != null ? file.getParent() : appConfig.get("AppConfig", "CompoundModulesPath"));
    int r = save ? ch.showSaveDialog(this) : ch.showOpenDialog(this);
    return r == JFileChooser.APPROVE_OPTION ? ch.getSelectedFile() : null;
  }

  private boolean saveAction(boolean as) {
    // Save As, or a circuit never saved, asks for a file; cancelling returns false.
    File f = as || file == null ? choose(true) : file;
    try {
      if (f != null) {
        save(f);
      }
      return f != null;
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  private void openAction() {
    // The save question comes before the file chooser; declining it opens nothing.
    File f = askSave() ? choose(false) : null;
    try {
      if (f != null) {
        open(f);
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }

  private void exit() {
    if (askSave()) {
      // The simulator is stopped before the program exits.
      simulator.stop();
      System.exit(0);
    }
  }

  private static AppConfig loadConfig() {
    // Any failure, such as no settings file yet, gives default settings.
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(CONFIG))) {
      return (AppConfig) in.readObject();
    } catch (Exception e) {
      return new AppConfig();
    }
  }

  /** The dialog edits the settings in place; they are kept for the next run. */
  private void options() {
    // The settings are written as soon as setVisible returns.
    new AppConfigDlg(this, appConfig).setVisible(true);
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(CONFIG))) {
      out.writeObject(appConfig);
    } catch (IOException e) {
      dbgErrorMsg(CONFIG + ": " + e);
    }
  }
}
