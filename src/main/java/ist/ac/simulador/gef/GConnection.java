package ist.ac.simulador.gef;

import ist.ac.simulador.nucleo.SPort;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;

import org.tigris.gef.presentation.FigEdgePoly;
import org.tigris.gef.presentation.Handle;

/**
 * A graphics connection.
 */
public class GConnection extends FigEdgePoly 
{
	//
	// Member variables
	//

	/**
	 * The simulated connection.
	 */
	private Connection _connection = null;


	//
	// Constructors
	//

	/**
	 * Constructs a graphic connection for the simulated connection.
	 *
	 * @param connection a simulated connection.
	 */
	public GConnection(Connection connection)
	{
		_connection = connection;
	}

	/**
	 * Creates a graphics connection to connect a source port and 
	 * a destination port.
	 * 
	 * @param connection the connection source of the graphics connection.
	 * @param xPoints the x coordinates of the connection points.
	 * @param yPoints the y coordinates of the connection points.
	 * @param numPoints the number of points.
	 */
	public GConnection(Connection connection, int[] xPoints, int[] yPoints, int numPoints)
	{
		this(connection);
		Polygon points = new Polygon(xPoints, yPoints, numPoints);
		setPolygon(points);
	} 

	/**
	 * Gets the source simulated connection.
	 * 
	 * @return the source simulated connection.
	 */
	public Connection getConnection()
	{
		return _connection;
	}


	//
	// FigEdgePoly members
	//

	/**
	 * Moves a polygon vertex of the connection.
	 *
	 * @param h handlers for graphics objects.
	 * @param x the x new position for the vertex.
	 * @param y the y new position for the vertex.
	 * @param ov no used parameter.
	 */
	public void moveVertex(Handle h, int x, int y, boolean ov)
	{
		// Unable to move first handler (source node)
		// or last handler (destination node)
		if (h.index == 0 || h.index == getNumPoints() - 1) 
			return;
		
		// The first and last vertices were rejected above, so index-1 and index+1 are always in
		// range here.
		Point[] points = getPoints();
		
		// Check if the mouse is near to the backward or forward points
		// If is near is deleted of the polygon
		if (points[h.index].distance(points[h.index - 1]) < 6 ||
				points[h.index].distance(points[h.index + 1]) < 6) 
		{
			// A vertex within 6 pixels of a neighbour is dropped instead of moved, merging
			// near-collinear bends.
			Point[] newPoints = new Point[points.length - 1];
			int i = 0, j = 0;
			
			for(i = 0, j = 0; i != points.length - 1; ++i, ++j)
			{
				// The skipped slot is undone by decrementing i, so newPoints is filled without
				// gaps.
				if (j == h.index) 
					--i;
				else
					newPoints[i] = points[j];
			}
			
			setPoints(newPoints);
		} 
		// Modify the point in the polygon
		else 
		{ 
			points[h.index].x = x;
			points[h.index].y = y;
			setPoints(points);
		}
	}
	
	/**
	 * Computes de new route for the connection.
	 */
	public void computeRouteImpl()
	{
		Polygon points = new Polygon();
		
		Port srcPort = (Port) _connection.getSourcePort();
		Port destPort = (Port) _connection.getDestPort();
		
		Point srcAnchorPoint = srcPort.getGPort().getAnchorPoint();
		Point destAnchorPoint = destPort.getGPort().getAnchorPoint();
		
		points.addPoint(srcAnchorPoint.x, srcAnchorPoint.y);
		
		// Interior bends from the current polygon are kept; only the two endpoints follow the port
		// anchors.
		if (getNumPoints() > 2)
		{
			for (int i=1; i != getNumPoints()-1; ++i)
				points.addPoint(getPoint(i).x, getPoint(i).y);
		}
		
		points.addPoint(destAnchorPoint.x, destAnchorPoint.y);
		
		// A first segment within 6 pixels of horizontal (or else vertical) is snapped straight.
		if (Math.abs(points.ypoints[0]-points.ypoints[1]) < 6)
			points.ypoints[1] = points.ypoints[0];
		else if (Math.abs(points.xpoints[0]-points.xpoints[1]) < 6)
			points.xpoints[1] = points.xpoints[0];
		
		// The same 6-pixel snapping applies to the last segment, from the destination side.
		if (Math.abs(points.ypoints[points.npoints-1]-
				points.ypoints[points.npoints-2]) < 6)
			points.ypoints[points.npoints-2] = points.ypoints[points.npoints-1];
		else if (Math.abs(points.xpoints[points.npoints-1]-
				points.xpoints[points.npoints-2]) < 6)
			points. xpoints[points.npoints-2] = points.xpoints[points.npoints-1];
		
		setPolygon(points);
	}
	
	
	/**
	 * Sets the position of the connection.
	 */
	protected void layoutEdge()
	{
	}


