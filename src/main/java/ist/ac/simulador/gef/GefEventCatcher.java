package ist.ac.simulador.gef;

import ist.ac.simulador.application.AppSimulador;
import ist.ac.simulador.nucleo.SModule;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.tigris.gef.base.CmdDeleteFromModel;
import org.tigris.gef.base.Editor;
import org.tigris.gef.base.Globals;
import org.tigris.gef.base.Layer;
import org.tigris.gef.event.GraphSelectionEvent;
import org.tigris.gef.event.GraphSelectionListener;
import org.tigris.gef.event.ModeChangeEvent;
import org.tigris.gef.event.ModeChangeListener;
import org.tigris.gef.graph.GraphEvent;
import org.tigris.gef.graph.GraphListener;
import org.tigris.gef.graph.presentation.NetEdge;
import org.tigris.gef.presentation.Fig;
import org.tigris.gef.presentation.FigEdge;

/**
 * Catches graph, mouse, key, mode and selection events from the GEF editor and keeps the simulator
 * application in step with them.
 */
public class GefEventCatcher implements GraphListener, MouseListener,
		MouseMotionListener, ModeChangeListener, GraphSelectionListener, KeyListener {

//Indica se o Design esta em modo design ou runtime
	boolean modoDesign=true;
	public boolean isModoDesign(){
		return modoDesign;
	}
	public Point getPontoCoordenada() {
		return pontoCoordenada;
	}
	public void setPontoCoordenada(int x,int y) {
		pontoCoordenada.setLocation(x,y);
	}

	Point pontoCoordenada = new Point(0,0);

	AppSimulador _refAppSim;
	
	//Metodo que gere o modo Design ou Simulado
	
	public void setModoDesign(boolean modoDesign){
		// The flag is stored even when no application is set, so isModoDesign answers correctly
		// before the toolbar and figures can be touched.
		this.modoDesign=modoDesign;
		//Caso estiver em modo Runtime entao tera que se bloquear todo o modulos e todas as ligacoes que estiverem no designer
		if(getRefAppSim()==null)return;
		// Both branches act on Globals.curEditor(), so they affect whichever editor is current at
		// the time of the call.
		if (modoDesign) {
			//Se tiver em modo design entao desbloqueia
			//Colocando os estados dos modulos para desbloqueados
			//Dando Unlock aos parametros
			Iterator iter = Globals.curEditor().getGraphModel().getNodes().iterator();
			while (iter.hasNext()) {
				// Every node in the graph model is cast to Module; any other node type here throws
				// ClassCastException.
				Module module = (Module)iter.next();
				module.getGModule().setLocked(false);
			
			}
			//Dando Unlock a barra de botoes necessarios
			javax.swing.JComponent Cp2;
			//Habilita alguns elementos da barra do Gef desabilitados em modo simulacao
			Cp2=_refAppSim.getToolBarGef();
			java.awt.Component[] Cp=Cp2.getComponents();
			int compr=Cp.length;
			for (int i=0;i<compr;i++){
				//Dar "Enable" em todos os objectos da barra que nao sean relativos a selecao			
				if(Cp[i] instanceof javax.swing.JButton){
					javax.swing.JButton btn=(javax.swing.JButton)Cp[i]; 
					// Buttons are matched by reference with ==, so a name only matches when it is
					// the same String instance given to setName; equal but separate strings do not
					// match.
					if (btn.getName()=="Delete" || btn.getName()=="New" ||btn.getName()=="Open" ||btn.getName()=="Save" ||btn.getName()=="Forward" ||btn.getName()=="Backward" ||btn.getName()=="ToFront" ||btn.getName()=="ToBack") {
						btn.setEnabled(true);
					}
				}	
				
			}
			//Coloca todas as edges em modo design
			java.util.Iterator it=Globals.curEditor().getGraphModel().getEdges().iterator();

			// Every edge is cast to Connection, the same way nodes are cast to Module.
			while (it.hasNext()){
				((Connection)it.next()).getGConnection().setLocked(false);
				
			}
			//fim colocar edges em modo design
		}
		// This branch returns early and does not fall through to the design-mode code.
		if (!modoDesign) {
			//Se tiver em modo simulacao entao bloque la
			//Colocando os estados dos modulos para bloqueados
			//Dando Lock aos parametros
			Iterator iter = Globals.curEditor().getGraphModel().getNodes().iterator();
			while (iter.hasNext()) {
				Module module = (Module)iter.next();
				module.getGModule().setLocked(true);
				
			}
			//Dando Lock a barra de botoes necessarios
			javax.swing.JComponent Cp2;
			//Desabilita alguns elementos da barra do Gef enquanto esta em modo simulacao
			Cp2=_refAppSim.getToolBarGef();
			java.awt.Component[] Cp=Cp2.getComponents();
			int compr=Cp.length;
			for (int i=0;i<compr;i++){
				//Dar "Disable" em todos os objectos da barra que nao sean relativos a selecao			
				if(Cp[i] instanceof javax.swing.JButton){
					javax.swing.JButton btn=(javax.swing.JButton)Cp[i]; 
					if (btn.getName()=="Delete" || btn.getName()=="New" ||btn.getName()=="Open" ||btn.getName()=="Save" ||btn.getName()=="Forward" ||btn.getName()=="Backward" ||btn.getName()=="ToFront" ||btn.getName()=="ToBack") {
						btn.setEnabled(false);
					}
				}	
				
			}
			//Coloca todas as edges em modo simulacao
			java.util.Iterator it=Globals.curEditor().getGraphModel().getEdges().iterator();

			while (it.hasNext()){
				((Connection)it.next()).getGConnection().setLocked(true);
				
			}
			//fim colocar edges em modo simulacao
			
			return;
		}
	}
	public AppSimulador getRefAppSim() {
		return _refAppSim;
	}
	public void setRefAppSim(AppSimulador refAppSim) {
		_refAppSim = refAppSim;
	}

	/** Logger do sistema */
	private static Log LOG = LogFactory.getLog(GefEventCatcher.class);

	public GefEventCatcher(AppSimulador refAppSim){
		super();
		setRefAppSim(refAppSim);
	}
	
	public void mouseClicked(MouseEvent e) {

		// This runs on every click, before the click count is checked.
		Globals.someFrame().addNotify();
		
		// Double click opens the properties panel in design mode and the module GUI in simulation
		// mode.
		if (e.getClickCount() == 2) { // 2 clique
				Editor ce = Globals.curEditor();
			    Fig fig = ce.hit(e.getX(),e.getY());
				if (fig instanceof GModule) {
					GModule gModule = (GModule)fig;
					
					// Verifica se pretendemos entrar no uma janela na parte do designer ou runtime
					SModule sModule = gModule.getModule().getSModule();
					//para o modo design
					if (isModoDesign()){
						// getRefAppSim() is used here without a null check, unlike in
						// setModoDesign.
						getRefAppSim().showPropertiesPanel(sModule);
					}else{
						//Para o modo simulado
						getRefAppSim().showGui(sModule);
					}
				}
				else if (fig instanceof GConnection) {
				}
			
		}
	}
	public void mousePressed(MouseEvent e) {
		if (isModoDesign()) {
			Fig fig =Globals.curEditor().hit(e.getX(),e.getY());
			if (fig instanceof GModule) {
				GModule gModule = (GModule)fig;
				Object obj=gModule.hitFig(new Rectangle(e.getX(), e.getY(), 0, 0));
				if (obj instanceof GPort) {
					
				}
			}else {
				
			}
		}
	}
	
	public void mouseReleased(MouseEvent e) {
		Editor ce2 = Globals.curEditor();
		Object obj = ce2.hit(e.getPoint());

		if (obj instanceof GModule) {

			GModule gFig = (GModule)obj;
			// It is called with a null event, so GModule.mouseDragged has to accept null.
			gFig.mouseDragged(null);
		}
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseDragged(MouseEvent e) {
		// Dragging repeats the hover logic and then redraws the whole editor.
		this.mouseMoved(e);
		Globals.curEditor().damageAll();
	}

	public void mouseMoved(MouseEvent e) {
		Editor editor = Globals.curEditor();
		Object obj = editor.hit(e.getPoint());
		if (obj instanceof GModule) {
			GModule gFig =  (GModule)obj;
			Object innerFig = gFig.hitFig(new Rectangle(e.getX(), e.getY(), 0, 0));
			// Port values are read only in simulation mode; the repaint happens in both modes.
			if (innerFig instanceof GPort) {
				if (!this.isModoDesign())
					this.getRefAppSim().updatePortValue(((GPort)innerFig).getSPort());

				editor.damageAll();
			}else{
 				editor.damageAll();
			}
			
		}
		// The last pointer position is recorded on every move, whether or not a module was hit.
		this.setPontoCoordenada((int)e.getPoint().getX(),(int)e.getPoint().getY());
	}

	
	
	
	
	
	//KeyListner events
	public void keyTyped(KeyEvent e) {
		
	}
	public void keyPressed(KeyEvent e) {
		// Backspace and Delete both delete the current selection from the model, in design mode.
		if (isModoDesign() && (e.getKeyCode()==KeyEvent.VK_BACK_SPACE ||e.getKeyCode()==KeyEvent.VK_DELETE )){
			//Caso seja carregado no botao de apagar
			CmdDeleteFromModel del=new CmdDeleteFromModel();
			del.doIt();
					
		}
	}
	public void keyReleased(KeyEvent e) {
		}

	
	//GraphEventListenner
	public void nodeAdded(GraphEvent e) {
		// Adding a node clears the tree selection, when the tree exists.
		if (getRefAppSim().getXTree()!=null) {
			getRefAppSim().getXTree().clearSelection();
		}
	}

	/**
	 * The argument must be a Connection that is also a NetEdge; it is registered on both end
	 * ports.
	 */
	public void edgeAdded(GraphEvent e) {
		// Adicionar o novo edge no port coorespoendente
		Object obj=e.getArg();
		((Port)((Connection)obj).getDestPort()).addEdge((NetEdge)obj);
		((Port)((Connection)obj).getSourcePort()).addEdge((NetEdge)obj);
		
		FigEdge edgeFig = Globals.curEditor().getGraphEdgeRenderer().getFigEdgeFor(Globals.curEditor().getGraphModel(), Globals.curEditor().getLayerManager().getActiveLayer(),obj ,null);
		// Sends the edge figure to the back of the active layer so that edges draw under the
		// module figures.
		edgeFig.reorder(Layer.SEND_TO_BACK, Globals.curEditor().getLayerManager().getActiveLayer());//Colocar por todos as edges por baxio das figures
		getRefAppSim().makeDirty();
	}

	public void nodeRemoved(GraphEvent e) {
		
		// Looks up the figure of the removed node; the cast assumes it is a GModule.
		GModule tmp=(GModule) Globals.curEditor().getGraphNodeRenderer().getFigNodeFor(Globals.curEditor().getGraphModel(), Globals.curEditor().getLayerManager().getActiveLayer(), e.getArg(), null);
		tmp.getModule().getSModule().reset();
	}

	/**
	 * Mirrors edgeAdded by detaching the edge from both end ports.
	 */
	public void edgeRemoved(GraphEvent e) {
		Object obj=e.getArg();
		((Port)((Connection)obj).getDestPort()).removeEdge((NetEdge)obj);
		((Port)((Connection)obj).getSourcePort()).removeEdge((NetEdge)obj);

		
	}

	public void graphChanged(GraphEvent e) {
		Globals.curEditor().damageAll();
		
	}

	public void modeChange(ModeChangeEvent mce) {
		System.out.println(mce.getModes());
	}

	public void selectionChanged(GraphSelectionEvent gse) {
		System.out.println(gse.getSelections());
		Vector selections=gse.getSelections();
		// An empty or null selection counts as nothing selected, which clears the connection
		// section.
		Object selected=(selections!=null && selections.size()>0)?gse.getSelections().firstElement():null;
		if (selected!=null && selected instanceof GConnection){
			//Indica que foi selecionado uma connection
			this.getRefAppSim().updateConnectionValue(((GConnection)selected).getConnection().getSConnection());
		}else{
			//Indica que foi selecionado outra coisa senao remove da tab a seccao do connection
			this.getRefAppSim().updateConnectionValue(null);
		}
		
	}

}
