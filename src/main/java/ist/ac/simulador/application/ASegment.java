/*
 * Holds one drawn segment between two ports of a connection, with its bend points kept as parallel
 * x and y arrays. Segments are saved to and loaded from the textual model format. Loading keeps
 * only the two port ids, and rebuildLinks later resolves them against the sub-elements of the
 * SConnection given through setConnection.
 */
package ist.ac.simulador.application;

import ist.ac.simulador.nucleo.ILink;
import ist.ac.simulador.nucleo.ISerializable;
import ist.ac.simulador.nucleo.SConnection;
import ist.ac.simulador.nucleo.SElement;
import ist.ac.simulador.nucleo.SModule;
import ist.ac.simulador.nucleo.SParserException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public class ASegment implements ISerializable {
  public int []x; // x separation on splitter
  public int []y; // y separation on splitter
  public int npoints=0; // number of split points
  public ILink lOrig;
  public ILink lDest;
  protected String idOrig;
  protected String idDest;
  protected SConnection sconn=null;

  public ASegment() {
    lDest=lOrig=null;
    sconn=null;
  };

  public ASegment(StreamTokenizer in) throws SParserException, IOException {
    lDest=lOrig=null;
    sconn=null;
    load(in);
    }

  /**
   * x and y must have the same length; npoints is taken from x alone.
   */
  public ASegment(ILink o, ILink d,int []x, int []y) {
    lOrig=o;
    lDest=d;
    this.x=x;
    this.y=y;
    npoints=x.length;
  };

  public void setConnection(SConnection c) {
    sconn=c;
  };

  /**
   * Links are resolved first so that the strict ids of the live ports are written. With two points
   * the output is one Po/Pd/Np line followed by two indented X=/Y= lines.
   */
  public void save(PrintWriter w,String tab) {
    if (lOrig==null || lDest==null) rebuildLinks();
    w.println(tab+"Po= \""+lOrig.getStrictId()+"\""+ 
                   " Pd= \""+lDest.getStrictId()+"\""+ 
                   " Np= "+npoints);
    for (int i=0;i<npoints;i++) {
      w.println(tab+"  "
            +"X= "+x[i]
            +" Y= "+y[i]);
    };
  }; //-- save

  /**
   * Fields are read in the same order that save writes them; Np sizes both arrays before the X/Y
   * pairs are read.
   */
  public void load(StreamTokenizer in) throws SParserException, IOException {
         idOrig= SModule.getName(in,"Po");
         idDest= SModule.getName(in,"Pd");
    npoints=SModule.getValue(in,"Np");
    x=new int[npoints];
    y=new int[npoints];
    for (int i=0;i<npoints;i++) {
      x[i]=SModule.getValue(in,"X");
      y[i]=SModule.getValue(in,"Y");
    };
  };


  /**
   * Returns at once when both links are set. Otherwise every sub-element whose strict id matches
   * is assigned, so with duplicate ids the last match wins, and an id with no match leaves that
   * link null.
   */
  public void rebuildLinks() {
    if (lOrig!=null && lDest!=null) return;
    Object [] ports=sconn.getSubElements();
    for (int i=0;i<ports.length;i++) {
      if (((SElement)ports[i]).getStrictId().equals(idOrig)) {
        this.lOrig=(ILink)ports[i];
      };
      if (((SElement)ports[i]).getStrictId().equals(idDest)) {
        this.lDest=(ILink)ports[i];
      };
    };
  };
}
