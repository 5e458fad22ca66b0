package ist.ac.simulador.gef;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.tigris.gef.base.Editor;
import org.tigris.gef.base.Globals;
import org.tigris.gef.presentation.Fig;
import org.tigris.gef.presentation.FigNode;
import org.tigris.gef.presentation.FigRect;
import org.tigris.gef.presentation.FigText;

/**
 * Graphical node for a Modulo: west ports on the left edge, east ports on the right, port names
 * inside the box and the module name below it.
 */
public class FigModulo extends FigNode implements MouseMotionListener 
{
	ArrayList figurasPortos = new ArrayList();
	ArrayList txtBox = new ArrayList();
	String nome;
	FigText moduleName;

	/**
	 * Not read by any code in this class.
	 */
	static double numeroMagico = 1.6;
	static double larguraPorto = 10;
	static double alturaPorto = 8;
	static double larguraCaixa = 115;
	static double alturaPrimeiroPorto = 20;
	static double incrementoYContactos = 20;
	static double alturaCaixaTxt = 10;
	static double larguraCaixaTxt = 30;

	Modulo _mod;

	public Modulo getModulo()
	{
		return _mod;
	}

	public void setModulo(Modulo mod)
	{
		_mod = mod;
	}

	public FigModulo(Modulo mod)
	{
 		// Guarda o nome do modulo
		nome = mod.getNomeModulo();
		
		// ponteiro para o módulo respectivo (simulação)
		setModulo(mod);
		
		setResizable(false);
		setHighlight(false);
		//inicializar variaveis
		//extrair a lista de portos do modulo

		List Portos = mod.getListaPortos();

		//fonte para o nome dos contactos
		Font f = new Font ("Monospaced", Font.PLAIN, 10);

		//recursos para colocar contactos
		double yOeste = alturaPrimeiroPorto;
		// Each side advances its own y, so the box height follows whichever side has more ports.
		double yEste = alturaPrimeiroPorto;

		//vars para o tamanho do texto
		int lengthTxtEste = 0;
		int lengthTxtOeste = 0;

		//ciclo para todos os portos
		for(int i=0;i<Portos.size();i++)
		{
			//objecto porto
			Porto port = (Porto) Portos.get(i);
			// Ports with any other location get no figure, so figurasPortos can hold fewer entries
			// than the module's port list.
			if(port.getLocalizacao()=='W')
			{
				//adiciona um porto à esquerda
				Fig ima = new FigRect(1, (int)yOeste, (int)larguraPorto, (int)alturaPorto, Color.black, Color.white);

				//caixa de texto que coloca o nome do porto
				FigText txt = new FigText((int)(larguraPorto),(int)(yOeste-7),(int)larguraCaixaTxt,(int)alturaCaixaTxt, Color.black, f );
				txt.setText(port.getNome());
				txt.setLineWidth(0);
				txt.setEditable(true);
				txt.setJustification(2);
				txt.setTextColor(Color.BLUE);
				txt.setFilled(false);

				//proximo local na caixa para o porto
				yOeste += incrementoYContactos;
				
				//adiciona os portos criados às listas de figuras já criadas
				figurasPortos.add(ima);
				txtBox.add(txt);
			}

			// The east label x shrinks by 6 pixels per name character, so longer names stay inside
			// the box; at 16 characters it starts left of the port column.
			if(port.getLocalizacao()=='E')
			{
				//cria contactos à direita
				Fig ima = new FigRect((int)larguraCaixa-1,(int)(yEste),(int)larguraPorto,(int)alturaPorto,Color.black, Color.white);
				
				//cria a caixa de texto onde indicamos o nome do porto,
				//do lado de dentro da caixa à direita
				FigText txt = new FigText((int)(larguraCaixa - port.getNome().length()*6 - larguraPorto),(int)(yEste)-7,(int)larguraCaixaTxt,(int)alturaCaixaTxt,Color.black, f);
				txt.setText(port.getNome());
				txt.setLineWidth(0);
				txt.setJustification(2);
				txt.setTextColor(Color.BLUE);
				txt.setFilled(false);
				txt.setEditable(true);

				//próximo local alinhado a este em y
				yEste += incrementoYContactos;

				//adiciona os portos criados às listas de figuras já criadas
				figurasPortos.add(ima);
				txtBox.add(txt);
			}
		}

		//cria a box principal do módulo com a altura do lado com mais portos
		FigRect rect;
		// The box and the module name use the larger of the two running y values; with no ports
		// both equal alturaPrimeiroPorto (20).
		if(yOeste>yEste)
		{
			rect = new FigRect((int)larguraPorto,0,(int)(larguraCaixa-larguraPorto),(int)yOeste,false,Color.black, Color.white);
			rect.setResizable(false);
			moduleName = new FigText((int)(larguraPorto)+1, (int)(yOeste), (int) (larguraCaixa) ,(int) alturaCaixaTxt, Color.red, f);
		}
		else
		{
			//cria uma box grande onde coloca o nome do modulo, juntando todos os elementos
			rect = new FigRect((int)larguraPorto,0,(int)(larguraCaixa-larguraPorto),(int)yEste,false,Color.black, Color.white);
			rect.setResizable(false);
			moduleName = new FigText((int)(larguraPorto)+1, (int)(yEste), (int) (larguraCaixa) ,(int) alturaCaixaTxt, Color.red, f);
		}
		
		//coloca o nome do módulo no FigText, bem como a sua formatação
		moduleName.setText(mod.getNomeModulo());
		moduleName.setLineWidth(0);
		moduleName.setFilled(false);

		//fixa a dimensao e nao a deixa aumentar inutilmente
		rect.setLocked(true);
		
		//adiciona no proprio!
		addFig(rect);

		//adiciona a caixa de texto onde está o nome do 
		//módulo ao vector de textos involvidos na simulação
		txtBox.add(moduleName);
		
		//adiciona as figuras dos portos
		for(int iterFiguras=0;iterFiguras<figurasPortos.size();iterFiguras++)
		{
			// Port rectangles are added after the main box so they are drawn above its edges.
			FigRect fig = (FigRect) figurasPortos.get(iterFiguras);
			addFig(fig);				
		}

		//adiciona os nomes dos portos e do módulo
		for(int iterTxtBox=0;iterTxtBox<txtBox.size();iterTxtBox++)
		{
			FigText FigTxt = (FigText) txtBox.get(iterTxtBox);
			addFig(FigTxt);
		}

	}

