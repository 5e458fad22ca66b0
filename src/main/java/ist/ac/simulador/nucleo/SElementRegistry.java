package ist.ac.simulador.nucleo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * Classe de suporte a estrutura hierarquica da descricao.
 *
 * @see SElement
 */

public final class SElementRegistry
    implements Serializable {

  private HashMap fElements = null;

  /**
   * Construtor
   */
  public SElementRegistry() {
    fElements = new HashMap();
  }

  /**
   * Calcula o numero de elementos neste registo
   */
  public int getElementCount() {
    return fElements.size();
  }

  /**
   * Adiciona um elemento
   *
   * @throws SDuplicateElementException Caso exista um elemento com o mesmo identificativo
   */
  public void addElement(SElement element) throws SDuplicateElementException {
    if (element != null) {
      String id = element.getId();
      // Ids must be unique. Putting a second element with the same key would silently replace the
      // first in the map.
      if (fElements.containsKey(id)) {
        throw new SDuplicateElementException(id);
      }
      fElements.put(element.getId(), element);
    }
  }

  /**
   * Remove um elemento; um indice nulo e ignorado
   *
   * @throws SUnknownElementException Caso o elemento fisico nao exista
   */
  public void removeElement(String id) throws SUnknownElementException {
    // A null id is ignored and does not cause an exception.
    if (id != null) {
      if (!fElements.containsKey(id)) {
        // An element whose id changed since it was added (a port given its saved id) is found by it.
        if (fElements.values().removeIf(e -> id.equals(((SElement) e).getId()))) {
          return;
        }
        throw new SUnknownElementException(id);
      }
      fElements.remove(id);
    }
  }

  /**
   * Le o elemento pedido
   *
   * @throws SUnknownElementException Caso o elemento fisico nao exista.
   */
  public SElement getElement(String id) throws SUnknownElementException {
    if (fElements.containsKey(id)) {
      return (SElement) fElements.get(id);
    }
    else {
      throw new SUnknownElementException("Elemento desconhecido: " + id);
    }
  }

  /**
   * Devolve a colecao de todos os elementos.
   *
   * @return colecao dos elementos
   */
  public Collection getElements() {
    // This is a live view of the map, so adding or removing elements while iterating over it
    // breaks the iteration.
    return fElements.values();
  }

  /**
   * Devolve todos os elementos num vector.
   */
  public Object[] getConfig() {
    return fElements.values().toArray();
  }

  /**
   * Ajusta o simulador a todos os elementos.
   *
   * @param s O simulador a atribuir
   */
  public void setSimulator(Simulator s) {
    Object[] aElements = fElements.values().toArray();
    for (int i = 0; i < aElements.length; i++) {
      Simulator sim = ( (SElement) aElements[i]).getSimulator();
      // The simulator is only set again when it differs, which avoids redundant setSimulator calls
      // on elements already attached.
      if (sim == null || !sim.equals(s)) {
        ( (SElement) aElements[i]).setSimulator(s);
      }
    }
  }

  /**
   * Reinicializa todos os elementos.
   */
  public void reset() {
    Object[] aElements = fElements.values().toArray();
    for (int i = 0; i < aElements.length; i++) {
      ( (SElement) aElements[i]).reset();
    }
  }
}
