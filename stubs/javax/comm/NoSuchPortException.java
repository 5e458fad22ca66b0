// Stand-in for the javax.comm API (served by no registry): the exception of that name.
package javax.comm;

public class NoSuchPortException extends Exception {

    public NoSuchPortException() {
    }

    public NoSuchPortException(String msg) {
        super(msg);
    }
}
