/*
 * Callback contract with one method, receiving a message as a plain string.
 */
package velrerix.hotline;

public interface HLClientInterface {
	void receiveMsg(String msg);
}
