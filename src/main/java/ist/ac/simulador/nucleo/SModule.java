/*
 * Base class for simulated hardware modules. It reads a "bits@delay" configuration string, keeps
 * the module's ports in the inherited fRegistry, and schedules delayed work with the simulator
 * through integer handles that come back to handleEvent. It also writes itself as one header line
 * followed by one line per port. load reads that text back in the same field order and rebuilds
 * the module and its connections. Construction runs init, so parseName and the subclass's setPorts
 * both run before the constructor returns.
 */
package ist.ac.simulador.nucleo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * Subclasses must implement setPorts. To be loadable they also need a public (String id, String
 * config) constructor, because load finds that constructor by reflection.
 */
public abstract class SModule extends SElement {
  /**
   * Word size in bits; 16 unless the configuration or setWordSize changes it.
   */
  protected int NBITS;
  protected int delay;
  /**
   * Kept in the "bits@delay" form; it is rewritten whenever defaults are applied or the word size
   * changes.
   */
  protected String config;
  /**
   * Pending RunningEvents, where the position of each event is its handle; a null entry is a free
   * slot.
   */
  private Vector objects;
  private String configurationFileName;
  /**
   * Both position fields hold -1 when unset, and save then omits them.
   */
  protected int fPositionX;
  protected int fPositionY;
 
  /**
   * The defaults are set before init, so they still hold if init's parsing fails partway.
   */
  public SModule(String id, String config){
    super(0, id);
    objects = new Vector();
    configurationFileName = null;
    NBITS = 16;
    fPositionX = -1;
    fPositionY = -1;
    // setPorts runs from inside this constructor, before any subclass field initializers or
    // constructor body have run.
    init(config);
  }

  public SModule(String config){
    this("",config);
  }

  protected void init(String config){
    try {
      this.config = config;
      // The order matters: the word size and delay are parsed before setPorts creates ports that
      // may depend on them.
      parseName(config);
      setPorts();
      lockConfig();
    } catch (SException ex) {
      // Only SException is caught here; it is reported as a debug message and construction still
      // completes.
      fSimulator.dbgMsg(ex.toString());
    }
  }
  
  /**
   * For example, "8@5" gives NBITS 8 and delay 5. "8" has no delay token, and "x@5" fails to parse
   * as a number; both fall back to "16@10". Tokens after the second are ignored.
   */
  protected void parseName(String config){
    if (config == null){
      NBITS = 16;
      delay = 10;
      this.config = NBITS+"@"+delay;
      return;
    }
    StringTokenizer tokens = new StringTokenizer(config,"@");
    try {
      if (!tokens.hasMoreTokens())
        throw new SModuleException("The Module '"+getClass().toString()
                    +"' doesn't have the number of bits defined - using 16 bits with 10 time units of delay.");
      NBITS = Integer.parseInt(tokens.nextToken());
 
      if (!tokens.hasMoreTokens())
        throw new SModuleException("The Module '"+getClass().toString()
                    +"' doesn't have the delay defined - using the default delay (10 time units)");
      delay = Integer.parseInt(tokens.nextToken());    
    } catch (SModuleException e){
      System.err.println(e);
      this.NBITS = 16;
      delay = 10;
      this.config = NBITS+"@"+delay;
    } catch (NumberFormatException e){
      System.err.println("The Module '"+getClass().toString()
                        +"' doesn't have the number of bits defined - using 16 bits with 10 time units of delay.");
      this.NBITS = 16;
      delay = 10;
      this.config = NBITS+"@"+delay;
    }
  }


  public int getWordSize(){
    return NBITS;
  }
 
  /**
   * Values outside 1..MAX_WORD_SIZE are rejected with a message and change nothing. An accepted
   * value rebuilds config with the current delay, so setWordSize(8) with delay 10 gives "8@10".
   */
  public void setWordSize(int wordSize){
    if ((wordSize>0) && (wordSize<=this.MAX_WORD_SIZE)){
      NBITS = wordSize;
      this.config = new String(Integer.toString(NBITS)+"@"+Integer.toString(delay));
    }
    else System.err.println("Error: The Modules can only have up to "+MAX_WORD_SIZE+" bits.");
  }

