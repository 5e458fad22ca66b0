package ist.ac.simulador.modules.train;

/**
 * The mock-up can't be reached. Its text reads "Mock-up: message", which the properties dialog
 * splits into a title and a message, so a message holds no colon.
 */
@SuppressWarnings("serial")
public class MockupIOException extends Exception {

	public MockupIOException(String msg) {
		super(msg);
	}

	/**
	 * Messages hold no colon, because the dialog splits the text at the colon after "Mock-up".
	 */
	public String toString() {
		return "Mock-up: " + getMessage();
	}
}
