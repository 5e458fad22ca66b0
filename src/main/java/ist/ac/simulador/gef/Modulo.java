/*
 * A graph node holding a simulation module and the figure that draws it. The node copies the
 * module's name and id when it is set up, and keeps the given coordinates only as a temporary
 * location. makePresentation builds a FigModulo each time it is called, marks this node as its
 * owner, and keeps the latest one in fn.
 */
package ist.ac.simulador.gef;

import ist.ac.simulador.nucleo.SElement;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SPort;

import java.awt.Point;
import java.io.Serializable;
import java.util.Hashtable;

import org.tigris.gef.base.Layer;
import org.tigris.gef.graph.presentation.NetNode;
import org.tigris.gef.presentation.FigNode;

public class Modulo extends NetNode implements Serializable {

	private java.util.List listaPortos=new java.util.ArrayList();
	
	
	public java.util.List getListaPortos() {
		return listaPortos;
	}
	public void setListaPortos(java.util.List _listaPortos) {
		listaPortos= _listaPortos;
	}
	
		
	private String _nomeModulo=null;
	
	/**
	 * Set only by initialize; getNomeModulo and getIdModulo hold copies taken at that moment, so
	 * later renames of the module are not seen here.
	 */
	SModule moduloAntigo;
	
	//Módulo gráfico
	FigModulo fn;
//	Propriedades temporarias para referencias
	Point localizacaoTmp;
	
	protected int _number;
	
	
	public String getNomeModulo() {
		return _nomeModulo;
	}
	public void setNomeModulo(String nomeModulo) {
		_nomeModulo= nomeModulo;
	}

	
	public SModule getModuloAntigo() {
		return moduloAntigo;
	}
	public void setModuloAntigo(SModule moduloAntigo) {
		this.moduloAntigo = moduloAntigo;
	}

	public FigModulo getFn() {
		return fn;
	}
	public void setFn(FigModulo fn) {
		this.fn = fn;
	}
	
	public Point getLocalizacao() {
		return localizacaoTmp;
	}
	public void setLocalizacao(Point localizacao) {
		this.localizacaoTmp = localizacao;
	}
	
	
	public String getIdModulo() {
		return idModulo;
	}
	public void setIdModulo(String _idModulo) {
		idModulo= _idModulo;
	}
	private String idModulo=null;

	public void initialize(Hashtable args) {
		// Each of the "SimModule" and "Coordenadas" entries is read once; a missing "SimModule"
		// fails on the getName call that follows.
		moduloAntigo=(SModule) args.get("SimModule");
		this.setNomeModulo(moduloAntigo.getName());
		this.setIdModulo(moduloAntigo.getId());
		// The point is only stored; no figure is placed here.
		this.setLocalizacao((Point)args.get("Coordenadas"));
		
		Object[] portos=null;
		portos=moduloAntigo.getPorts();
		
		for (int i=0;i<portos.length;i++){
			SElement port = (SElement)java.lang.reflect.Array.get(portos, i);	
			if (port instanceof SPort) {
			
			}
		
		}
		
		
	}

	static int _NextNumber = 1;

	public int getNumber() {
		return _number;
	}

	public String getId() {
		// The number is returned as text, for example 3 gives "3".
		return "" + _number;
	}

	public FigNode makePresentation(Layer lay) {
		//Cria o modulo grafico e guarda a sua referencia
		FigModulo fn = new FigModulo(this);
		// Owning the figure ties it back to this node, so the editor can find the node from the
		// figure.
		fn.setOwner(this);
		// Each call replaces the stored figure, so getFn returns the one made last.
		setFn(fn);
		return fn;
	}

}
