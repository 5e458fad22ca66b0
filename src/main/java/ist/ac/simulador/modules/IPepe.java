/*
 * Lists what a processor window asks of a processor module: the clock, the assembler's parser,
 * sizes in bits, the flags and registers including the stack pointers and auxiliary registers,
 * writing code into memory and whether that is still in progress, and queries used while
 * debugging. Each processor module supplies its own implementation.
 */
package ist.ac.simulador.modules;

import ist.ac.simulador.assembler.IParser;
import ist.ac.simulador.nucleo.SInPort;

/**
 * A processor as its window sees it: registers, flags, code loading and debugging.
 */
public interface IPepe {

  public void setClockState(boolean on);

  public void setStartClock();

  public IParser getParser();

  public int getAddressBits();

  public int getDataBits();

  public int getFlags();

  public void setFlags(int flags);

  public void setFlag(int flag);

  public void resetFlag(int flag);

  public int getIP();

  public void setIP(int ip);

  public int getEIS();

  public int getPointer();

  public int getREG(int i);

  public void setREG(int i, int value);

  public int getSP();

  public int getSSP();

  public int getUSP();

  public void setSP(int sp);

  public void setSSP(int ssp);

  public void setUSP(int usp);

  public int getAuxReg(int i);

  public void setAuxReg(int i, int value);

  public int getIntBase();

  public int getStartAddress();

  public void writeThisCode(int[] mem, int address);

  public boolean isWritingCode();

  public SInPort getClock();

  public boolean isOn(int address);

  public boolean isFetching();

  public boolean hasDebgInterface();
}