	//coloca o nome do módulo no fig texto
	public void setName(String name) 
	{
		moduleName.setText(name);
	}

	//extrai o nome do módulo numa fig text para poder ser assim devolvido
	public String getName() 
	{ 
		//retorna o nome do texto, ie do módulo
		return moduleName.getText();
	}

	/**
	 * Serialised as text="nome"; setPrivateData reads back the token that follows "text".
	 */
	public String getPrivateData()
	{
		return "text=\""+nome+"\"";
	}

	public void setOwner(Object own)
	{
		super.setOwner(own);
		// Only a Modulo owner binds ports; any other owner keeps the figure unbound.
		if (!(own instanceof Modulo))
			return;
		Modulo modulo = (Modulo) own;
		List portos = modulo.getListaPortos();
		for (int i = 0; i < portos.size(); ++i)
		{
			// Binding pairs the i-th port with the i-th rectangle, so it relies on every port
			// being W or E and on the list order matching the constructor's.
			bindPort(portos.get(i), (FigRect)figurasPortos.get(i));
		}
		// An x of -1 marks a module with no stored position, which keeps its default location.
		if(getModulo().getLocalizacao().getX()!=-1)
			setLocation(getModulo().getLocalizacao());
	}

	public void setPrivateData(String data)
	{
		// Quotes, '=' and spaces are all delimiters, so a name containing a space keeps only its
		// first word.
		StringTokenizer tokenizer = new StringTokenizer (data, "=\"\' ");
		while (tokenizer.hasMoreTokens())
		{

			String tok = tokenizer.nextToken ();
			if (tok.equals("text"))
			{
				// A "text" token at the very end has no following token and makes nextToken throw.
				String s = tokenizer.nextToken ();

				nome= s;
			}
		}
	}

	//método associado à mudança de posição
	public void mouseDragged(MouseEvent e)
	{
		Editor editor = Globals.curEditor();
		// Only drags that hit this figure reroute its edges.
		Object obj = editor.hit(e.getPoint());
		if (obj != this)
			return;
		ArrayList<EdgeRectiline> listaEdges= new ArrayList<EdgeRectiline>();

		for(Iterator p=getModulo().getListaPortos().iterator();p.hasNext();)
			for(Iterator edg=((Porto)p.next()).getEdges().iterator();edg.hasNext();)
			{
				EdgeRectiline edgrect=(EdgeRectiline)edg.next();
				// Every edge on every port is switched to auto-routing and recomputed, so
				// hand-placed bends are lost on drag.
				edgrect.getFigEdg().setAutoRoute(true);
				edgrect.getFigEdg().computeRoute();
			}
	}

	public void mouseMoved(MouseEvent e)
	{
	}
}