	/**
	 * Changes the color of the connection.
	 *
	 * @param color the new color.
	 */
	public void setColor(Color color)
	{
		setLineColor(color);
	}
	
	@Override 
	public String toString() 
	{
		String signalValue = "";
		
    	// Without a simulated connection the tooltip text is empty.
    	if (getConnection().getSConnection() == null)
    		return signalValue;
    	
		String preambulo = getEdgeConnection();
		signalValue += preambulo;

		int lastSignal = getConnection().getSConnection().getLastSignal();
		// A last signal of -1 is shown as Z.
		if( lastSignal == -1)
			signalValue += "Z";
		else
	        signalValue += getValueForSegment(lastSignal);
    
		return signalValue;
	}
	
	public String getValueForSegment(int lastSignal) 
	{
        Connection thisConn = getConnection();
        SPort srcPort = ((Port) thisConn.getSourcePort()).getSPort();
        SPort dstPort = ((Port) thisConn.getDestPort()).getSPort();
        int srcMask = srcPort.getPort2ConnMask();
        int dstMask = dstPort.getPort2ConnMask();
        int connMask = srcMask & dstMask;
        // Only bits common to both ports' masks are shown; e.g. value 0x1F with mask 0x0F gives
        // "F".
        return Integer.toHexString(lastSignal & connMask).toUpperCase();
    }

	public String getEdgeConnection()
	{
        Connection thisConn = getConnection();
        SPort srcPort = ((Port) thisConn.getSourcePort()).getSPort();
        SPort dstPort = ((Port) thisConn.getDestPort()).getSPort();

        // plain connection of equal-width ports from bit 0: no description
        if (srcPort.getStartBit() == 0 &&
            srcPort.getStartConnectionBit() == 0 &&
            dstPort.getStartBit() == 0 &&
            dstPort.getStartConnectionBit() == 0 &&
            srcPort.getBits() == dstPort.getBits() &&
            srcPort.getRepeat() == 1 && dstPort.getRepeat() == 1) {
            return "";
        }

        // Mask with the common connectors bits
        int srcMask = srcPort.getPort2ConnMask();
        int dstMask = dstPort.getPort2ConnMask();
        int connMask = srcMask & dstMask;  // in generic conn's coords

        // Ports on the same module are labelled by port name, others by module name.
        String edgeConnDesc = " ";
        if (srcPort.getModule().equals(dstPort.getModule()))
        {
            edgeConnDesc += srcPort.getName() + printBits(srcPort, connMask) + "<-> "  +
                    dstPort.getName() + printBits(dstPort, connMask) + "==";
        } 
        else 
        {
            edgeConnDesc += srcPort.getModule().getName() + printBits(srcPort, connMask) + "<-> "  +
                            dstPort.getModule().getName() + printBits(dstPort, connMask) + "==";
        }
        return edgeConnDesc;
	}

    /**
     * Repeat 1 gives "(a..b)", repeat above 1 gives " Nx(a..b)", and zero or negative repeats give
     * an indexed pattern.
     */
    String printBits(SPort port, int connMask) {
        int mask = port.getConn2PortValue(connMask);
        int startBit = getFirstBit(mask);
        int lastBit = getLastBit(mask);
        int r = port.getRepeat();
        if (r == 1) {
            return "(" + startBit + ".." + lastBit + ")" ;
        }

        if (r > 1) {
            return " " + port.getRepeat() + "x(" +
                startBit + ".." + lastBit + ")";
        }
        // Example: connMask bits 2..3 give slot 2, so "(i..i+1),".
        int bitTotal = port.getBits() - startBit;
        int bitSlot = getLastBit(connMask) - getFirstBit(connMask) + 1;
        String toReturn;
        if (bitSlot == 1) {
            toReturn = "(i),";
        } else {
            toReturn = "(i..i+" + (bitSlot - 1) + "),";
        }
        if (r < (-2) ) {
            return toReturn + " i=" + startBit + "," + (startBit + bitSlot) + ".." + bitTotal;
        }
        return toReturn + " i=" + startBit + "," + bitTotal;
    }

    /* index of the lowest set bit, 32 if the mask is empty */
    int getFirstBit(int mask) {
        for (int i = 0; i < 32; i++) {
            if ((mask & 1) != 0) {
                return i;
            }
            mask = mask >> 1;
        }
        return 32;
    }

    /* index of the last set bit of the first run of set bits, 0 if none ends */
    int getLastBit(int mask) {
    	boolean start = false;
    	
        for (int i = 0; i < 32; i++) {
        	if ((mask & 1) != 0) 
                start = true;
        	
        	if (start && (mask & 1) == 0)
        		return i - 1;
        	
            mask = mask >> 1;
        }
        
        return 0;
    }
	
}