  abstract public void setPorts() throws SException;

  /**
   * Registers the port, which throws if its id is already registered, and binds it to this module.
   * SInPort instances default to the left side and every other port to the right side.
   */
  protected void addPort(ILink p) throws SDuplicateElementException{
    if (p!=null){
      fRegistry.addElement((SElement)p);
      ((SPort)p).setModule(this);
      if (SInPort.class.isInstance(p)) ((SPort)p).setSide(SPort.Side.LEFT);
      else ((SPort)p).setSide(SPort.Side.RIGHT);
    }
  }

  /**
   * The overloads call addPort first and then override the default side and/or format.
   */
  protected void addPort(ILink p,SPort.Side s) throws SDuplicateElementException{
    addPort(p);
    ((SPort)p).setSide(s);
  }
  protected void addPort(ILink p,SPort.Side s, SPort.Format f) throws SDuplicateElementException{
    addPort(p);
    ((SPort)p).setSide(s);
    ((SPort)p).setFormat(f);
  }
  protected void addPort(ILink p, SPort.Format f) throws SDuplicateElementException{
    addPort(p);
    ((SPort)p).setFormat(f);
  }

  protected void removePort(ILink p) throws SUnknownElementException{
    if (p!=null){
      fRegistry.removeElement(p.getId());
      p.setModule(null);
    }
  }
 
  public int getPortCount(){
    return fRegistry.getElementCount();
  }

  /**
   * Orders ports by name; two objects that are equal compare as 0 without their names being read.
   */
  public class comparePort implements Comparator {

    public int compare(Object o1, Object o2) {
      if (o1.equals(o2)) {
        return 0;
      } else {
        return ((SPort) o1).getName().compareTo(((SPort) o2).getName());
      }
    }
  }

  /**
   * Ports come back sorted by name, so save writes them in name order.
   */
  public Object[] getPorts(){
    Object[] ports = fRegistry.getConfig();
    Arrays.sort(ports, new comparePort());  
    return ports;
  }

  public ILink getPort(String id) throws SUnknownElementException{
    return (ILink)fRegistry.getElement(id);
  }

  public void reset(){
    super.reset();
    objects = new Vector();
  }

  public void setPosition(int X,int Y){
    fPositionX = X;
    fPositionY = Y;
  }
  
  public int getPositionX(){
    return fPositionX;
  }
  public int getPositionY(){
    return fPositionY;
  }
  
  protected int getSignalValueFromPort(String id) 
          throws SUnknownElementException, SSignalConflictException{
    // Lookup is by registry id; an unknown id normally makes getElement throw before the null
    // check is reached.
    SPort p = (SPort)fRegistry.getElement(id);
    if (p != null) return p.getSignalValue();
    else throw new SUnknownElementException();
  }

  protected int getSignalValueFromPort(SPort p) 
          throws SUnknownElementException, SSignalConflictException{
    if (p != null) return p.getSignalValue();
    else throw new SUnknownElementException();
  }

  protected void sendDelayedSignalValueToPort(String id, int signalValue, int delay) 
          throws SUnknownElementException, SSignalConflictException{
    SPort p = (SPort)getPort(id);
    if (p != null) p.setDelayedSignalValue(signalValue,delay);
    else throw new SUnknownElementException();
  }

  protected void sendDelayedSignalValueToPort(SPort p, int signalValue, int delay) 
          throws SUnknownElementException, SSignalConflictException{
    if (p != null) p.setDelayedSignalValue(signalValue,delay);
    else throw new SUnknownElementException();
  }

