// Stand-in for the javax.comm API (served by no registry): a port opened through CommPortIdentifier.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {

    protected String name;

    public String getName() {
        return name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /** After this, a read that waits longer than timeout ms returns -1. */
    public abstract void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException;

    public abstract void close();
}
