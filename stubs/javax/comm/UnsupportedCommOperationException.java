// Stand-in for the javax.comm API (served by no registry): the exception of that name.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

    public UnsupportedCommOperationException() {
    }

    public UnsupportedCommOperationException(String msg) {
        super(msg);
    }
}
