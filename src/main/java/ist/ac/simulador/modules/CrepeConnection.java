/*
 * Wraps a javax.comm serial port as a line-oriented text channel plus a raw byte writer.
 * openConnection must succeed before any send or receive, because it creates the streams the other
 * methods use. It opens the named port with 8 data bits, 1 stop bit, no parity and no flow
 * control, and sets a 5 second receive timeout that recvLine uses to detect silence. sendLine
 * appends a newline and logs write errors instead of throwing. sendData writes each word high byte
 * first.
 */
package ist.ac.simulador.modules;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

class CrepeConnection {

    private ArrayList lines;
    private int baudRate;
    private String lineBuffer;
    private String comName;
    private OutputStream outputStream;
    private InputStream inputStream;
    private SerialPort sPort;

    public CrepeConnection(String comName, int baudRate) {

        this.comName = comName;
        this.baudRate = baudRate;
        lines = new ArrayList<String>();
        lineBuffer = new String();
    }

    /**
     * Prints the name of every serial port javax.comm can see.
     */
    void listPortChoices() {
        CommPortIdentifier portId;
        Enumeration en = CommPortIdentifier.getPortIdentifiers();

        while (en.hasMoreElements()) {
            portId = (CommPortIdentifier) en.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                System.out.println(portId.getName());
            }
        }
    }

    public void openConnection() throws CrepeConnectionException {

        CommPortIdentifier portId;

        // See if port is valid
        try {
            portId = CommPortIdentifier.getPortIdentifier(comName);
            // Opens the port under an owner name, waiting up to 1000 ms if another application
            // holds it.
            sPort = (SerialPort) portId.open("ist.ac.simulador.modules.Crepe", 1000);
        } catch (NoSuchPortException e) {
            throw new CrepeConnectionException(e.getMessage());
        } catch (PortInUseException e) {
            throw new CrepeConnectionException(e.getMessage());
        }

        try {
            sPort.setSerialPortParams(
                    baudRate,
                    8,
                    1,
                    SerialPort.PARITY_NONE);
            sPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            outputStream = sPort.getOutputStream();
            inputStream = sPort.getInputStream();
            sPort.enableReceiveTimeout(5000);
        } catch (IOException e) {
            // The port is closed before failing so that it is not left held.
            sPort.close();
            throw new CrepeConnectionException("Error opening I/O streams");
        } catch (UnsupportedCommOperationException e) {
            sPort.close();
            System.out.println("Error" + e.getMessage());
            throw new CrepeConnectionException("Error setting port parameters");
        }

    }

    /**
     * Reads byte by byte until a newline, or until read returns -1, which the code treats as the
     * receive timeout expiring and turns into CrepeConnectionTimeout. An IOException stops reading
     * and returns whatever was collected. Trimming removes the line ending, so the bytes
     * h,e,l,l,o,CR,LF return hello.
     */
    public String recvLine() throws CrepeConnectionTimeout {

        int newData = 0;
        StringBuffer linebuffer = new StringBuffer();

        try {
            // read until end of line or timeout; NUL bytes are skipped
            while ((char) newData != '\n' && newData != -1) {

                newData = inputStream.read();
                if(newData != -1 && newData != 0)
                    linebuffer.append((char) newData);
            }
        } catch (IOException ex) {
            System.err.println(ex);
            
        }
        if (newData == -1)
            throw new CrepeConnectionTimeout();
        System.out.println(linebuffer.toString().trim());
        return linebuffer.toString().trim();
    }

    public void sendLine(String line) {
        System.out.println("Sending "+line);
        // Turn newLine into a byte array
        byte[] buff = (line + '\n').getBytes();

        // Send data to serial port
        try {
            outputStream.write(buff);
        } catch (IOException ex) {
            System.err.println(ex);
        }

    }

    public void close(){
        sPort.close();
    }

    /**
     * Writes each int as two bytes, high byte first, keeping only its low 16 bits. For example,
     * 0x1234 is sent as 0x12 then 0x34.
     */
    public void sendData(int[] mem) throws IOException{
        for (int i = 0; i < mem.length; i++) {
            
            char c=(char) ((mem[i] & 0xFF00) >> 8);
            outputStream.write(c);
            c=(char) (mem[i] & 0x00FF);
            outputStream.write(c);

        }
    }
}
