/*
 * Checked HLException subtype carrying only a message, with no extra fields.
 */
package velrerix.hotline;

/**
 * Error exception.
 */
public class HLTaskErrorException extends HLException {
	public HLTaskErrorException(String message) {
		super(message);
	}
}
