/*
 * A FailedLoginException subtype, so handlers catching login failures also catch it.
 */
package velrerix.hotline;

/**
 * Connection handshake exception.
 */
public class AgreementRejectedException extends FailedLoginException {
	
	public AgreementRejectedException(String msg) {
		super(msg);
	}
}
