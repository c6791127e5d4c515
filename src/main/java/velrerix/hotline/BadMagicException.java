package velrerix.hotline;

/**
 * Bad magic response from server.
 */
public class BadMagicException extends HLException {
	/**
	 * The message shows through HLException.toString, e.g. HLException[message].
	 */
	public BadMagicException(String message) {
		super(message);
	}
}
