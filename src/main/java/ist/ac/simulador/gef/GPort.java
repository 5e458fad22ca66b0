package ist.ac.simulador.gef;

import ist.ac.simulador.nucleo.SPort;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

import org.tigris.gef.presentation.Fig;
import org.tigris.gef.presentation.FigCircle;
import org.tigris.gef.presentation.FigGroup;
import org.tigris.gef.presentation.FigRect;
import org.tigris.gef.presentation.FigText;

/**
 * Graphics port.
 */
public class GPort extends FigGroup
{

    //
    // Member variables
    //

    /** Graphical port width. */
    public static final int WIDTH = 10;

    /** Graphical port height. */
    public static final int HEIGHT = 10;

    /** The port graphical component. */
    private Fig _graphFigure = null;

    /** Graphic port name. */
    private FigText _portName = null;

    /** Name text color. */
    private static Color _textColor = new Color(0,0,0);

    /** Name text font. */
    private static Font _font = new Font("helvetica", Font.PLAIN, 10);

    /** The simulated port. */
    private SPort _sPort = null;


    
    //
    // Constructor
    //

    /**
     * Initiates a graphical port for a simulated port.
     * 
     * @param sPort the simulated port.
     */
    public GPort(SPort sPort)
    {
        init(sPort);
    }

    /**
     * Initiates a graphical port for a simulated port.
     * 
     * @param sPort the simulated port.
     */
    private void init(SPort sPort)
    {
        _sPort = sPort;
        _sPort.setGPort(this);

        // The port shape is set by the simulated port's format; the figure is offset 2 pixels
        // down.
        if (_sPort.getFormat() == SPort.Format.CIRCLE)
            _graphFigure = new FigCircle(0, 2, WIDTH, HEIGHT, false);
        else
            _graphFigure = new FigRect(0, 2, WIDTH, HEIGHT, false);

        _portName = new FigText(0, 0, 0, 0, _textColor, _font);
        _portName.setLineWidth(0);
        _portName.setLeftMargin(5);
        _portName.setRightMargin(5);
        _portName.setText(_sPort.getName());
        // Names wider than 66 pixels are cut to 5 characters plus "..."; this assumes at least 5
        // characters.
        if (_portName.getWidth() > 66)
            _portName.setText(_sPort.getName().substring(0, 5) + "...");

        // Left-side names go right of the shape, other names end at the shape's left edge.
        if (_sPort.getSide() == SPort.Side.LEFT)
            _portName.setX(_graphFigure.getX() + WIDTH + 1);
        else
            _portName.setX(_graphFigure.getX() - _portName.getWidth());
        // Only the shape joins this group; the name is added by the owning GModule.
        addFig(_graphFigure);
    }




    //
    // Get/Set elements
    // 

    /**
     * Gets the graphical port name.
     * 
     * @return the graphical port name.
     */
    public FigText getGraphicPortName()
    {
        return _portName;
    }

    /**
     * Gets the simulated port.
     * 
     * @return the simulated port.
     */
    public SPort getSPort()
    {
        return _sPort;
    }

    /**
     * Gets de offset of the graphics port connection point.
     * 
     * @return the graphics port offset.
     */
    public int getOffset()
    {
        return 0;
    }

    /**
     * Gets de point from whom the connections are done.
     * 
     * @return the coordinate from whom the connection is done.
     */
    public Point getAnchorPoint()
    {
        // The anchor is 5 pixels right and down from the shape corner, the centre of a 10x10
        // shape.
        Point anchorPoint = _graphFigure.getLocation();

        anchorPoint.x += 5;
        anchorPoint.y += 5;

        return anchorPoint;
    }

    /**
     * Change the port color.
     *
     * @param color the new color.
     */
    public void setColor(Color color)
    {
        _graphFigure.setFillColor(color);
        damage();
    }

}
