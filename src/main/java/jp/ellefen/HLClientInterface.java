/*
 * Receives chat lines, user changes and user lists from the facade.
 */
package jp.ellefen;

import velrerix.hotline.HLProtocol;

public interface HLClientInterface {
	void receiveMsg(String msg);
	void manageUser(int sock,String nick);
	void receiveUserList(HLProtocol.UserListComponent[] users);
}
