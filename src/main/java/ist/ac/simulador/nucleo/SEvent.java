package ist.ac.simulador.nucleo;

import java.util.Comparator;

// ********************************************************************************
/**
 * Classe que representa o evento a ser agendado. Tempo de simulacao, valor, elemento em causa.
 */
public final class SEvent
    implements Comparable {

  private long fTime; /* Tempo absoluto em que o evento deve ser considerado */
  private int fSignalValue; /* O valor do sinal */
  private SElement fElement; // O elemento afectado

  /**
   * Construtor basico
   */
  public SEvent(long time,
    int signalValue,
    SElement element) {
    fTime = time;
    fSignalValue = signalValue;
    fElement = element;
  }

  /**
   * Getter to the member fTime
   * @return fTime
   */
  public long getTime() {
    return fTime;
  }

  /**
   * Getter to the member fSignalValue
   * @return fSignalValue
   */
  public int getSignalValue() {
    return fSignalValue;
  }

  /**
   * Getter to the member SElement
   * @return fElement
   */
  public SElement getElement() {
    return fElement;
  }

  /*
   * Compara eventos apenas pelo tempo
   */
  private static class CompareEventTime
      implements Comparator {

    public int compare(Object o1,
      Object o2) {
      // Distinct events with equal times are ordered as compareTo orders them, so all are kept
      if (o1.equals(o2)) {
        return 0;
      }
      long t1 = ( (SEvent) o1).getTime();
      long t2 = ( (SEvent) o2).getTime();
      if (t1 == t2) {
        return ( (SEvent) o1).compareTo(o2);
      }
      return (t1 < t2) ? -1 : 1;
    }
  }

  /*
   * Devolve um comparador de eventos pelo tempo
   */
  public static Comparator compareTime() {
    return new CompareEventTime();
  }

  /**
   * Compara por tempo, depois por valor e por fim pelo elemento
   */
  public int compareTo(Object e) {
    SEvent ev = (SEvent) e;
    if (fTime < ev.fTime) {
      return -1;
    }
    if (fTime > ev.fTime) {
      return 1;
    }

    if (fSignalValue < ev.fSignalValue) {
      return -1;
    }
    if (fSignalValue > ev.fSignalValue) {
      return 1;
    }

    // Time and value are compared first, and only then the element. This throws if fElement is
    // null, even though equals allows a null element.
    return fElement.compareTo(ev.fElement);
  }

  /**
   * Dois eventos sao iguais se tiverem o mesmo tempo, valor e elemento
   */
  public boolean equals(Object o) {
    if (o instanceof SEvent) {
      SEvent ev = (SEvent) o;

      if (fTime != ev.fTime) {
        return false;
      }

      if (fSignalValue != ev.fSignalValue) {
        return false;
      }

      if (fElement == null) {
        if (ev.fElement == null) {
          return true;
        }
        else {
          return false;
        }
      }
      else {
        return fElement.equals(ev.fElement);
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public String toString() {
    String s = "T<" + fTime + ">: [";
    if (fElement instanceof SPort) {
      SPort port = (SPort) fElement;
      if (port.getConnection() != null) {
        // A port shows the value of its connection, not the port's own value. "-" means the port
        // has no connection.
        if (port.getConnection().getLastSignal() == SElement.Z) {
          s += "Z";
        }
        else {
          s += Integer.toHexString(port.getConnection().getLastSignal()).
              toUpperCase();
        }
      }
      else {
        s += "-";
      }
    }
    else if (fElement instanceof SConnection) {
      SConnection connection = (SConnection) fElement;
      // A connection is shown as Z based on strength 0, not on its stored value.
      if (connection.getLastBroadcastedSignal().getStrength() ==
          0) {
        s += "Z";
      }
      else {
        s += Integer.toHexString(connection.getLastSignal()).toUpperCase();
      }
    }
    s += "]==>[";
    if (fSignalValue == SElement.Z) {
      s += "Z";
    }
    else {
      s += Integer.toHexString(fSignalValue).toUpperCase();
    }
    s += "] on " + fElement.toString();
    return s;
  }

}
