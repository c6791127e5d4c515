package velrerix.hotline;

/**
 * Task not found exception.
 */
public class HLTaskNotFoundException extends FailedLoginException {
	
	/**
	 * Extends FailedLoginException, so failed-login handlers also catch it.
	 */
	public HLTaskNotFoundException(String msg) {
		super(msg);
	}
}
