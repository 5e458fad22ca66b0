package ist.ac.simulador.gef;

import org.tigris.gef.graph.presentation.NetPort;

/**
 * Porto de um Modulo: o seu nome e o lado da caixa onde fica ('W' ou 'E').
 */
public class Porto extends NetPort {

	private String _nome;

	private char _localizacao;

	public Porto(Modulo modulo, String nome, char localizacao) {
		super(modulo);
		_nome = nome;
		// The location is stored as given; nothing checks it is 'W' or 'E'.
		_localizacao = localizacao;
	}

	public String getNome() {
		return _nome;
	}

	public char getLocalizacao() {
		return _localizacao;
	}
}
