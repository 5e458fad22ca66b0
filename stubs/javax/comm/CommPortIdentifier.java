// Stand-in for the javax.comm API (served by no registry), handing the real serial I/O on to
// jSerialComm. A port name is a device of the machine (ttyS0, /dev/ttyUSB0, ...); the system
// property javax.comm.port.NAME points the name NAME at a device path, e.g. COM1 at a pseudo-terminal.
package javax.comm;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;
    public static final int PORT_PARALLEL = 2;
    static final String PROPERTY = "javax.comm.port.";

    private final String name;
    private final String path;

    private CommPortIdentifier(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public static Enumeration getPortIdentifiers() {
        Map<String, CommPortIdentifier> ids = new LinkedHashMap<String, CommPortIdentifier>();
        for (String p : System.getProperties().stringPropertyNames()) {
            if (p.startsWith(PROPERTY)) {
                String n = p.substring(PROPERTY.length());
                ids.put(n, new CommPortIdentifier(n, System.getProperty(p)));
            }
        }
        for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            ids.putIfAbsent(p.getSystemPortName(), new CommPortIdentifier(p.getSystemPortName(), p.getSystemPortPath()));
        }
        return java.util.Collections.enumeration(ids.values());
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        String path = System.getProperty(PROPERTY + name, name);
        if (!path.startsWith("/")) {
            path = "/dev/" + path;
        }
        if (!new java.io.File(path).exists()) {
            throw new NoSuchPortException("No such port: " + name);
        }
        return new CommPortIdentifier(name, path);
    }

    /**
     * Always serial here, whereas javax.comm gives each port its own type.
     */
    public int getPortType() {
        return PORT_SERIAL;
    }

    public String getName() {
        return name;
    }

    /** A port in use fails at once: the wait for its owner is not kept. */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        // appName is dropped here, whereas javax.comm keeps it as the port's owner name.
        com.fazecast.jSerialComm.SerialPort p = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
        if (!p.openPort(0)) {
            throw new PortInUseException("Port " + name + " can't be opened");
        }
        return new SerialPort(name, p);
    }
}
