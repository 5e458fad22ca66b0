package ist.ac.simulador.gef;

import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Vector;

import org.tigris.gef.presentation.Fig;
import org.tigris.gef.presentation.FigNode;
import org.tigris.gef.presentation.FigRRect;
import org.tigris.gef.presentation.FigText;

/**
 * Class to manage a graphics module.
 */
public class GModule extends FigNode implements MouseMotionListener
{
    
    //
    // Member variables
    //
    
    /**
     * Top borde small area.
     */
    private static final int TOP_BORDER = 10;
    
    /**
     * Bottom border small area.
     */
    private static final int BOTTOM_BORDER = 20;

    /**
     * Number of pixels between ports edges.
     */
    private static final int PORT_BORDER = 10;
    
    /**
     * Text border.
     */
    private static final int TEXT_BORDER = 8;
    
    /**
     * Width of the box.
     */
    public static final int WIDTH = 100;
    
    /**
     * GRaphics representation font.
     */
    private static Font _font = new Font ("helvetica", Font.PLAIN, 12);
    
    /**
     * Module name color.
     */
    private static Color _textColor = new Color(50, 50, 250);
    
    /**
     * Main rectangle of the graphics module.
     */
    private FigRRect _graphFigure = null;
    
    /**
     * Graphic module name.
     */
    private FigText _moduleName = null;
    
    /**
     * Number of left ports in the graphic component.
     */
    private int _numLeftPorts = 0;
    
    /**
     * Number of right ports in the graphics component.
     */
    private int _numRightPorts = 0;
    
    /**
     * Module corresponding with the graphics component.
     */
    private Module _module = null;
    
    
    
    //
    // Constructors
    //
    
    /**
     * Constructs a GModule for the specified module and absolute position.
     * 
     * @param module the module.
     * @param x the x axe coordinate of the module.
     * @param y the y axe coordinate of the module.
     */
    public GModule(Module module, int x, int y)
    {
        init(module,x ,y);
    }
    
    /**
     * Constructs a GModule for the specified module and default position.
     * 
     * @param module the module.
     */
    public GModule(Module module)
    {
        init(module, 0, 0);
    }
    
    /**
     * Owner is set before ports are built so bindPort works against this module.
     */
    private void init(Module module, int x, int y)
    {
        _module = module;
        setOwner(_module);
        initGraphicalRepresentation(module.getSModule(), x, y);
    }
    
    /**
     * Gets the simulated model.
     * 
     * @return the simulated model.
     */
    public Module getModule()
    {
        return _module;
    }
    
    
    
    //
    // Adds ports representation to the module
    //
    
    /**
     * Add a graphics port to the graphics module.
     * 
     * @param gPort the graphics port.
     */
    public void addGPort(GPort gPort)
    {
        int x = _graphFigure.getX();
        int y = _graphFigure.getY() + TOP_BORDER;
        
        switch (gPort.getSPort().getSide())
        {
            // Left ports sit PORT_BORDER outside the box; each one goes 20 pixels below the
            // previous.
            case LEFT:
                x -= PORT_BORDER;
                y += _numLeftPorts * PORT_BORDER + 
                     _numLeftPorts * GPort.HEIGHT;
                _numLeftPorts++;
                break;
            case RIGHT:
                x += _graphFigure.getWidth();
                y += _numRightPorts * PORT_BORDER +
                     _numRightPorts * GPort.HEIGHT;
                _numRightPorts++;
                break;
            // Ports on any other side keep the box's top-left plus TOP_BORDER and do not count
            // toward height.
            default:
                break;
        }
        
        gPort.setX(x - gPort.getOffset());
        gPort.setY(y);
        
        addFig(gPort);

        int maxNumPorts = _numLeftPorts > _numRightPorts ? _numLeftPorts :
                                                           _numRightPorts;
        // Height is 30 plus 20 per port minus one port height; e.g. 3 ports on the busier side
        // gives 30+30+20=80.
        _graphFigure.setSize(WIDTH,
                             30 + maxNumPorts * PORT_BORDER +
                                  (maxNumPorts - 1) * GPort.HEIGHT);
        // The module name is kept at the bottom of the box as it grows.
        _moduleName.setY(_graphFigure.getY() + _graphFigure.getHeight() - _moduleName.getHeight());
    }
    
    /**
     * Initiates the graphics representation for the module.
     * 
     * @param sModule simulated module.
     * @param x initial x coordinates.
     * @param y initial y coordinates.
     */
    private void initGraphicalRepresentation(SModule sModule,
                                             int x, int y)
    {
        setResizable(false);
        
        // Main rectangle
        _graphFigure = new FigRRect(x, y, WIDTH, 30);
        _graphFigure.setResizable(false);
        addFig(_graphFigure);
       
        // Module name graphic ports
        _moduleName = new FigText(x + TEXT_BORDER, y + 10, WIDTH, 20, _textColor,
                                  _font);
        _moduleName.setText(sModule.getName());
        _moduleName.setLineWidth(0);
        addFig(_moduleName);
        
        // Get all ports of the module
        ArrayList<Port> ports = _module.getPorts();
        
        // For each port of the module, it made the own graphical representation
        // and it add the graphical port to the graphical module.
        for (Port port : ports)
        {
            SPort sPort = port.getSPort();
            GPort gPort = new GPort(sPort);
            addGPort(gPort);
            bindPort(port, gPort);
            port.setGPort(gPort);
        }
    }

    
    
    //
    // MouseMotionLister actions
    // 
    
    public void mouseDragged(MouseEvent e)
    {
        ArrayList<Port> ports = _module.getPorts();
        for (Port port : ports)
        {
            Vector edges = port.getEdges();
            if (!edges.isEmpty())
            {
                // The first edge of each port is fetched but not used.
                Connection connection = (Connection) edges.get(0);
            }
        }
    }

    public void mouseMoved(MouseEvent e)
    {
    }




    //
    // Graphic module modifications
    //
    
    /**
     * Sets the name of the module.
     * 
     * @param name the name of the module.
     */
    public void setName(String name) 
    {
        _moduleName.setText(name);
        damage();
    }
    
    /**
     * Adding a GPort also adds its name text, shifted by the port position, so the name moves with
     * the node rather than the port group.
     */
    public void addFig(Fig fig)
    {
        super.addFig(fig);
        
        if (! (fig instanceof GPort) )
            return;
        
        GPort gPort = (GPort) fig;
        
        gPort.getGraphicPortName()
             .setX(gPort.getX() + gPort.getGraphicPortName().getX());
        
        gPort.getGraphicPortName()
             .setY(gPort.getY() + gPort.getGraphicPortName().getY());
        
        addFig(gPort.getGraphicPortName());
    }    
    
}
