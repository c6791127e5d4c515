/*
 * Wraps one Hotline client connection for the chat screen: login replaces any open client, and the
 * client's events are passed on to a single HLClientInterface listener. Chat text has carriage
 * returns turned into newlines. A leaving user arrives as manageUser with a null nick, and any
 * other user change arrives as manageUser with the nick. isConnected only tells whether a client
 * object is held, which login sets and close clears.
 */
package jp.ellefen;

import java.io.IOException;
import java.net.UnknownHostException;

import velrerix.hotline.BadMagicException;
import velrerix.hotline.HLClient;
import velrerix.hotline.HLClientAdapter;
import velrerix.hotline.HLException;
import velrerix.hotline.HLProtocol;

public class HLFacade extends HLClientAdapter{
	HLClient hlClient;
	HLClientInterface hlcInterface;
	
	public void setHlcInterface(HLClientInterface hlcInterface) {
		this.hlcInterface = hlcInterface;
	}

	public void login(String host,int port,String login,String passwd,String nick,HLClientInterface hlClientInterface) throws UnknownHostException, IOException, BadMagicException, HLException, InterruptedException{
		if(hlClient!=null){
			hlClient.close();
			hlClient=null;
		}
		hlClient = new HLClient(host, port, login, passwd, nick, (short) 0);
		hlClient.setEncoding("Shift_JIS");
		// The listener is set before this facade registers with the client and connects, so events
		// raised during connect or login already have somewhere to go.
		setHlcInterface(hlClientInterface);
		hlClient.addHLClientListener(this);
		hlClient.connect();
		hlClient.login();
	}
	
	public void requestUserList() throws IOException{
		hlClient.requestUserList();
	}
	
	/**
	 * ユーザ発言を送るメッソド
	 * @param message
	 * @throws IOException 
	 */
	public void sendChat(String message) throws IOException{
		if(hlClient!=null){
			hlClient.sendChat(message);
		}	
	}
	
	/**
	 * for public chat
	 */
	@Override
	public void handleChat(String msg){
		handleChat("Public",msg);		
	}
	
	private void handleChat(Object domain, String msg) {
		// Example: a line ending in CR reaches the listener ending in LF.
		delegateChat(domain, msg.replace('\r', '\n'));
	}
	
	private void delegateChat(Object domain, String msg) {
		hlcInterface.receiveMsg(msg);
	}
	
	public void close() throws IOException{
		if(hlClient!=null){
			hlClient.close();
			hlClient=null;
		}
	}
	
	@Override
	public void handleUserList(int id, HLProtocol.UserListComponent[] uh){
		hlcInterface.receiveUserList(uh);
	}

	/**
	 * サーバに接続しているかを調べる
	 * @return server connect:true disconnect(unconnect):false
	 */
	public boolean isConnected() {
		return hlClient!=null;
	}

	/**
	 * behevior accordingly to any user logout
	 */
	@Override
	public void handleUserLeave(int sock){
		hlcInterface.manageUser(sock, null);
	}
	
	/**
	 * behevior accordingly to any user login
	 */
	@Override
	public void handleUserChange(int sock, String nick, int icon, int color){
		// Any user change arrives here; manageUser adds socks it does not know and renames the others.
		hlcInterface.manageUser(sock, nick);
	}
	
}
