package ist.ac.simulador.nucleo;

/**
 * What a connection links: a module's port or a compound module's bridge.
 */
public interface ILink {

  public String getId();

  public String getStrictId();

  public String getName();

  public SModule getModule();

  public void setModule(SModule m);

  /**
   * A link may refuse a connection it already has or one it can't take.
   */
  public void addConnection(SConnection c) throws SDuplicateElementException, SInvalidConnectionException;

  public void removeConnection(SConnection c) throws SUnknownElementException;
}
