package ist.ac.simulador.nucleo;

import ist.ac.simulador.application.ASegment;

import java.awt.Color;
import java.util.Iterator;
import java.util.Vector;

/**
 * Esta classe representa uma conexao.
 */

public class SConnection
    extends SElement
    implements IValue {
  private int fBits;
  private SSignal fLastBroadcastedSignal = null; // O sinal recebido por todos os portos ligados a esta conexao
  protected int fMaxSignalValue; // O valor maximo que esta conexao pode conter
  private Vector fSegments; // Estes são os segmentos graficos da interface que constituem a ligacao entre dois dispositivos
  private String pad; // espaço para debug

  /**
   * Cria esta classe baseada no id e no numero de bits.
   */
  public SConnection(String id,
    int nbits) {
    super(1, id);
    fBits = nbits;

    // Constroi o sinal inicial
    fLastBroadcastedSignal = new SSignal();

    // Determina o maior valor que esta conexao admite
    fMaxSignalValue = (int) Math.pow(2,
      nbits) - 1;

    // Constroi o espacador do debug
    this.pad = "[";
    // Gives one character per hex digit, rounding up: 8 bits gives "[XX]" and 5 bits gives "[XX]".
    int spaces = nbits / 4 + ( (nbits % 4 == 0) ? 0 : 1);
    for (int i = 0; i < spaces; i++) {
      this.pad += "X";
    }
    this.pad += "]";

    // Inicializa os segmentos de conexao para a interface
    fSegments = new Vector();
  }

  /**
   * Adiciona os portos a ligacao
   */
  public void addPort(ILink p) throws SDuplicateElementException, SInvalidConnectionException {
    if (p != null) {
      // The port is registered before the back link is made, so a duplicate id throws before the
      // port refers to this connection.
      fRegistry.addElement( (SElement) p);
      p.addConnection(this);
    }
  }

  /**
   * Remove os portos da conexao, caso exista
   *
   * @throws SUnknownElementException Caso nao se encontre interligado
   */
  public void removePort(ILink p) throws SUnknownElementException {
    if (p != null) {
      fRegistry.removeElement(p.getId());
      p.removeConnection(this);
    }
  }

  /**
   * Faz um reset da conexao, elimina estados
   */
  public void reset() {
    // If the connection is still queued as modified, it is taken off the simulator's list so the
    // reset state is not processed later.
    if (fSimulator != null && fModified) {
      fSimulator.removeModifiedElement(this);
    }
    fModified = false;
    fLastBroadcastedSignal = new SSignal();
  }

  /**
   * Este metodo e utilizado pela interface grafica para construir ligacoes
   */
  public void addSegment(Object seg) {
    // Esta e a maneira de criar uma referencia inversa entre uma ligacao e os seus segmentos.
    ( (ASegment) seg).setConnection(this);
    fSegments.add(seg);
  }

  /**
   * Este metodo e utilizado pela interface grafica para construir ligacoes
   */
  public Object[] getSegments() {
    // The segments are copied to an array, so a caller that changes the array does not change the
    // segment list.
    Object[] segs = fSegments.toArray();
    // A interface grafica utiliza esta oportunidade para reconstruir as ligacoes dos segmentos
    for (int i = 0; i < segs.length; i++) {
      ( (ASegment) segs[i]).rebuildLinks();
    }
    return segs;
  }

  /**
   * Retorna o numero de bits desta conexao
   */
  public int getBits() {
    return fBits;
  }

  /**
   * Devolve a cor automatica da conexao (vermelho para "1" e preto para os restantes valores).
   */
  public Color getColorValue() {
    if (getLastSignal() == 1) {
      return Color.RED;
    }
    else {
      return Color.BLACK;
    }
  }

  /**
   * Actualiza o estado da conexao a partir dos portos de saida
   *
   * @param signal Sinal que causou a alteracao
   * @throws SSignalConflictException Caso ocorra conflito de sinais (realizado internamente)
   */
  public void updateStartingWithSignal(SSignal signal) throws SSignalConflictException, SInsufficientPriorityException {
    this.updateStartingWithSignal(signal, null);
  }

  /**
   * Actualiza a conexao a partir dos portos de saida
   */
  public void updateStartingWithSignal(SSignal signal, SBridge origBridge) throws SSignalConflictException,
      SInsufficientPriorityException {
    // Averigua de que tipo e este porto (IN ou OUT), e caso seja de saida, lê o seu sinal
    SPort outPort = null;
    SSignal outPortSignal = null;

    // **************************************************************************************
    // Alg: A resolucao do valor do sinal a emitir atende aos valores dos sinais dos portos
    // e respectivas forcas logicas para calcular um novo sinal que é retransmitido
    // para os portos de entrada
    int strongValue = Z;
    int weakValue = Z;
    int value = Z;
    int strength = 0;
    // A mask of -1 covers all bits until a driver replaces it with its own mask.
    int mask = -1;

    // O "trabalho" é realizado aqui, alguns niveis de indentacao depois.
    for (int i = 0; i != aRegistry.length; i++) {
      if (aRegistry[i] instanceof SOutPort ||
        (aRegistry[i] instanceof SInOutPort && ( (SInOutPort) aRegistry[i]).isOutput())) {
        outPort = (SPort) aRegistry[i];
        outPortSignal = outPort.getSignal();

        // Forca do sinal: 0 sem sinal, 1 fraco, 2 forte
        switch (outPortSignal.getStrength()) {
          case 0:
            break;

          case 1:
            // Um simples sinal fraco.
            // O sinal fraco so interessa se nao existir nenhum sinal forte
            if (strongValue == Z) {
              weakValue = outPortSignal.getValue();
              strength = 1;
              mask = outPortSignal.getMask();
            }
            break;

          case 2:
            // Se ainda nao existe sinal forte, toma o valor deste porto para o sinal de saida.
            if (strongValue == Z) {
              strongValue = outPortSignal.getValue();
              strength = 2;
              mask = outPortSignal.getMask(); // Tomando a mascara do porto de saida como sendo a do sinal para a conexao
            } // Caso contrario verifica se existe conflito
            else {
              // Two strong drivers merge without conflict only when their masks share no bits: OR
              // equals XOR exactly when mask & otherMask is 0, e.g. 0x0F and 0xF0.
              if ( (mask | outPortSignal.getMask()) == (mask ^ outPortSignal.getMask())) {
                mask |= outPortSignal.getMask();
                strongValue |= outPortSignal.getValue();
              }
              else {
                // Verifica se os bits comuns do porto de saida sao compativeis.
                int previousStrongValue = strongValue & (mask & outPortSignal.getMask());
                int outPortSignalValue = outPortSignal.getValue() &
                    (mask & outPortSignal.getMask());
                if (previousStrongValue == outPortSignalValue) {
                  mask |= outPortSignal.getMask();
                  strongValue |= outPortSignal.getValue();
                }
                else {
                  SPort outP = null;
                  SSignal outPS = null;

                  // Before throwing, every strong output driver on this connection is logged with
                  // its value in hex so the clashing ports can be found in the debug output.
                  for (int j = 0; j != aRegistry.length; j++) {
                    if (aRegistry[j] instanceof SOutPort ||
                      (aRegistry[j] instanceof SInOutPort &&
                       ( (SInOutPort) aRegistry[j]).isOutput())) {
                      outP = (SPort) aRegistry[j];
                      outPS = outP.getSignal();
                      if (outPS.getStrength() == 2) {
                        this.fSimulator.dbgMsg("## Porto com sinal Strong: " +
                          outP.getName() +
                          " Valor: " +
                          String.format("%1$04X", outPS.getValue()));

                      }
                    }
                  }
                  throw new SSignalConflictException("-- previousStrongValue = " +
                    previousStrongValue +
                    " outPortSignalValue = " +
                    outPortSignalValue +
                    " STRONG CONFLICT on " + this);
                }
              }
            }
            break;

          default:
            System.err.println("Erro: Sinal com for?a inv\u0087lida (" +
                               Integer.toString(outPortSignal.getStrength()) + ").");
            break;
        }
      }
    }
    // With no strong driver the weak value, if any, is the result
    if (strongValue == Z) {
      value = weakValue;
    }
    else {
      value = strongValue;
    }

    broadcastSignal(new SSignal(strength, value, mask), origBridge);
  }

  /**
   * Este metodo e o responsavel por emitir o sinal calculado para os portos
   */
  public void broadcastSignal(SSignal signal) throws SInsufficientPriorityException {
    broadcastSignal(signal, null);
  }

  /**
   * Emite o sinal para todos os elementos ligados, excepto a ponte que o originou
   *
   * @param signal O sinal a emitir
   */
  public void broadcastSignal(SSignal signal, SBridge origBridge) throws SInsufficientPriorityException {
    // Actualiza o valor da conexao com base no sinal recebido
    fLastBroadcastedSignal.set(signal.getStrength(),
                               signal.getValue(),
                               signal.getMask());

    // Emite para todos os elementos ligados
    for (int idx = 0; idx < aRegistry.length; idx++) {
      if (SBridge.class.isAssignableFrom(aRegistry[idx].getClass())) {
        // Nao emite para a ponte que iniciou a emissao do sinal
        if (!aRegistry[idx].equals(origBridge)) {
          ( (SBridge) aRegistry[idx]).updateSignal(fLastBroadcastedSignal,
            this);
        }
      }
      else {
        ( (SPort) aRegistry[idx]).updateSignal(fLastBroadcastedSignal);
      }
    }
  }

  /**
   * Propaga este estado para os portos ligados a esta conexao
   *
   * @throws SException Caso ocorra um erro a alterar um elemento
   */
  public void update() throws SException {
    updateStartingWithSignal(new SSignal());
  }

  /**
   * {@inheritDoc}
   */
  public String toString() {
    String s = "Connection between ";
    Iterator ports = fRegistry.getElements().iterator();
    int limit = fRegistry.getElementCount();
    for (int i = 0; i != limit; i++) {
      s += ports.next().toString();
      // Elements are joined with ", " and the last two with " and ", e.g. "A, B and C". The order
      // follows the HashMap, so it is not fixed.
      if (i < limit - 2) {
        s += ", ";
      }
      else if (i == limit - 2) {
        s += " and ";
      }
    }
    return s;
  }

  // ********************************************************************************
  // Metodos de interface IValue
  // ********************************************************************************
  /**
   * Retorna o sinal emitido pela ultima vez
   * @return SSignal
   */
  public SSignal getLastBroadcastedSignal() {
    return fLastBroadcastedSignal;
  }

  /**
   * Retorna o valor emitido pela ultima vez, ou -1 caso nao exista sinal.
   */
  public int getLastSignal() {
    if (fLastBroadcastedSignal == null) {
      return Z;
    }
    else {
      return fLastBroadcastedSignal.getValue();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setDelayedModify(SElement caller, int delay) {
    int i = 0;
    // The event stores the caller's index in aRegistry, so handleEvent needs that same order when
    // the event fires. A caller that is not found schedules nothing.
    while (i < aRegistry.length && !aRegistry[i].equals(caller)) { // Encontra indice deste elemento
      i++;
    }
    if (i < aRegistry.length) {
      fSimulator.addEvent(delay, i, this); // E coloca o evento na fila de eventos
    }
  }

  /**
   * Determina que este elemento foi modificado, portanto
   * deve estar na primeira fase da actualizacao que ocorre
   * no proximo tempo de simulacao.
   */
  public void handleEvent(int idxPort) {
    try {
      // A priority failure is only logged, so the event is dropped without stopping the
      // simulation.
      setModified( (SElement) aRegistry[idxPort]);
    }
    catch (SInsufficientPriorityException ex) {
      fSimulator.dbgMsg(ex.toString());
    }
  }

}
