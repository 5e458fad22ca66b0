// Stand-in for the javax.comm API (served by no registry): the exception of that name.
package javax.comm;

public class PortInUseException extends Exception {

    public PortInUseException() {
    }

    public PortInUseException(String msg) {
        super(msg);
    }
}