  /**
   * The event's index in objects is the handle given to the simulator, which passes it back to
   * handleEvent; a free slot is taken again. With no simulator the event is dropped.
   */
  protected void onTime(RunningEvent object, int delay){
    // Events scheduled with no simulator attached are discarded and never executed.
    if (fSimulator == null) return;
    int index;
    synchronized (objects) {
      // The lowest free slot is reused first; for example, with slots [a, null, c] the new event
      // takes index 1.
      index = objects.indexOf(null);
      if (index < 0) {
        index = objects.size();
        objects.add(object);
      }
      else objects.set(index, object);
    }
    // The handle is the slot index, and the simulator hands it back to handleEvent after the
    // delay.
    fSimulator.addEvent(delay,index,this);
  }

  public String toString() {
    return new String("M<" + getName() +", "+ getWordSize() + ">");
  }

  private String escapeString(String str){
    // Change all the \ chars from the urls to /
    return str.replace('\\','/');
  }

  public String getConfigFileName(){
    return configurationFileName;
  }

  public void setConfigFileName(String configFileName){
    this.configurationFileName = configFileName;
  }

 
  /**
   * The header line looks like: id M= "cls" Name= "n" NPorts= 2 Conf= "16@10" X= 4 Y= 7. Then come
   * the subclass's private properties, then one P= line per port in name order.
   */
  protected void save(PrintWriter w,DefaultListModel fConnections,int id,String tab) throws SUnknownElementException{
    int connIndex;
   
    w.print(tab+id);
    w.print(" M= \""+escapeString(this.getClass().getName())+"\""+
            " Name= \""+escapeString(getName())+"\""+
            " NPorts= "+getPortCount());
    if(config != null && config != "") w.print(" Conf= \"" + config + "\"");
    if (getConfigFileName() != null) w.print(" CF= \"" + normalizeFilename(getConfigFileName()) + "\"");
    if(fPositionX != -1) w.print(" X= "+fPositionX);
    if(fPositionY != -1) w.print(" Y= "+fPositionY);
    w.println();
    this.savePrivateProperties(w);
    Object[] ports = getPorts();
    for(int j=0;j<ports.length;j++){
      SConnection conn = ((SPort) ports[j]).getConnection();
      connIndex = -1;
      // CIn holds the connection's position in fConnections, or -1 when the port is unconnected. A
      // connection missing from the list makes getIndexOf throw.
      if (conn != null) connIndex = getIndexOf(conn,fConnections);
     
      w.print(tab+"     P= \""+escapeString(((SPort) ports[j]).getName())+"\" CIn= "+connIndex);
      w.print(" NBit= "+((SPort)ports[j]).getBits()+" StBit= "+((SPort)ports[j]).getStartBit()
              + " StConnBit= " + ((SPort)ports[j]).getStartConnectionBit()
              + " PId= \"" + ((SPort)ports[j]).getStrictId() + "\"" + " Fixed= " + ((SPort)ports[j]).getFixedValue());
      // Repeat is written only when it differs from 1, which is the default load assumes when the
      // field is absent.
      if(((SPort)ports[j]).getRepeat() == 1) w.println("");
      else w.println(" Repeat= " + ((SPort)ports[j]).getRepeat());
    }
  }
 
