// Stand-in for the javax.comm API (served by no registry): a serial port, backed by jSerialComm.
package javax.comm;

import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort extends CommPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;
    public static final int FLOWCONTROL_NONE = 0;

    private final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
        this.name = name;
        this.port = port;
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baud, dataBits, stopBits, parity)) {
            throw new UnsupportedCommOperationException("Can't set the parameters of " + name);
        }
    }

    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
        if (!port.setFlowControl(mode)) {
            throw new UnsupportedCommOperationException("Can't set the flow control of " + name);
        }
    }

    public void enableReceiveTimeout(int timeout) {
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
    }

    public InputStream getInputStream() throws IOException {
        final InputStream in = port.getInputStream();
        if (in == null) {
            throw new IOException("Port " + name + " is closed");
        }
        return new InputStream() {
            public int read() throws IOException {
                try {
                    return in.read();
                } catch (SerialPortTimeoutException e) {
                    return -1;
                }
            }
        };
    }

    public OutputStream getOutputStream() throws IOException {
        OutputStream out = port.getOutputStream();
        if (out == null) {
            throw new IOException("Port " + name + " is closed");
        }
        return out;
    }

    public void close() {
        port.closePort();
    }
}
