package velrerix.hotline;

/**
 * Login failed on server.
 */
public class FailedLoginException extends HLException {
	/**
	 * Parent of AgreementRejectedException and HLTaskNotFoundException, which callers catch here
	 * too.
	 */
	public FailedLoginException(String msg) {
		super(msg);
	}
}