  /**
   * Reading starts at the Name field and follows save's order. Each optional field is attempted,
   * and a mismatched label fails on its first token, so one pushBack restores that token for the
   * next attempt.
   */
  static protected SModule load(StreamTokenizer in,String classname,SCompoundModule parent) throws Exception{
    SPort port;
    SModule module = null;
    String portname;
    int connIndex;
   
    String id = getName(in,"Name");
    int nports = getValue(in,"NPorts");
    String configFile = null;
    String config = null;
    int nBits = 0, startBit = 0, startConnectionBit = 0, fixedValue=-1, repeatValue=1, posX = -1, posY = -1;

    try {
      config = getName(in,"Conf");
    } catch (SParserException e){
      in.pushBack();
      config = "";
    }
    try {
      configFile = getName(in,"CF");
    } catch (SParserException e){
      in.pushBack();
    }
    try {
      posX = getValue(in,"X");
    } catch (SParserException e){
      in.pushBack();
    }

    try {
      posY = getValue(in,"Y");
    } catch (SParserException e){
      in.pushBack();
    }


    try{
      Class objClass = Class.forName(classname);
      java.lang.reflect.Constructor classConst = objClass.getConstructor(new Class[]{String.class, String.class});
      // If the class or its (String, String) constructor cannot be used, module stays null, but
      // the port lines are still read below so the stream stays aligned for whatever follows.
      module = (SModule) classConst.newInstance(new Object[]{id, config});
    }
    catch (Exception e){
      System.err.println("WARNING: Class not found: " + classname);
      module = null;
    }
   
    Object[] ports;
    if (module != null){
      module.setConfigFileName(configFile);
      module.loadPrivateProperties(in);
      module.setPosition(posX,posY);
      ports = module.getPorts();
    } else ports = null;

    for (int j=0; j < nports; j++){
      // Each port starts from the defaults; the setters below run only for fields that parse.
      nBits = 0; startBit = 0; startConnectionBit = 0; fixedValue=-1; repeatValue=1;
      portname = getName(in,"P");
      connIndex = getValue(in,"CIn");
      port = ports==null ? null : SModule.findPort(ports,portname);
     
      // An unknown port still has its remaining fields read and discarded so the next P= line
      // starts at the right token.
      if (port == null){
        System.err.println("WARNING: Port " + portname + " not found in class " + classname);
        try {
          nBits = getValue(in,"NBit");
        } catch (SParserException e){
          in.pushBack();
        }
        try {
          startBit = getValue(in,"StBit");
        } catch (SParserException e){
          in.pushBack();
        }
        try{
          startConnectionBit = getValue(in,"StConnBit");
        } catch (SParserException e){
          in.pushBack();
        }
        try{
          getName(in,"PId");
        } catch (SParserException e){
          in.pushBack();
        }
        try{
          fixedValue = getValue(in,"Fixed");
        } catch (SParserException e){
          in.pushBack();
        }
        try {
          repeatValue = getValue(in,"Repeat");
        } catch (SParserException e){
          in.pushBack();
        }
        continue;
      }
      try {
        nBits = getValue(in,"NBit");
        port.setBits(nBits);
      } catch (SParserException e){
        in.pushBack();
      }
      try {
        startBit = getValue(in,"StBit");
        port.setStartBit(startBit);
      } catch (SParserException e){
        in.pushBack();
      }
      try{
        startConnectionBit = getValue(in,"StConnBit");
        port.setStartConnectionBit(startConnectionBit);
      } catch (SParserException e){
        in.pushBack();
      }
      try{
        String pId = getName(in,"PId");
        port.setId(pId);
      } catch (SParserException e){
        in.pushBack();
      }
      // connIndex refers to the parent's connection list, which must be in the same order as the
      // fConnections used when saving. The port joins it with its saved PId, so the ports of two
      // modules of one name stay apart.
      if (connIndex >=0 ) parent.getConnectionAt(connIndex).addPort(port);
      try{
        fixedValue = getValue(in,"Fixed");
        port.setFixedValue(fixedValue);
      } catch (SParserException e){
        in.pushBack();
      }
      try{
        repeatValue = getValue(in,"Repeat");
        port.setRepeat(repeatValue);
      } catch (SParserException e){
        in.pushBack();
      }
    }
    return module;
  }
 
  protected void loadPrivateProperties(StreamTokenizer in) throws Exception{}
  protected void savePrivateProperties(PrintWriter w){}

  /**
   * Linear search by exact name; the first match is returned, or null if there is none.
   */
  static protected SPort findPort(Object[] ports,String name) throws Exception{
    for(int i=0;i<ports.length;i++)
      if (((SPort)ports[i]).getName().equals(name)) return (SPort)ports[i];
    return null;
  }
 
