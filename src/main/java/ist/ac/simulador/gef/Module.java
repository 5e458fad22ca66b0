/*
 * Wraps a simulation module (SModule) as a GEF graph node. Either initialize path takes or builds
 * the SModule, wraps each of its SPorts in a Port, registers that Port as the SPort's GUI, and
 * then creates the GModule figure that makePresentation returns. An initialize call must come
 * first, since _gModule stays null until then.
 */
package ist.ac.simulador.gef;

import ist.ac.simulador.application.NodeElement;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;

import java.awt.Point;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.tigris.gef.base.Layer;
import org.tigris.gef.graph.presentation.NetNode;
import org.tigris.gef.presentation.FigNode;

public class Module extends NetNode {
	

	private GModule _gModule = null;

	private SModule _sModule = null;

	private ArrayList<Port> _ports = null;

	public FigNode makePresentation(Layer lay) {
		return _gModule;
	}

	public void initialize(Hashtable args) {
		// The "SimModule" entry must already hold a built SModule; a missing key makes the
		// getPorts call below fail.
		_sModule = (SModule) args.get("SimModule");
		
		_ports=new ArrayList<Port>();
		Object[] sPorts = _sModule.getPorts();
		
		for (int i=0;i!=sPorts.length;i++) {
			Port port = new Port(this, (SPort)sPorts[i]);
			_ports.add(port);
			((SPort)sPorts[i]).setGUI(port);
		}
			
		_gModule = new GModule(this);
		// The figure is placed at the "Coordenadas" point from the same table.
		_gModule.setLocation((Point)args.get("Coordenadas"));
	}

	public void initialize(NodeElement node) {
		
		String moduleClassStr = node.getAttribute("classname");

		String moduleConfig = node.getAttribute("config");

		System.out.println("Module: "+moduleClassStr+" - "+moduleConfig);

		Constructor constructor = null;

		SModule sModule = null;

		try {
			// The named class must have a public constructor taking two Strings, or loading fails
			// here.
			constructor = Class.forName(moduleClassStr).getConstructor(String.class, String.class);
		} catch (ClassNotFoundException | NoSuchMethodException e1) {
			throw new IllegalArgumentException(moduleClassStr, e1);
		}

		// The first argument is always an empty string; the second is the "config" attribute from
		// the node.
		try {
			// A failed lookup or construction is thrown with its cause
			sModule = (SModule)constructor.newInstance("",moduleConfig);
		} catch (InstantiationException | IllegalAccessException e2) {
			throw new IllegalArgumentException(moduleClassStr, e2);
		} catch (InvocationTargetException e2) {
			// Unwraps the cause so an exception thrown inside the module's own constructor is the
			// one reported.
			throw new IllegalArgumentException(moduleClassStr, e2.getCause());
		}

		
		_sModule = sModule;
		
		_ports = new ArrayList<Port>();
		Object[] sPorts = _sModule.getPorts();
		
		for (int i=0;i!=sPorts.length;i++) {
			Port port = new Port(this, (SPort)sPorts[i]);
			_ports.add(port);
			((SPort)sPorts[i]).setGUI(port);
		}
			
		// Unlike the Hashtable path, this path sets no location on the figure.
		_gModule = new GModule(this);
	
	}

	/**
	 * @see org.tigris.gef.graph.presentation.NetNode#getId()
	 */
	public String getId() {
		// Every module reports the same empty id.
		return "";
	}
	
	public GModule getGModule(){
		return _gModule;
	}
	
	public SModule getSModule(){
		return _sModule;
	}

	public ArrayList<Port> getPorts() {
		return _ports;
	}

}
