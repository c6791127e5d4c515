package velrerix.hotline;

/**
 * Base exception class of protocol exceptions.
 */
public class HLException extends Exception {
	public HLException(String message) {
		super(message);
	}
	
	/**
	 * Override to provide more details.
	 */
	public String toString() {
		// Every subclass inherits this format; message "bad" gives HLException[bad].
		return "HLException[" + getMessage() + "]";
	}
}
