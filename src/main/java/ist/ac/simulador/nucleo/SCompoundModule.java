/*
 * Holds a module built from submodules, connections and bridges (its ports), and sets a dirty flag
 * on every structural change. It saves itself as text: a magic line, then for each module a header
 * with counts, its connections with their segments, its bridges with the indices of the
 * connections they join, and finally its submodules, written recursively with deeper indentation.
 * Loading reads the same layout with a StreamTokenizer and creates each element by reflection from
 * the class name stored in the file. The order connections, then bridges, then modules matters
 * because bridge entries refer to connections by position, either in this module or in the parent
 * module.
 */
package ist.ac.simulador.nucleo;

import ist.ac.simulador.application.ASegment;
import ist.ac.simulador.application.Gui;

import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;

public class SCompoundModule extends SModule {

    /**
     * The positions of elements in these list models are the indices written to and read from
     * saved files, so insertion order must be preserved.
     */
    private DefaultListModel fModules;
    private DefaultListModel fConnections;
    private DefaultListModel fBridges;
    /**
     * Starts true and is set by every add, remove and clear; only cleaned() resets it.
     */
    private boolean dirty = true;

    public SCompoundModule(String name) {
        super(name, "");
        fModules = new DefaultListModel();
        fConnections = new DefaultListModel();
        fBridges = new DefaultListModel();
    }

    /**
     * Keeps the given models themselves, so later changes made through either holder are seen by
     * both.
     */
    public SCompoundModule(String name, DefaultListModel modules,
            DefaultListModel connections, DefaultListModel bridges) {
        super(name, "");
        fModules = modules;
        fConnections = connections;
        fBridges = bridges;
    }

    /**
     * Only an empty registry is created here; ports added through addPort go into fBridges, not
     * this registry.
     */
    public void setPorts() throws SException {
        fRegistry = new SElementRegistry();
    }

    /**
     * The first whitespace-separated token is taken as the bit width, so "8 extra" gives 8 and
     * "abc" gives 16; a string with no tokens leaves NBITS as it was.
     */
    protected void parseName(String s) {
        if (s == null) {
            NBITS = 16;
            return;
        }
        try {
            StringTokenizer st = new StringTokenizer(s);
            if (st.hasMoreTokens()) {
                NBITS = (Integer.parseInt(st.nextToken()));
            }
        } catch (NumberFormatException e) {
            NBITS = 16;
        }
    }

