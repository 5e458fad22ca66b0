/*
 * Shows a fixed datapath image inside a scrollable layered pane and overlays small hover points
 * whose tool tips read live values from the simulated processor. The constructor sizes the image
 * label, the layered pane, the scroll pane and the panel itself to the image, then creates the
 * wake list and calls setSensors, where markers can be added to the palette layer through place.
 * LabelPoint markers register in the shared wake list, so calling wake on the panel refreshes
 * their text from the microcode. The other marker kinds build their tool tip only when it is
 * requested.
 */
package ist.ac.simulador.guis.MicroPepe;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.modules.MicroPepe.IValue;
import ist.ac.simulador.modules.MicroPepe.IValues;
import ist.ac.simulador.modules.MicroPepe.PepeMicroCode;
import ist.ac.simulador.modules.ModuleMicroPepe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;

public class MicroPepeSchematic extends JPanel implements IWake{
    ModuleMicroPepe pepe;
    /**
     * Components refreshed by wake. LabelPoint constructors add themselves here, so the list must
     * exist before any LabelPoint is created.
     */
    Vector<IWake> wakes;
    /** Creates the schematic panel showing the given image */
    public MicroPepeSchematic(ModuleMicroPepe pepe, String iconName) {
        initComponents();
        this.pepe = pepe;
        ImageIcon icon;
        // The image is loaded from the classpath under /images, and its pixel size drives every
        // bound set below.
        jLabel1.setIcon(icon=new ImageIcon(getClass().getResource("/images/" + iconName)));
        jLabel1.setBounds(0, 0,icon.getIconWidth(),icon.getIconHeight());

        // A JLayeredPane has no layout manager by default, so the image label and every marker
        // need explicit bounds. The panel's size and preferred size match the image so the whole
        // image is shown when there is room.
        pane.setBounds(0,0,icon.getIconWidth(),icon.getIconHeight());
        jScrollPane1.setBounds(0,0,icon.getIconWidth(),icon.getIconHeight());
        setBounds(0,0,icon.getIconWidth(),icon.getIconHeight());
        setSize(new Dimension(icon.getIconWidth(),icon.getIconHeight()));
        setPreferredSize(new Dimension(icon.getIconWidth(),icon.getIconHeight()));
        this.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                pSchemaComponentShown(evt);
            }
        });

        // The list is created before setSensors so that markers created there can register for
        // wake.
        wakes=new Vector<IWake>();
        setSensors();
    }

        /**
         * Forwards the wake to every registered component in the order they were added.
         */
        public void wake() {
            Iterator<IWake> iter=wakes.iterator();
            while (iter.hasNext())
                iter.next().wake();
        }


    /**
     * Sets the parent tabbed pane's preferred size to this panel's size, then walks up the
     * container chain to the Gui window and packs it so the window fits the newly shown schematic.
     * It does nothing while the panel has no parent.
     */
    protected void pSchemaComponentShown(java.awt.event.ComponentEvent evt) {
        MicroPepeSchematic panel=(MicroPepeSchematic)evt.getComponent();
        Container x=getParent();

        if (x!=null && panel!=null) {
            ((JTabbedPane)getParent()).setPreferredSize(panel.getPreferredSize());
            while (!(x instanceof Gui))
                x=x.getParent();
            ((Gui)x).pack();
        }
    }

    /**
     * Marker showing one named value. Its tool tip is read at hover time, so a value of 26 shows
     * as name=1ah(26).
     */
    public class SensorPoint extends JLabel
    {
        String name;
        IValue value;
        SensorPoint(int x,int y,String name,IValue value) {
            this.value=value;
            this.name=name;
            ImageIcon icon;

            setIcon(icon=new ImageIcon(getClass().getResource("/images/smalldot.png")));
            // Centres the dot on (x,y). For example, an 8 by 8 dot at (100,50) gets bounds
            // starting at (96,46).
            setBounds(x-icon.getIconWidth()/2,
                    y-icon.getIconHeight()/2,icon.getIconWidth(),icon.getIconHeight());

            // A non-null tool tip text registers the label with the tool tip manager, which then
            // asks the overriding getToolTipText for the live text.
            setToolTipText(name);
        }
        public String getToolTipText(MouseEvent e) {
            return "<html><b>"+name+"=</b>"+
                        Integer.toHexString(value.get())+"h("+value.get()+")</html>";
        }
    }
    /**
     * Marker listing every field of every microcode family, one line each, formatted by
     * PepeMicroCode.
     */
    public class SensorVector extends JLabel
    {
        IValues values;
        SensorVector(int x,int y,IValues values) {
            this.values=values;
            ImageIcon icon;

            setIcon(icon=new ImageIcon(getClass().getResource("/images/smalldot.png")));
            setBounds(x-icon.getIconWidth()/2,
                    y-icon.getIconHeight()/2,icon.getIconWidth(),icon.getIconHeight());

            setToolTipText("");
        }
        public String getToolTipText(MouseEvent e) {
            String result="<html>";
            // The key passed to values.get puts the family in the bits above the low four and the
            // field in the low four bits. For example, family 2, field 3 reads key 0x23.
            for (int i=0;i<PepeMicroCode.getNFamilies();i++)
                for (int j=0;j<PepeMicroCode.getNFields(i);j++)
                    result+="<b>"+PepeMicroCode.getFieldName(j,i)+"=</b>"+PepeMicroCode.value2string(values.get((i<<4)|j),j,i)+"<br>";
            return result+"</html>";
        }
    }
    /**
     * Marker that splits a flags word into five bits shown as 0 or 1.
     */
    public class SensorVectorFlags extends JLabel
    {
        IValue value;
        SensorVectorFlags(int x,int y,IValue value) {
            this.value=value;
            ImageIcon icon;

            setIcon(icon=new ImageIcon(getClass().getResource("/images/smalldot.png")));
            setBounds(x-icon.getIconWidth()/2,
                    y-icon.getIconHeight()/2,icon.getIconWidth(),icon.getIconHeight());

            setToolTipText("");
        }
        public String getToolTipText(MouseEvent e) {
            String result="<html>";
            // Bit 0 is fZ, bit 1 fN, bit 2 fC, bit 3 fV and bit 4 fO. For example, flags=5 shows
            // fZ=1, fC=1 and the others 0.
            int flags=value.get();
            result+="<b>fZ=</b>"+(((flags&1)>0)?1:0)+"<br>";
            result+="<b>fN=</b>"+(((flags&2)>0)?1:0)+"<br>";
            result+="<b>fC=</b>"+(((flags&4)>0)?1:0)+"<br>";
            result+="<b>fV=</b>"+(((flags&8)>0)?1:0)+"<br>";
            result+="<b>fO=</b>"+(((flags&0x10)>0)?1:0)+"<br>";
            return result+"</html>";
        }
    }

    /**
     * Marker for a single microcode field chosen by a flat index, formatted by PepeMicroCode.
     */
    public class SensorCtlPoint extends JLabel
    {
        IValues values;
        int index;

        SensorCtlPoint(int x,int y,int index,IValues values) {
            this.values=values;
            this.index=index;
            ImageIcon icon;

            setIcon(icon=new ImageIcon(getClass().getResource("/images/smalldot.png")));
            setBounds(x-icon.getIconWidth()/2,
                    y-icon.getIconHeight()/2,icon.getIconWidth(),icon.getIconHeight());

            setToolTipText("");
        }
        public String getToolTipText(MouseEvent e) {
            return "<html><b>"+PepeMicroCode.getFieldName(index)+"=</b>"+
                    PepeMicroCode.value2string(values.get(index),index)+"</html>";
        }
    }
    /**
     * Fixed-size red text box that shows the microcode name for the address held in value. Its
     * tool tip shows the RTL text for that address, and both refresh only on wake.
     */
    public class LabelPoint extends JLabel implements IWake
    {
        IValue value;
        PepeMicroCode mcode;
        LabelPoint(int x,int y,PepeMicroCode mcode,IValue value) {
            this.value=value;
            this.mcode=mcode;
            FontMetrics metrics=getFontMetrics(getFont());
            int hgt=metrics.getHeight();
            // The box width is that of the sample string "m_SUM1XX" in the label's font, so the
            // box does not resize as the text changes.
            int width=metrics.stringWidth("m_SUM1XX");

            setBounds(x-width/2,
                    y-hgt/2,width,hgt);
            setBorder(new BevelBorder(BevelBorder.RAISED));
            setForeground(Color.RED);

            wakes.add(this);
        }
        public void wake() {
            setText(mcode.getNamefor(value.get()));
            setToolTipText(mcode.getRTLfor(value.get()));
        }
    }

    /**
     * Adds a marker on the palette layer, which is painted above the default layer holding the
     * image.
     */
    public void place(Component c) {
        pane.add(c,JLayeredPane.PALETTE_LAYER);
    }

    /**
     * Called at the end of the constructor, after wakes exists. Here it places nothing.
     */
    public void setSensors() {
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        pane = new javax.swing.JLayeredPane();
        jLabel1 = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        jLabel1.setText("jLabel1");
        jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel1MouseClicked(evt);
            }
        });

        // Placeholder bounds. The constructor replaces them with the image's size.
        jLabel1.setBounds(0, 0, -1, -1);
        pane.add(jLabel1, javax.swing.JLayeredPane.DEFAULT_LAYER);

        jScrollPane1.setViewportView(pane);

        add(jScrollPane1, java.awt.BorderLayout.CENTER);

    }

    /**
     * Clicking the image sets its tool tip to the click position in image pixels, the same
     * coordinates the marker constructors take as centres.
     */
    private void jLabel1MouseClicked(java.awt.event.MouseEvent evt) {
        jLabel1.setToolTipText("Clicked at X="+evt.getX()+" Y="+evt.getY());
    }

    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    protected javax.swing.JLayeredPane pane;

}