  // Doubles every backslash in the path
  protected String normalizeFilename(String s){   
    // StreamTokenizer treats a backslash inside quotes as an escape, so doubling keeps the path
    // intact on reload; a\b is written a\\b.
    int index, fromindex=0;
    String result = "";
   
    // Each pass copies up to and including one backslash, adds a second one, and then continues
    // after it.
    while((index=s.indexOf('\\',fromindex))!=-1){
      result += s.substring(fromindex,index+1) + "\\";
      fromindex = index+1;
    }
    result += s.substring(fromindex);
    return result;
  }
 
  /**
   * Matches by equals and returns the first match; an absent object throws rather than returning
   * -1.
   */
  protected int getIndexOf(Object obj,DefaultListModel lm) throws SUnknownElementException{
    for(int i=0;i<lm.getSize();i++)
      if(lm.elementAt(i).equals(obj)) return i;
    throw new SUnknownElementException();
  }

  /**
   * Expects the label word, then an optional '=', then a quoted string; both Name= "cpu" and Name
   * "cpu" are accepted.
   */
  public static String getName(StreamTokenizer in, String label) throws SParserException, IOException
  {
    if ( (in.nextToken() != StreamTokenizer.TT_WORD)
          || !in.sval.equals(label) ) {
      throw new SParserException(in.toString());
    }
    if (in.nextToken() == '=')
      in.nextToken();
    if (in.ttype != '"') {
      throw new SParserException(in.toString());
    }
    return in.sval;
  }
 
  public static int getValue(StreamTokenizer in, String label) throws SParserException, IOException
  {
    if ( (in.nextToken() != StreamTokenizer.TT_WORD)
          || !in.sval.equals(label) ) {
      throw new SParserException(in.toString());
    }
    if (in.nextToken() == '=')
      in.nextToken();
    // A number is required, and the double nval is truncated to an int.
    if (in.ttype != StreamTokenizer.TT_NUMBER) {
      throw new SParserException(in.toString());
    }
    return (int)in.nval;
  }
 
  /**
   * label is the index of the matched entry in the labels array; only one of nval and sval is
   * filled, depending on the constructor used.
   */
  protected static class Pair {
    public int label;
    public int nval;
    public String sval;
   
    public Pair(int label, int nval) {
      this.label = label;
      this.nval = nval;
    }
    public Pair(int label, String sval) {
      this.label = label;
      this.sval = sval;
    }
  }
 
  /**
   * Accepts any of several labels and reports which one matched; with labels {"X","Y"} and the
   * input Y= 5, the result is Pair(1, 5).
   */
  public static Pair getValue(StreamTokenizer in, String[] labels) throws SParserException, IOException
  {
    int i;
   
    if ( in.nextToken() != StreamTokenizer.TT_WORD) {
      throw new SParserException(in.toString());
    }
    for (i=0; i < labels.length; i++)
      if (in.sval.equals(labels[i]))
        break;
    // The loop stops at the first equal label, so i == labels.length means no label matched.
    if (i == labels.length || !in.sval.equals(labels[i]) )
      throw new SParserException(in.toString());
    if (in.nextToken() == '=')
      in.nextToken();
    if (in.ttype != StreamTokenizer.TT_NUMBER) {
      throw new SParserException(in.toString());
    }
    return new Pair(i, (int)in.nval);
  }

  public static Pair getName(StreamTokenizer in, String[] labels) throws SParserException, IOException
  {
    int i;
    if (in.nextToken() != StreamTokenizer.TT_WORD)
      throw new SParserException(in.toString());
    for (i=0; i < labels.length; i++)
      if (in.sval.equals(labels[i]))
        break;
    if (i == labels.length || !in.sval.equals(labels[i]))
      throw new SParserException(in.toString());
    if (in.nextToken() == '=')
      in.nextToken();
    if (in.ttype != '"')
      throw new SParserException(in.toString());
    return new Pair(i, in.sval);
  }

  /**
   * Each event runs once: its slot in objects is freed before it executes, so the other handles
   * stay valid.
   */
  public void handleEvent(int objIndex) {
    // Vector.set returns the old element, so the event is taken and its slot freed in one call.
    RunningEvent object = (RunningEvent)objects.set(objIndex, null);
    object.execute();
  }
}
