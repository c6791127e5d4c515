/*
 * Implements every HLClientListener callback with an empty body, so a subclass overrides only the
 * events it cares about; each returns nothing except handleAgreement.
 */
package velrerix.hotline;

/**
 * Client implementation default ignore.
 */
public class HLClientAdapter implements HLClientListener{
	@Override
	public void handleAccountInfo(int t, HLProtocol.AccountInfo a) {}

	@Override
	public void handleAdministratorMessage(String m) {}

	/**
	 * Always returns true, the one default that is not empty; override it to give a different
	 * answer to the agreement text.
	 */
	@Override
	public boolean handleAgreement(String s) { return true; }

	@Override
	public void handleChat(String s) {}

	@Override
	public void handleDisconnect(String m) {}

	@Override
	public void handleFileInfo(int t, HLProtocol.FileInfo info) {}

	@Override
	public void handleFileList(int t, HLProtocol.FileListComponent[] filelist) {}

	@Override
	public void handleMessage(int u, String n, String m) {}

	@Override
	public void handleNews(int t, String news) {}

	@Override
	public void handleNewsPost(String p) {}

	@Override
	public void handlePrivateChat(int t, String p) {}

	/**
	 * Discards the private-chat creation event; a subclass overriding it receives chat, user,
	 * name, icon and status in that order.
	 */
	@Override
	public void handlePrivateChatCreate(int t, int u, String n, int i, int f) {}

	@Override
	public void handlePrivateChatInvite(int t, int u, String n) {}

	@Override
	public void handlePrivateChatJoin(int t, HLProtocol.UserListComponent[] users) {}

	@Override
	public void handlePrivateChatSubject(int t, String s) {}

	@Override
	public void handlePrivateChatUserChange(int t, int u, String n, int i, int f) {}

	@Override
	public void handlePrivateChatUserLeave(int t, int u) {}

	@Override
	public void handleServerName(String name) {}

	@Override
	public void handleTaskComplete(int t) {}

	/**
	 * Task errors are dropped silently unless a subclass overrides this.
	 */
	@Override
	public void handleTaskError(int t, String m) {}

	@Override
	public void handleTransferQueuePosition(int t, int p) {}

	@Override
	public void handleUserChange(int u, String n, int i, int f) {}

	@Override
	public void handleUserInfo(int t, String i) {}

	@Override
	public void handleUserLeave(int u) {}

	@Override
	public void handleUserList(int t, HLProtocol.UserListComponent[] users) {}

	/**
	 * Ignores the version event, the one callback here with no arguments.
	 */
	@Override
	public void handleVer() {}
}
