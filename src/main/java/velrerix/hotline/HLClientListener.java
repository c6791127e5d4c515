/*
 * Declares the callbacks a client fires for server events: chat, messages, news, files, users,
 * private chats, tasks and disconnection. Most take the task, user or chat number they concern;
 * handleAgreement alone returns a value.
 */
package velrerix.hotline;

/**
 * Listener interface for hotline client events.
 */
public interface HLClientListener {
	void handleAccountInfo(int taskNum, HLProtocol.AccountInfo accountInfo);
	void handleAdministratorMessage(String message);
	boolean handleAgreement(String msg);
	void handleChat(String message);
	void handleDisconnect(String reason);
	void handleFileInfo(int taskNum, HLProtocol.FileInfo fileInfo);
	void handleFileList(int taskNum, HLProtocol.FileListComponent[] files);
	void handleMessage(int userNum, String name, String message);
	void handleNews(int taskNum, String news);
	void handleNewsPost(String post);
	void handlePrivateChat(int chatNum, String message);
	/**
	 * Chat, user, name, icon and status arrive in that order; handlePrivateChatUserChange uses the
	 * same layout.
	 */
	void handlePrivateChatCreate(int chatNum, int userNum, String name, int icon, int status);
	void handlePrivateChatInvite(int chatNum, int userNum, String name);
	void handlePrivateChatJoin(int chatNum, HLProtocol.UserListComponent[] users);
	void handlePrivateChatSubject(int chatNum, String message);
	void handlePrivateChatUserChange(int chatNum, int userNum, String name, int icon, int status);
	void handlePrivateChatUserLeave(int chatNum, int userNum);
	void handleServerName(String name);
	void handleTaskComplete(int taskNum);
	void handleTaskError(int taskNum, String message);
	void handleTransferQueuePosition(int taskNum, int position);
	/**
	 * Same fields as the private-chat variant, minus the chat number.
	 */
	void handleUserChange(int userNum, String name, int icon, int status);
	void handleUserInfo(int taskNum, String info);
	void handleUserLeave(int userNum);
	void handleUserList(int taskNum, HLProtocol.UserListComponent[] users);
	/**
	 * The one callback with no arguments.
	 */
	void handleVer();
}