    public void rename(String newname) {
        setId(newname);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void dirty() {
        dirty = true;
    }

    public void cleaned() {
        dirty = false;
    }

    /**
     * Null is ignored; the connection's module is set to this before it is listed.
     */
    public void add(SConnection c) throws SDuplicateElementException {
        if (c == null) {
            return;
        }
        c.setModule(this);
        fConnections.addElement(c);
        dirty = true;
    }

    public void remove(SConnection c) throws SUnknownElementException {
        if (c == null) {
            return;
        }
        // An element that is not listed is simply not removed, but its module is still cleared.
        fConnections.removeElement(c);
        c.setModule(null);
        dirty = true;
    }

    public void add(SModule m) throws SDuplicateElementException {
        if (m == null) {
            return;
        }
        m.setModule(this);
        fModules.addElement(m);
        dirty = true;
    }

    public void remove(SModule m) throws SUnknownElementException {
        if (m == null) {
            return;
        }
        fModules.removeElement(m);
        m.setModule(null);
        dirty = true;
    }

    /**
     * Setting the module first matters for bridges, whose ids then become qualified with this
     * module's id.
     */
    public void addPort(ILink b) throws SDuplicateElementException {
        if (b == null) {
            return;
        }
        b.setModule(this);
        fBridges.addElement(b);
        dirty = true;
    }

    public void removePort(ILink b) throws SUnknownElementException {
        if (b == null) {
            return;
        }
        fBridges.removeElement(b);
        b.setModule(null);
        dirty = true;
    }

    public int getPortCount() {
        return fBridges.getSize();
    }

    public Object[] getPorts() {
        return fBridges.toArray();
    }

    /**
     * Linear search by getId, so for an SBridge the qualified id such as cpu:B1 must be given;
     * when nothing matches, SUnknownElementException is thrown.
     */
    public ILink getPort(String id) throws SUnknownElementException {
        for (int i = 0; i < fBridges.getSize(); i++) {
            if (((ILink) fBridges.elementAt(i)).getId().equals(id)) {
                return (ILink) fBridges.elementAt(i);
            }
        }
        throw new SUnknownElementException();
    }

    public void update() throws SException {
    }

    public String toString() {
        return "CM<" + getName() + ">";
    }

    public Enumeration getConnections() {
        return fConnections.elements();
    }

    public SConnection getConnectionAt(int i) {
        return (SConnection) fConnections.elementAt(i);
    }

    public Enumeration getModules() {
        return fModules.elements();
    }

    public Enumeration getBridges() {
        return fBridges.elements();
    }

    /*
     * Reset all modules, connections and bridges of the submodule
     */
    public void clear() {
        // Submodules are reset before all lists are emptied; connections and bridges are dropped
        // without a reset, and the GUI is detached.
        for (int i = 0; i != fModules.size(); ++i) {
            ((SModule) fModules.get(i)).reset();
        }
        fModules.removeAllElements();
        fConnections.removeAllElements();
        fBridges.removeAllElements();
        dirty = true;
        setGUI(null);
    }

    /**
     * The magic line comes first; the top-level module has no parent connections, index 0 and no
     * indentation.
     */
    public void save(PrintWriter w) throws SUnknownElementException {
        writeMagic(w);
        save(w, null, 0, "");
    }

    protected void save(PrintWriter w, DefaultListModel connsParent, int id, String tab)
            throws SUnknownElementException {
        // Write a comment
        w.println(tab + "# Module");
        w.println(tab + "# ******");
        // Sections are written in the order load reads them, and each nesting level indents by two
        // more spaces.
        writeHead(w, id, tab);
        w.println(tab + "  # Connections");
        writeConnections(w, tab);
        w.println(tab + "  # Bridges");
        writeBridges(w, connsParent, tab);
        w.println(tab + "  # Modules");
        writeModules(w, tab);
    }

    static public SCompoundModule load(InputStream f) throws Exception {
        return load(f, null);
    }

    /**
     * Reads as Cp1252 first; if decoding fails while the magic token is being read, it retries as
     * UTF-8 on the same stream. Returns null when the first token is not the magic word.
     */
    static public SCompoundModule load(InputStream f, SCompoundModule parent)
            throws Exception {
        InputStreamReader reader = new InputStreamReader(f, "Cp1252");
        System.out.println("Encoding= " + reader.getEncoding());
        Reader r = new BufferedReader(reader);
        StreamTokenizer in = new StreamTokenizer(r);
        in.commentChar('#');
        // Making '/' ordinary and '_' a word character keeps paths and identifiers as whole
        // tokens, and '#' starts a comment to the end of the line.
        in.ordinaryChar('/');
        in.wordChars('_', '_');
        in.quoteChar('"');
        try {
            if (!isCompound(in)) {
                return null;
            }
        } catch (CharConversionException e) {
            reader = new InputStreamReader(f, "UTF-8");
            r = new BufferedReader(reader);
            in = new StreamTokenizer(r);
            in.commentChar('#');
            in.ordinaryChar('/');
            in.wordChars('_', '_');
            in.quoteChar('"');
            if (!isCompound(in)) {
                return null;
            }
        }
        // Skips to the first number, the index of the top module; reaching end of file without one
        // raises SParserException.
        while (in.nextToken() != StreamTokenizer.TT_EOF && in.ttype != StreamTokenizer.TT_NUMBER) {
            ;
        }

        if (in.ttype != StreamTokenizer.TT_NUMBER) {
            throw new SParserException(in.toString());
        }
        // The CM label gives the class to instantiate, which must be SCompoundModule or a
        // subclass.
        return (SCompoundModule) load(in, getName(in, "CM"), parent);
    }

    /**
     * Reads one module's header fields in the order writeHead prints them, builds the module and
     * then its contents.
     */
    static protected SModule load(StreamTokenizer in, String classname, SCompoundModule parent)
            throws Exception {
        String id = getName(in, "Name");
        String guiname = getName(in, "Gui");
        int nbridges = getValue(in, "NB"),
                nmodules = getValue(in, "NM"),
                nconnections = getValue(in, "NC");

        // The class must offer a public constructor taking just the name.
        Constructor classConst = Class.forName(classname).getConstructor(
                new Class[]{String.class});
        SCompoundModule cm = (SCompoundModule) classConst.newInstance(new Object[]{id});
        Gui gui = null;
        // The literal "null" is the marker writeHead uses for a module without a GUI; otherwise
        // the GUI class needs a no-argument constructor.
        if (!guiname.equals("null")) {
            Class.forName(guiname);
            gui = (Gui) Class.forName(guiname).newInstance();
            cm.setGUI(gui);
        }
        // The parent must be set before readBridges, because COut entries are resolved through
        // cm.getModule().
        cm.setModule(parent);

        // Connections come before bridges, since connectBridge looks connections up by index.
        readConnections(in, nconnections, cm);
        readBridges(in, nbridges, cm);
        readModules(in, nmodules, cm);
        // The GUI is bound only after all contents are loaded; any exception from that binding is
        // ignored and the module is still returned.
        try {
            if (gui != null) {
                gui.setBaseElement(cm);
            }
        } catch (Exception e) {
        }
        return cm;
    }

    /**
     * The GUI is reset after the module state.
     */
    public void reset() {
        super.reset();
        if (getGUI() != null) {
            ((Gui) getGUI()).reset();
        }
    }

    private void writeMagic(PrintWriter w) {
        w.println("CNR2202990601001");
    }

    /**
     * Consumes exactly one token and returns true only when it is the magic word.
     */
    private static boolean isCompound(StreamTokenizer in) throws IOException {
        if (in.nextToken() == StreamTokenizer.TT_WORD
                && in.sval.equals("CNR2202990601001")) {
            return true;
        }
        return false;
    }

    /**
     * Produces a line such as 0 CM= "pkg.Cls" Name= "x" Gui= "null" NB= 2 NM= 1 NC= 3, which load
     * reads in the order Name, Gui, NB, NM, NC.
     */
    private void writeHead(PrintWriter w, int id, String tab) {
        Object obj;
        w.print(tab + id);
        w.print(" CM= \"" + escapeString(getClass().getName()) + "\"");
        w.print(" Name= \"" + escapeString(getName()) + "\"");
        obj = getGUI();
        if (obj == null) {
            w.print(" Gui= \"null\"");
        } else {
            w.print(" Gui= \"" + escapeString(obj.getClass().getName()) + "\"");
        }
        w.print(" NB= " + fBridges.getSize());
        w.print(" NM= " + fModules.getSize());
        w.println(" NC= " + fConnections.getSize());
    }

    /**
     * Each connection record holds its class, name, width and segment count, followed by the
     * segments themselves.
     */
    private void writeConnections(PrintWriter w, String tab) {
        Object[] segments;
        Object[] conns = fConnections.toArray();

        for (int i = 0; i < conns.length; i++) {
            segments = ((SConnection) conns[i]).getSegments();
            w.print(tab + "  " + i);
            w.println(" C= \"" + conns[i].getClass().getName() + "\""
                    + " Name= \"" + escapeString(((SConnection) conns[i]).getName()) + "\""
                    + " NBits= " + ((SConnection) conns[i]).getBits()
                    + " NSegments= " + segments.length);
            // Each segment writes itself one level deeper and is read back through the ASegment
            // constructor.
            for (int j = 0; j < segments.length; j++) {
                ((ISerializable) segments[j]).save(w, tab + "    ");
            }
        }
    }

    /**
     * Writes every bridge together with the indices of its connections,
     * local (CIn) or in the parent module (COut)
     */
    private void writeBridges(PrintWriter w, DefaultListModel connsParent, String tab) throws SUnknownElementException {
        // Each bridge record lists its class, name and width, then NC lines each naming one
        // attached connection.
        Object[] bridges = fBridges.toArray();
        for (int i = 0; i < bridges.length; i++) {
            w.print(tab + "  " + i);
            w.print(" B= \"" + bridges[i].getClass().getName() + "\""
                    + " Name= \"" + escapeString(((SBridge) bridges[i]).getName()) + "\""
                    + " NBits= " + ((SBridge) bridges[i]).getBits());
            Object[] conns = ((SBridge) bridges[i]).getConnections();
            w.println(" NC= " + conns.length);
            // A connection found in this module is written as CIn with its local position;
            // otherwise getIndexOf throws and the position in the parent's list is written as
            // COut, so a bridge on local connection 2 and parent connection 0 gives CIn= 2 and
            // COut= 0.
            int connIndex = -1;
            for (int j = 0; j < conns.length; j++) {
                try {
                    connIndex = getIndexOf(conns[j], fConnections);
                    w.println(tab + "     CIn= " + connIndex);

                } catch (SUnknownElementException e) {
                    connIndex = getIndexOf(conns[j], connsParent);
                    w.println(tab + "     COut= " + connIndex);

                }
            }
        }
    }

    /**
     * receives a string and return the string where any backward slash is
     * replaced by a forward slash character.
     */
    private String escapeString(String str) {
        // Quoted strings read by StreamTokenizer treat a backslash as an escape, so replacing it
        // keeps names such as Windows paths intact on reload.
        return str.replace('\\', '/');
    }

    /**
     * Each submodule receives this module's connections as its parent list and its position as its
     * index.
     */
    private void writeModules(PrintWriter w, String tab) throws SUnknownElementException {
        Object[] modules = fModules.toArray();
        for (int i = 0; i < modules.length; i++) {
            ((SModule) modules[i]).save(w, fConnections, i, tab + "  ");
        }
    }

    static private void readConnections(StreamTokenizer in, int nconns,
            SCompoundModule cm) throws Exception {
        int index, nsegments, nbits, j;
        String classname, id;
        SConnection conn;
            
        for (int i = 0; i < nconns; i++) {
            // Skips to the record's index number; end of file here raises SParserException.
            while (in.nextToken() != StreamTokenizer.TT_EOF && in.ttype != StreamTokenizer.TT_NUMBER) {
                ;
            }
            if (in.ttype != StreamTokenizer.TT_NUMBER) {
                throw new SParserException(in.toString());
            }
            index = (int) in.nval;
            classname = SModule.getName(in, "C");
            id = SModule.getName(in, "Name");
            nbits = SModule.getValue(in, "NBits");
            // NSegments may be absent; in that case the last token read is pushed back and the
            // connection gets no segments.
            nsegments = 0;
            try {
                nsegments = SModule.getValue(in, "NSegments");
            } catch (SParserException e) {
                in.pushBack();
            }

            // Connection classes must have a public (String, int) constructor taking name and
            // width.
            Constructor classConst = Class.forName(classname).getConstructor(
                    new Class[]{String.class, int.class});
            conn = (SConnection) classConst.newInstance(new Object[]{id, new Integer(nbits)});
            for (j = 0; j < nsegments; j++) {
                conn.addSegment(new ASegment(in));
            }
            // Added through add so the connection's module becomes cm.
            cm.add(conn);
        }
    }

    /**
     * Complete the connection of a bridge
     */
    static private void connectBridge(StreamTokenizer in, SBridge bridge, int nconns,
            SCompoundModule cm) throws SParserException, IOException,
            SDuplicateElementException, SInvalidConnectionException {
        int i;
        Pair conn;
        // Each entry is labelled CIn (label 0) for a connection of cm or COut (label 1) for a
        // connection of cm's parent, matching what writeBridges wrote.
        for (i = 0; i < nconns; i++) {
            conn = getValue(in, new String[]{"CIn", "COut"});
            if (conn.label == 0) {
                cm.getConnectionAt(conn.nval).addPort(bridge);
            } else {
                ((SCompoundModule) cm.getModule()).getConnectionAt(conn.nval).addPort(bridge);
            }

        }

    }


    static private void readBridges(StreamTokenizer in, int nbridges, SCompoundModule cm)
            throws Exception {
        int index, nbits, nconns;
        int i;
        String classname, id;
        SBridge bridge;

        for (i = 0; i < nbridges; i++) {
            while (in.nextToken() != StreamTokenizer.TT_EOF && in.ttype != StreamTokenizer.TT_NUMBER) {
                ;
            }
            if (in.ttype != StreamTokenizer.TT_NUMBER) {
                throw new SParserException(in.toString());
            }
            index = (int) in.nval;
            classname = SModule.getName(in, "B");
            id = SModule.getName(in, "Name");
            nbits = SModule.getValue(in, "NBits");
            nconns = SModule.getValue(in, "NC");

            Constructor classConst = Class.forName(classname).getConstructor(
                    new Class[]{String.class, int.class});
            bridge = (SBridge) classConst.newInstance(new Object[]{id, new Integer(nbits)});
            // The bridge is registered as a port first, so its module is cm before it is attached
            // to any connection.
            cm.addPort(bridge);
            connectBridge(in, bridge, nconns, cm);
 
        }
    }

    /**
     * Load modules within a compound module. Modules that fail to load
     * are skipped.
     */
    static private void readModules(StreamTokenizer in, int nmodules, SCompoundModule cm)
            throws Exception {
        int index;
        int i;
        Pair classname = null;
        SModule mod;

        for (i = 0; i < nmodules; i++) {
            // Skip to the index of the module
            while (in.nextToken() != StreamTokenizer.TT_EOF && in.ttype != StreamTokenizer.TT_NUMBER) {
                ;
            }
            if (in.ttype != StreamTokenizer.TT_NUMBER) {
                throw new SParserException(in.toString());
            }
            index = (int) in.nval;
            try {
                classname = getName(in, new String[]{"M", "CM"});
            } catch (SParserException e) {
                // A record whose label cannot be read is skipped; the next pass scans forward to
                // the next number.
                continue;
            };
            try {
                if (classname.label == 1) {
                    cm.add(load(in, classname.sval, cm));
                } else {
                    mod = SModule.load(in, classname.sval, cm);
                    //
                    // Consider the case the module type is not known
                    //
                    if (mod != null) {
                        // A null result, as when the module type is unknown, is not added, and any
                        // exception while loading one module is swallowed so the remaining modules
                        // still load.
                        cm.add(mod);
                    }
                }
            } catch (Exception e) {
            };
        }
    }
}
