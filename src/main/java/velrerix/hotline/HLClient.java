package velrerix.hotline;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.ToArrayConverters;

/**
 * The primary class on which clients of this library should work.
 * This class presents an almost complete access to the functionality of a Hotline client.
 * However, if you need even more versatility, you could have a look at the related HLProtocol
 * class.
 * A several degree of asynchronous functionality is implemented: some methods has counter-part
 * that return an Object. That Object contains the informations asked for.
 * <br>\n
 * When using the HLClient class, it's of best practices to specify an encoding. While this is
 * optionnal, the Hotline protocol allows users to speak in various languages, and most of 
 * the problems deals with charsets and encoding. By default, this class will use ISO-8859-1
 * which is most 8-bit alphabet. Unless somehow specified, no UTF-8/16/32 encoded characters will
 * be shown correctly. Using the setEncoding() method will do the job.
 */
public class HLClient 
{
	private static String default_nick = "VelreRix library";
	private static String default_login = "";
	private static String default_password = "";
	private static short default_icon = 2015;
	
	InetAddress host;
	int port;
	String login;
	String password;
	DataInputStream input;
	DataOutputStream output;
	String serverName;
	String nick;
	short icon;
	Socket socket;
	/**
	 * Set by connect() before the socket is opened, and cleared only by internalDisconnect().
	 */
	boolean connected;
	boolean blocked;
	/**
	 * The next transaction number to hand out. It starts at 1 and goes back to 1 on disconnect.
	 */
	int transaction;
	/**
	 * Pending requests: Integer transaction number to HLTask.
	 */
	Map tasks;
	/**
	 * Transfers, keyed by the same transaction numbers as tasks. Disposing a task also drops its
	 * transfer.
	 */
	Map transfers;
	/**
	 * HLClientListener objects, called in the order they were added.
	 */
	Vector hle;
	ReaderThread reader;
	HLProtocol hlp;
	HLClientDispatcher hlr;
	int serverVersion;
	Integer closeLock;
	private boolean loginSucceeded;
	String encoding;
	
	/**
	 * Creates a client for the host at port 5500.
	 * @param host the remote server to connect to.
	 * @throws UnknownHostException when the host is not valid (cannot be resolved).
	 * @throws IOException if an internal error occured.
	 * @see #HLClient(InetAddress, int, String, String, String, short)
	 */
	public HLClient(String host) throws UnknownHostException, IOException
	{
		this(InetAddress.getByName(host), 5500);
	}
	
	/**
	 * Creates a client for the host at port 5500.
	 * @param host the remote server to connect to.
	 * @throws IOException if an internal error occured.
	 * @see #HLClient(InetAddress, int, String, String, String, short)
	 */
	public HLClient(InetAddress host) throws IOException
	{
		this(host, 5500);
	}
	
	/**
	 * Creates a client for the host at the port specified.
	 * @param host the remote server to connect to.
	 * @param port will connect to this port.
	 * @throws UnknownHostException when the host is not valid.
	 * @throws IOException if an internal error occured.
	 */
	public HLClient(String host, int port) throws IOException
	{
		this(InetAddress.getByName(host), port, default_login, default_password, default_nick, default_icon);
	}
	
	/**
	 * Creates a client for the host at the port specified.
	 * @param host the remote server to connect to.
	 * @param port will connect to this port.
	 * @throws IOException if an internal error occured.
	 */
	public HLClient(InetAddress host, int port) throws IOException
	{
		this(host, port, default_login, default_password, default_nick, default_icon);
	}
	
	/**
	 * Creates a client for the host at the port specified and uses specified login, password and nick
	 * when the login() method is called.
	 * @param host the remote server to connect to.
	 * @param port will connect to this port.
	 * @param login
	 * @param password
	 * @param nick
	 * @param icon
	 * @throws UnknownHostException when the host is not valid.
	 * @throws IOException if an internal error occured.
	 */
	public HLClient(String host, int port, String login, String password, String nick,
		short icon) throws UnknownHostException, IOException
	{
		this (InetAddress.getByName(host), port, login, password, nick, icon);
	}
	
	/**
	 * Constructor of the most functional type.
	 * @param host
	 * @param port
	 * @param login
	 * @param password
	 * @param nick
	 * @param icon
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public HLClient(InetAddress host, int port, String login, String password, String nick, short icon) throws UnknownHostException, IOException
	{
		// The defaults written first are overwritten by the parameters just below, so the
		// parameters always win. A null login, password or nick is stored as given and is rejected
		// only when login(...) runs.
		super();
		this.nick = default_nick;
		this.login = default_login;
		this.password = default_password;
		this.icon = default_icon;
		connected = false;
		blocked = false;
		transaction = 1;
		serverVersion = 0;
		closeLock = new Integer(0);
		loginSucceeded = false;
		// This value reaches hlp only through setEncoding(). The constructor does not pass it on.
		encoding = "ISO-8859-1";
		this.host = host;
		this.port = port;
		this.login = login;
		this.password = password;
		this.nick = nick;
		this.icon = icon;
		tasks = new HashMap();
		transfers = new HashMap();
		hle = new Vector();
		hlp = new HLProtocol();
		hlr = new HLClientDispatcher(this);
	}
	
	/**
	 * Connects to the remote host (if not already connected). After connection,
	 * the socket opens up two ways communications stream and sets the reader
	 * to use it. Afterward, both the client and server will send their respective
	 * Hotline MAGIC to each other. Everything is then considered a success and
	 * the method returns. At this point, even if an exception were to be raised,
	 * to end the connection, the close() method must be invoked.
	 * @throws IOException if an internal error occured.
	 * @throws BadMagicException if either one of the magic doesn't seem to be the
	 * right ones, either one of the party is not a Hotline-compatible kind.
	 * @see #close()
	 */
	public void connect() throws IOException, BadMagicException
	{
		// A client already marked connected ignores the call. Only internalDisconnect(), reached
		// through close(), clears the flag again.
		if (!connected)
		{
		connected = true;
		// Each connection gets its own dispatcher, so an agreement aborted by the last close()
		// does not fail the next login.
		hlr = new HLClientDispatcher(this);
		DebuggerOutput.debug("HLClient.connect: opening socket ...");
		socket = new Socket();
		// If the TCP connection is not established within 5000 ms, a SocketTimeoutException is
		// thrown.
		socket.connect(new InetSocketAddress(host, port), 5000);
		DebuggerOutput.debug("HLClient.connect: socket opened");
		// disable Nagle's algorithm
		socket.setTcpNoDelay(true);
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		input = new DataInputStream(socket.getInputStream());
		// The client sends its magic first and only then reads the server's. The flush is needed
		// because output is buffered, and without it the server would never receive the magic.
		// readFully blocks until all 8 bytes arrive and throws EOFException if the stream ends
		// sooner.
		output.write(HLProtocol.HTLC_MAGIC);
		output.flush();
		DebuggerOutput.debug("HLClient.connect: wrote client magic");
		byte[] buf = new byte[8];
		input.readFully(buf, 0, 8);
		DebuggerOutput.debug("HLClient.connect: read server magic");
		// A single byte that differs from HTLS_MAGIC closes the socket and drops both streams
		// before BadMagicException is thrown. connected stays true here, so close() is still
		// needed afterwards, as the method's Javadoc asks.
		for (int m = 0; m < 8; m++)
		{
			if (buf[m] != HLProtocol.HTLS_MAGIC[m])
			{
				socket.close();
				output = null;
				input = null;
				throw new BadMagicException("not a Hotline server: bad magic");
			}
		}
		// The reader starts only after the handshake, so it never sees the magic bytes and its
		// first read is the first packet. It takes over the blocked state from any setBlocked()
		// call made before connecting.
		reader = new ReaderThread(this, input);
		reader.setBlocked(blocked);
		reader.setName("HLClient ReaderThread " + host.toString());
		reader.start();
		DebuggerOutput.debug("HLClient.connect: (" + getHost().toString() + ").");
		}
	}
	
	/**
	 * Attempts to login the server using defaults or constructor specified values.
	 * All those details can be changed upon instanciation of a new HLClient class. Traversing
	 * the login procedure is necessary after disconnects from server since many points needs
	 * updating.
	 * @throws IOException if an internal error occured.
	 * @throws HLException if a server side error occured.
	 * @throws InterruptedException if the reply was not received in time or a transaction aborted.
	 */
	public void login() throws IOException, HLException, InterruptedException
	{
		// Reuses the stored values, which are those from the constructor or from the last
		// login(...) or sendUserChange().
		login(login, password, nick, icon);
	}
	
	/**
	 * Attempts to login the server with the specified login, password, nick and icon
	 * as specified parameters. The default method would invoke this one with the base
	 * client info passed on. In case of a reconnection, it would be wise to traverse this
	 * login procedure to notify the server of every modifications that occured.
	 * @param login
	 * @param password
	 * @param nick
	 * @param icon
	 * @throws IOException if an internal error occured.
	 * @throws HLException if a server side error occured.
	 * @throws InterruptedException if the reply was not received in time or a transaction aborted.
	 * @see #login()
	 */
	public void login(String login, String password, String nick, short icon) throws IOException,
		HLException, InterruptedException
	{
		// login, password and nick must not be null, but login and password may each be empty. An
		// empty one is left out of the packet instead of being sent as a zero-length field.
		if ((login == null) || (password == null) || (nick == null)) 
				throw new IllegalArgumentException("null argument");
		// The values are stored before anything is sent. They stay as the client's login data even
		// if this attempt fails, and login() reuses them.
		this.login = login;
		this.password = password;
		this.nick = nick;
		this.icon = icon;
		byte[] cver = new byte[2];
		cver[1] = (byte)150;
		// dcSize is 3 minus one for each empty field. Login "guest" with password "" gives 2
		// components, 105 then 160; both empty leaves only the 160 component.
		int dcSize = 3;
		int increment = 0;
		boolean loginExists = false;
		boolean passwordExists = false;
		if (login.equals(""))
			dcSize--;
		else
			loginExists = true;
		if (password.equals(""))
			dcSize--;
		else
			passwordExists = true;
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[dcSize];
		// increment tracks the next free slot, so the 160 component always lands last, whichever
		// optional fields are present.
		if (loginExists)
		{
			dataComponents[0] = hlp.new DataComponent((short)105,
				HLProtocol.invert(login.getBytes(encoding)));
			increment++;
		}
		if (passwordExists)
		{
			dataComponents[increment] = hlp.new DataComponent((short)106,
				HLProtocol.invert(password.getBytes(encoding)));
			increment++;
		}
		dataComponents[increment] = hlp.new DataComponent((short)160, cver);
		HLProtocol.Packet packet = hlp.new Packet(107, nextTrans(), dataComponents);
		// The task is kept after the reply (false) so that this method can block on getData()
		// itself, and the finally disposes it even when getData() throws. createTask also throws
		// "not connected" unless connect() has run.
		HLTask task = createTask(packet, false);
		DebuggerOutput.debug("HLClient: writing login informations");
		packet.write(output);
		DebuggerOutput.debug("HLClient: waiting for reply from login header");
		try
		{
			task.getData();
		}
		finally
		{
			disposeTask(packet.header.trans);
		}
		// server agreement wait; notification.
		if (getServerVersion() >= 150)
		{
			try
			{
				hlr.waitForAgreement();
				if (!hlr.agreementAccepted)
					throw new AgreementRejectedException("agreement rejected");
				// loginSucceeded is set only after the agreement was accepted. A rejection throws
				// before this line and leaves it false.
				loginSucceeded = true;
				DebuggerOutput.debug("HLClient.login: sending login user info...");
				sendLoginUserInfo(121);
			}
			catch (InterruptedException e)
			{
				// An interrupted agreement wait is reported as an HLException instead of passing
				// the InterruptedException on.
				throw new HLException("wait for agreement interrupted");
			}
		}
		else
		{
			loginSucceeded = true;
			sendLoginUserInfo(304);
		}
	}
	
	/**
	 * Returns the HLProtocol instance of the associated HLClient. By using the
	 * HLProtocol methods, you can create your personnal Hotline packets.
	 * @return the specified HLProtocol instance.
	 */
	public HLProtocol getHLProtocol()
	{
		return hlp;
	}
	
	/**
	 * Toggles the state of the HLProtocol's pps field.
	 * @param state
	 */
	public void switchPeriodicalPacketSender(boolean state)
	{
		// Idempotent both ways: switching on while a sender exists, or off while none does,
		// changes nothing. At most one sender is kept on hlp at a time.
		if (state)
		{
			if (hlp.pps == null)
			{
				hlp.pps = new PeriodicalPacketSender(this, 300, null, 180000L);
				hlp.pps.start();
				DebuggerOutput.debug("HLClient: The pps was created.");
			}
		}
		else if (hlp.pps != null)
		{
			hlp.pps.destroy();
			hlp.pps = null;
			DebuggerOutput.debug("HLClient: The pps was removed.");
		}
	}
	
	/**
	 * Closes the Hotline client (socket)
	 * @throws IOException if an internal error occured.
	 */
	public void close() throws IOException
	{
		// The reader is unblocked before it is interrupted, so it is no longer held in the blocked
		// state when the socket goes away.
		setBlocked(false);
		if (reader != null)
		{
			reader.interrupt();
		}
		// The periodic sender is stopped before the socket closes, so it does not keep writing to
		// a closed connection.
		switchPeriodicalPacketSender(false);
		// Closing the socket makes any read still pending on the input stream end with an
		// exception.
		socketClose();
		if (reader != null)
		{
			try
			{
				DebuggerOutput.debug("HLClient.close: joining reader");
				// a listener that closes from the reader's own thread cannot wait for it
				if (reader != Thread.currentThread())
					reader.join();
			}
			catch (InterruptedException e)
			{
				// interrupted while joining; carry on closing
			}
			reader = null;
		}
		// If connected is already false, this skips the task cleanup, so a second close() only
		// closes what is still open and logs.
		internalDisconnect();
		DebuggerOutput.debug("HLClient.close: (" + getHost().toString() + ").");
	}
	
	/**
	 * Adds a HLClientListener to be invoked each time a relevant information has been received.
	 * @param listener the HLClientListener to be added.
	 */
	public void addHLClientListener(HLClientListener listener)
	{
		hle.addElement(listener);
	}
	
	/**
	 * Remove the specified HLClientListener from the internal listerner's list.
	 * @param listener the HLClientListener to be removed.
	 */
	public void removeHLClientListener(HLClientListener listener)
	{
		hle.removeElement(listener);
	}
	
	/**
	 * Return the version of the Hotline Server we are connected to. This is impotant information
	 * since some servers might give serious problems or wouldn't allow certain operations available with newer
	 * servers.
	 * @return the serverVersion number (unormalized).
	 */
	public int getServerVersion()
	{
		return serverVersion;
	}
	
	/**
	 * Return the name of the server we are connected to. As not all Hotline servers
	 * (especially old generation ones) implements this kind of name integrity, the method
	 * might return null. If this is the case, the general string "a server" would be returned.
	 * @return the server's name.
	 */
	public String getServerName()
	{
		// A null name falls back to "a server", so callers never receive null.
		return serverName != null ? serverName : "a server";
	}
	
	/**
	 * Sets the server's name to the specified String. If the specified String is null, a copy
	 * of the null pointer would be copied in the server's String pointer. This is of maintenance
	 * purposes only.
	 * @param serverName Actually served as a local cache field for further getServerName() calls.
	 */
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}
	
	/**
	 * Return the actual host that is being served by this particular client instance.
	 * @return the InetAddress of the specified Host (remote host).
	 */
	public InetAddress getHost()
	{
		return host;
	}
	
	/**
	 * Return the remote port the client is binded to.
	 * @return the integer value (2^16) of the remote port.
	 */
	public int getPort()
	{
		return port;
	}
	
	/**
	 * Return the actual login name that is being logged in Hotline server when an
	 * invocation of the login() methods is called.
	 * @return the String representation of the login.
	 */
	public String getLogin()
	{
		return login;
	}
	
	/**
	 * Return the actual password that is being used against login informations for the 
	 * loging procedure. Could be no significant characters in which case it would be returned
	 * an empty string. Careful: no null pointer are allowed by the client's internals.
	 * @return the String representation of the password.
	 */
	public String getPassword()
	{
		return password;
	}
	
	/**
	 * Return the actual nickname specified for this client inside this server. If this String
	 * were to be modified, it would be wise to send an update to the server to notify the server
	 * and by the same fact, some other clients of the new nickname.
	 * @return the String representation of the nickname.
	 */
	public String getNick()
	{
		return nick;
	}
	
	/**
	 * Return the actual icon non-unique ID number. This is more or less a personnal information
	 * of no particular value. Needed by some server implementations.
	 * @return the integer value of the icon ID number. (2^16)
	 */
	public int getIcon()
	{
		// Widened from short, so a negative icon value comes back negative.
		return icon;
	}
	
	/**
	 * Return is the client socket to the server is actually connected. Be aware that a false
	 * value is reserved for means of socket disconnects either by parent call (the user) or a
	 * faulty server fault.
	 * @return the boolean value corresponding to the connected field.
	 */
	public boolean isConnected()
	{
		return connected;
	}
	
	/**
	 * Return is the login procedure is already initiated and completed.
	 * @return the boolean value corresponding to the loginSucceeded field.
	 */
	public boolean isLoginSucceeded()
	{
		return loginSucceeded;
	}
	
	/**
	 * Return if the client's ReadStream is frozen or not (not reading from internal
	 * InputStream). This is different from internal socket block algorithm. Will only return
	 * the polling state.
	 * @return the boolean value corresponding to the blocked field.
	 */
	public boolean isBlocked()
	{
		return blocked;
	}
	
	/**
	 * Sets if the client is blocked (locked in reading of server's responses).
	 * @param b the boolean value to set blocked field to.
	 */
	public void setBlocked(boolean b)
	{
		// The flag is stored even when no reader exists yet, so connect() can apply it to the
		// reader it creates later.
		blocked = b;
		if (reader != null)
			reader.setBlocked(b);
	}
	
	/**
	 * request the remote server to provide informations about a specified file path.
	 * @param path the full path of the specified file with respects to server's specs.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileInfo(String, boolean)
	 * @see #getFileInfo(String)
	 */
	public int requestFileInfo(String path) throws IOException
	{
		return requestFileInfo(path, true);
	}
	
	/**
	 * request the remote server to provide informations about a specified file path.
	 * @param path the full path of the specified file with respects to server's specs.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileInfo(String)
	 * @see #getFileInfo(String)
	 * @throws IllegalArgumentException if path is null.
	 */
	public int requestFileInfo(String path, boolean disposeWhenReplyReceived) throws IOException
	{
		if (path == null)
			throw new IllegalArgumentException("path == null");
		int trans = nextTrans();
		// Here the components go out in the order createPathComponents returns them, unlike the
		// file requests that swap the first two.
		HLProtocol.DataComponent[] dataComponents = hlp.createPathComponents(path, (short)202, true);
		HLProtocol.Packet packet = hlp.new Packet(206, trans, dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * request the remote server to provide informations about a specified user. Account
	 * must exist on server's side, otherwise it would abort with error message telling the
	 * status of the user.
	 * @param login the full login of the specified user.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestAccountInfo(String, boolean)
	 * @see #getAccountInfo(String)
	 */
	public int requestAccountInfo(String login) throws IOException
	{
		return requestAccountInfo(login, true);
	}
	
	/**
	 * request the remote server to provide informations about a specified user. Account
	 * must exist on server's side, otherwise it would abort with error message telling the
	 * status of the user.
	 * @param login the full login of the specified user.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestAccountInfo(String)
	 * @see #getAccountInfo(String)
	 */
	public int requestAccountInfo(String login, boolean disposeWhenReplyReceived) throws IOException
	{
		if (login == null)
			throw new IllegalArgumentException("login == null");
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)105, login.getBytes(encoding));
		HLProtocol.Packet packet = hlp.new Packet(352, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * request the remote server to provide current user list.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestUserList(boolean)
	 * @see #getUserList()
	 */
	public int requestUserList() throws IOException
	{
		return requestUserList(true);
	}
	
	/**
	 * request the remote server to provide current user list.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestUserList()
	 * @see #getUserList()
	 */
	public int requestUserList(boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.Packet packet = hlp.new Packet(300, nextTrans(), null);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * request the remote server to reply with the current post of the general news.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestNews(boolean)
	 * @see #getNews()
	 */
	public int requestNews() throws IOException
	{
		return requestNews(true);
	}

	/**
	 * request the remote server to reply with the current post of the general news.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestNews()
	 * @see #getNews()
	 */
	public int requestNews(boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.Packet packet = hlp.new Packet(101, nextTrans(), null);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * request the remote server to provide informations about the specified user.
	 * @param sock the socket value of the corresponding user.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestUserInfo(int, boolean)
	 * @see #getUserInfo(int)
	 */
	public int requestUserInfo(int sock) throws IOException
	{
		return requestUserInfo(sock, true);
	}
	
	/**
	 * request the remote server to provide informations about the specified user.
	 * @param sock the socket value of the corresponding user.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestUserInfo(int)
	 * @see #getUserInfo(int)
	 */
	public int requestUserInfo(int sock, boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)103,
			ToArrayConverters.intToByteArray(sock));
		HLProtocol.Packet packet = hlp.new Packet(303, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Returns AccountInfo about a specified login. This method is a wrapper around requestAccountInfo()
	 * method. Works like an asynchronous call where the method will return a reply as the result of
	 * a message sent to remote server.
	 * @param login the login of the corresponding account's informations.
	 * @return the AccountInfo object instance corresponding to the remote server's reply.
	 * @throws HLException if a server side error arose.
	 * @throws IOException if an internal error occured.
	 * @throws InterruptedException the transaction was aborted for some reason or reply does not yet exist.
	 * @see #requestAccountInfo(String)
	 * @see #requestAccountInfo(String, boolean)
	 */
	public HLProtocol.AccountInfo getAccountInfo(String login) throws IOException,
		HLException, InterruptedException
	{
		// Passing false keeps the task after the reply, so waitFor can read the data and then
		// dispose it. The other get methods below follow the same pattern and cast the result to
		// the reply's type.
		int trans = requestAccountInfo(login, false);
		return (HLProtocol.AccountInfo)waitFor(trans);
	}
	
	/**
	 * Returns the FileInfo object about a specified full pathname on server. This method is a
	 * wrapper around requestFileInfo() method. Works like an asynchronous call where the method
	 * will return a reply as the result of a message sent to remote server.
	 * @param path the full path to the corresponding file (with respect to server specs).
	 * @return the FileInfo object instace corresponding to the remote server's reply.
	 * @throws HLException if a server side error arose.
	 * @throws IOException if an internal error occured.
	 * @throws InterruptedException the transaction was aborted for some reason or reply does not yet exist.
	 * @see #requestFileInfo(String)
	 * @see #requestFileInfo(String, boolean)
	 */
	public HLProtocol.FileInfo getFileInfo(String path) throws IOException,
		HLException, InterruptedException
	{
		int trans = requestFileInfo(path, false);
		return (HLProtocol.FileInfo)waitFor(trans);
	}

	/**
	 * Returns an array of UserListComponent objects; the current user list. This method is a wrapper
	 * around requestUserList() method. Works like an asynchronous call where the method will
	 * return a reply as the result of a message sent to remote server.
	 * @return the user list in a array that satisfies UserListComponent proprietes.
	 * @throws HLException if a server side error arose.
	 * @throws IOException if an internal error occured.
	 * @throws InterruptedException the transaction was aborted for some reason or reply does not yet exist.
	 * @see #requestUserList()
	 * @see #requestUserList(boolean)
	 */
	public HLProtocol.UserListComponent[] getUserList() throws IOException,
		HLException, InterruptedException
	{
		int trans = requestUserList(false);
		return (HLProtocol.UserListComponent[])waitFor(trans);
	}

	/**
	 * Returns the current news String. This method is a wrapper around requestNews() method.
	 * Works like an asynchronous call where the method will return a reply as the result of
	 * a message sent to remote server.
	 * @return the String representation corresponding to the news as seen by the server.
	 * @throws HLException if a server side error arose.
	 * @throws IOException if an internal error occured.
	 * @throws InterruptedException the transaction was aborted for some reason or reply does not yet exist.
	 * @see #requestNews()
	 * @see #requestNews(boolean)
	 */
	public String getNews() throws IOException,
			HLException, InterruptedException
	{
		int trans = requestNews(false);
		return (String)waitFor(trans);
	}

	/**
	 * Returns the information for a specified user. This method
	 * is a wrapper around requestUserInfo() method. Works like an asynchronous call where the method
	 * will return a reply as the result of a message sent to remote server.
	 * @param sock the socket value of the corresponding user.
	 * @return the String representation corresponding to the user informations.
	 * @throws HLException if a server side error arose.
	 * @throws IOException if an internal error occured.
	 * @throws InterruptedException the transaction was aborted for some reason or reply does not yet exist.
	 * @see #requestUserInfo(int)
	 * @see #requestUserInfo(int, boolean)
	 */
	public String getUserInfo(int sock) throws IOException,
			HLException, InterruptedException
	{
		int trans = requestUserInfo(sock, false);
		return (String)waitFor(trans);
	}

	/**
	 * Request the change of the filename and comment of a specified file.
	 * @param path the absolute path to the file to be changed.
	 * @param newName the new name of the file to be changed.
	 * @param newComment the new comment of the file to be changed.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileInfoChange(String, String, String, boolean)
	 * @throws IllegalArgumentException if path, newName or newComment are null.
	 */
	public int requestFileInfoChange(String path, String newName, String newComment)
		throws IOException
	{
		return requestFileInfoChange(path, newName, newComment, true);
	}
	
	/**
	 * Request the change of the filename and comment of a specified file.
	 * @param path the absolute path to the file to be changed.
	 * @param newName the new name of the file to be changed.
	 * @param newComment the new comment of the file to be changed.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileInfoChange(String, String, String)
	 * @throws IllegalArgumentException if path, newName or newComment are null.
	 */
	public int requestFileInfoChange(String path, String newName, String newComment, boolean disposeWhenReplyReceived)
		throws IOException
	{
		if ((path == null) || (newName == null) || (newComment == null))
			throw new IllegalArgumentException("null argument");
		HLProtocol.DataComponent[] pathComponents = hlp.createPathComponents(path, (short)202, true);
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[4];
		// The two path components go out in reverse of the order createPathComponents returns
		// them, followed by the new name (211) and the new comment (210).
		dataComponents[0] = pathComponents[1];
		dataComponents[1] = pathComponents[0];
		dataComponents[2] = hlp.new DataComponent((short)211, newName.getBytes(encoding));
		dataComponents[3] = hlp.new DataComponent((short)210, newComment.getBytes(encoding));
		HLProtocol.Packet packet = hlp.new Packet(207, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Request the creation of a file alias.
	 * @param source the source of the alias. The original.
	 * @param target the target of the alias. The alias.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileMakeAlias(String, String, boolean)
	 * @throws IllegalArgumentException if source or target are null.
	 */
	public int requestFileMakeAlias(String source, String target) throws IOException
	{
		return requestFileMakeAlias(source, target, true);
	}

	/**
	 * Request the creation of a file alias.
	 * @param source the source of the alias. The original.
	 * @param target the target of the alias. The alias.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @throws IllegalArgumentException if source or target are null.
	 */
	public int requestFileMakeAlias(String source, String target, boolean disposeWhenReplyReceived)
		throws IOException
	{
		return requestFileMoveOrMakeAlias(209, source, target,
			disposeWhenReplyReceived);
	}
	
	/**
	 * Request the move of a file to other place inside server's filesystem. It would be totally
	 * unwise to move a file with no validation.
	 * @param source the old full path with respect of server's specs.
	 * @param target the new full path with respect of server's specs.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileMove(String, String, boolean)
	 * @throws IllegalArgumentException if source or target are null.
	 */
	public int requestFileMove(String source, String target)
		throws IOException
	{
		return requestFileMove(source, target, true);
	}
	
	/**
	 * Request the move of a file to other place inside server's filesystem. It would be totally
	 * unwise to move a file with no validation.
	 * @param source the old full path with respect of server's specs.
	 * @param target the new full path with respect of server's specs.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileMove(String, String)
	 * @throws IllegalArgumentException if source or target are null.
	 */
	public int requestFileMove(String source, String target, boolean disposeWhenReplyReceived)
		throws IOException
	{
		return requestFileMoveOrMakeAlias(208, source, target, disposeWhenReplyReceived);
	}
		
	/**
	 * Request the delete of a specified path with respect of server's specs. Account must exist
	 * and have enough privileges in order to do so.
	 * @param path the specified full path with respect of server's specs.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileDelete(String, boolean)
	 */
	public int requestFileDelete(String path) throws IOException
	{
		return requestFileDelete(path, true);
	}

	/**
	 * Request the delete of a specified path with respect of server's specs. Account must exist
	 * and have enough privileges in order to do so.
	 * @param path the specified full path with respect of server's specs.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestFileDelete(String)
	 */
	public int requestFileDelete(String path, boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
		HLProtocol.DataComponent[] pathComponents = hlp.createPathComponents(path, (short)202, true);
		// As in requestFileInfoChange, the two path components are sent in reverse of the returned
		// order.
		dataComponents[0] = pathComponents[1];
		dataComponents[1] = pathComponents[0];
		HLProtocol.Packet packet = hlp.new Packet(204, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
		
	/**
	 * Request the creation of a new directory inside server's spec. Account must exist
	 * and have enough privileges in order to do so.
	 * @param path the absolute path to the directory to be created.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestDirectoryCreate(String, boolean)
	 */
	public int requestDirectoryCreate(String path) throws IOException
	{
		return requestDirectoryCreate(path, true);
	}
	
	/**
	 * Request the creation of a new directory inside server's spec. Account must exist
	 * and have enough privileges in order to do so.
	 * @param path the absolute path to the directory to be created.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet created, it would also be the transaction number.
	 * @throws IOException if an internal error occured.
	 * @see #requestDirectoryCreate(String)
	 */
	public int requestDirectoryCreate(String path, boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
		HLProtocol.DataComponent[] pathComponents = hlp.createPathComponents(path, (short)202, true);
		// Same component order as requestFileDelete; only the packet type 205 differs.
		dataComponents[0] = pathComponents[1];
		dataComponents[1] = pathComponents[0];
		HLProtocol.Packet packet = hlp.new Packet(205, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Send user informations to the server. This method does not asynchronous functionality.
	 * @param nick the new nickname to send.
	 * @param icon the new icon value number.
	 * @throws IOException if an internal error occured.
	 */
	public void sendUserChange(String nick, short icon) throws IOException
	{
		if (nick == null)
			throw new IllegalArgumentException("nick == null)");
		// The new nick and icon are kept locally before sending, so a later login() reuses them.
		// No task is created, so no reply is waited for.
		this.nick = nick;
		this.icon = icon;
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
		dataComponents[0] = hlp.new DataComponent((short)104,
			ToArrayConverters.shortToByteArray(icon));
		dataComponents[1] = hlp.new DataComponent((short)102, nick.getBytes(encoding));
		HLProtocol.Packet packet = hlp.new Packet(304, nextTrans(), dataComponents);
		packet.write(output);
	}
	
	/**
	 * Request the deletion of an account on the remote server. Account must exist, invoking
	 * user as well as the specified user must have enough privileges to do this action
	 * in order for the operation to be successful. Deletion of the super Admin user would
	 * always fail as well as any deletion not done with enough privileges.
	 * @param login the specified account to delete.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestAccountDelete(String, boolean)
	 * @throws IllegalArgumentException if login is null.
	 */
	public int requestAccountDelete(String login) throws IOException
	{
		return requestAccountDelete(login, true);
	}
	
	/**
	 * Request the deletion of an account on the remote server. Account must exist, invoking
	 * user as well as the specified user must have enough privileges to do this action
	 * in order for the operation to be successful. Deletion of the super Admin user would
	 * always fail as well as any deletion not done with enough privileges.
	 * @param login the specified account to delete.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestAccountDelete(String)
	 * @throws IllegalArgumentException if login is null.
	 */
	public int requestAccountDelete(String login, boolean disposeWhenReplyReceived) throws IOException
	{
		if (login == null)
			throw new IllegalArgumentException("login == null)");
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		// The login bytes go through HLProtocol.invert here, as they do in login().
		dataComponents[0] = hlp.new DataComponent((short)105,
			HLProtocol.invert(login.getBytes(encoding)));
		HLProtocol.Packet packet = hlp.new Packet(351, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Request the modifications of an account on the remote server. Account must exist, invoking
	 * user as well as the specified user must have enough privileges to do this action
	 * in order for the operation to be successful. Modifications of the super Admin user would
	 * always fail as well as any modifications not done with enough privileges.
	 * @param login the account to modify. (Needed).
	 * @param password the new password of this account. Could be null, which would not change
	 * this field.
	 * @param nick the new nickname of this account. (Needed).
	 * @param privileges the new privileges field of this account. The long modification will be
	 * taken into account and changes applied. However, modification not done correctly could render
	 * Hotline client unusable.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestAccountModify(String, String, String, long, boolean)
	 * @throws IllegalArgumentException if login, nick are null. Password can be null to indicates that
	 * no modifications to it has to be made
	 */
	public int requestAccountModify(String login, String password, String nick,
		long privileges) throws IOException
	{
		return requestAccountModify(login, password, nick, privileges, true);
	}
	
	/**
	 * Request the modifications of an account on the remote server. Account must exist, invoking
	 * user as well as the specified user must have enough privileges to do this action
	 * in order for the operation to be successful. Modifications of the super Admin user would
	 * always fail as well as any modifications not done with enough privileges.
	 * @param login the account to modify. (Needed).
	 * @param password the new password of this account. Could be null, which would not change
	 * this field.
	 * @param nick the new nickname of this account. (Needed).
	 * @param privileges the new privileges field of this account. The long modification will be
	 * taken into account and changes applied. However, modification not done correctly could render
	 * Hotline client unusable.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestAccountModify(String, String, String, long)
	 * @throws IllegalArgumentException if login, nick are null. Password can be null to indicates that
	 * no modifications to it has to be made.
	 */
	public int requestAccountModify(String login, String password, String nick,
		long privileges, boolean disposeWhenReplyReceived) throws IOException
	{
		return requestAccountCreateOrModify(login, password, nick, privileges,
			353, disposeWhenReplyReceived);
	}
	
	/**
	 * Request the creation of an account on the remote server. Invoking
	 * user as well as the specified user must have enough privileges to do this action
	 * in order for the operation to be successful. Creation of the super Admin user would
	 * always fail as well as any creation not done with enough privileges.
	 * @param login the account to create. (Needed).
	 * @param password the password of this new account. Could be empty or null, which would
	 * leave no password.
	 * @param nick the nickname of this new account. Could be null, which would throw an
	 * IllegalArgumentException.
	 * @param privileges the privileges field of this new account. The long modification will be
	 * taken into account and changes applied. However, modification not done correctly could render
	 * Hotline client unusable.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestAccountCreate(String, String, String, long, boolean)
	 * @throws IllegalArgumentException if login, nick are null.
	 */
	public int requestAccountCreate(String login, String password, String nick,
		long privileges) throws IOException
	{
		return requestAccountCreate(login, password, nick, privileges, true);
	}
	
	/**
	 * Request the creation of an account on the remote server. Invoking
	 * user as well as the specified user must have enough privileges to do this action
	 * in order for the operation to be successful. Creation of the super Admin user would
	 * always fail as well as any creation not done with enough privileges.
	 * @param login the account to create. (Needed).
	 * @param password the password of this new account. Could be empty or null, which would
	 * leave no password.
	 * @param nick the nickname of this new account. Could be null, which would throw an
	 * IllegalArgumentException.
	 * @param privileges the privileges field of this new account. The long modification will be
	 * taken into account and changes applied. However, modification not done correctly could render
	 * Hotline client unusable.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestAccountCreate(String, String, String, long)
	 * @throws IllegalArgumentException if login, nick are null.
	 */
	public int requestAccountCreate(String login, String password, String nick,
		long privileges, boolean disposeWhenReplyReceived) throws IOException
	{
		return requestAccountCreateOrModify(login, password, nick, privileges,
			350, disposeWhenReplyReceived);
	}
	
	/**
	 * Sets the charset used for every string this client and hlp encode. A null is refused and
	 * returns false, and the previous encoding is kept. The name itself is not checked here; an
	 * unknown one shows up later as UnsupportedEncodingException from String.getBytes in the send
	 * methods.
	 */
	public boolean setEncoding(String newEncoding)
	{
		boolean accepted;
		if (newEncoding != null)
		{
			this.encoding = newEncoding;
			hlp.setEncoding(this.encoding);
			accepted = true;
		}
		else
		{
			accepted = false;
		}
		return accepted;
	}
	
	/**
	 * ISO-8859-1 until setEncoding() changes it.
	 */
	public String getEncoding()
	{
		return encoding;
	}
	
	/**
	 * Sends the specifed chat String to the server in the public chat.
	 * @param chat the chat string to be sent on the public chat, must not be null.
	 * @throws IOException
	 */
	public void sendChat(String chat) throws IOException
	{
		if (chat == null)
			throw new IllegalArgumentException("s == null");
		// No task is registered for chat, so nothing waits for a reply and the transaction number
		// is simply used up.
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)101, chat.getBytes(encoding));
		HLProtocol.Packet packet = hlp.new Packet(105, nextTrans(), dataComponents);
		packet.write(output);
	}
	
	/**
	 * Sends the specifed chat action String to the server in the public chat.
	 * @param chat the chat action string to be sent on the public chat, must not be null.
	 * @throws IOException
	 */
	public void sendChatAction(String chat) throws IOException
	{
		if (chat == null)
			throw new IllegalArgumentException("s == null");
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
		dataComponents[0] = hlp.new DataComponent((short)101,
			chat.getBytes(encoding));
		// Component 109 set to 1 is what turns the text into an action. Otherwise the packet is
		// the same as the one sendChat sends.
		dataComponents[1] = hlp.new DataComponent((short)109,
			ToArrayConverters.shortToByteArray(1));
		HLProtocol.Packet packet = hlp.new Packet(105, nextTrans(), dataComponents);
		packet.write(output);
	}
	
	/**
	 * Request a private chat to the specified socket user. Users must be both online at the time
	 * of the request.
	 * @param sock user to make the request to.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestPrivateChatCreate(int, boolean)
	 */
	public int requestPrivateChatCreate(int sock) throws IOException
	{
		return requestPrivateChatCreate(sock, true);
	}

	/**
	 * Request a private chat to the specified socket user. Users must be both online at the time
	 * of the request.
	 * @param sock user to make the request to.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestPrivateChatCreate(int)
	 */
	public int requestPrivateChatCreate(int sock, boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)103,
			ToArrayConverters.intToByteArray(sock));
		HLProtocol.Packet packet = hlp.new Packet(112,
			nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Request to invite to a private chat the specified user. PrivateChat room as well as
	 * the user must exist in order for the request to succeed.
	 * @param pcref the private chat room reference number to send to.
	 * @param sock the user to send the invite to.
	 * @throws IOException if an internal error occured.
	 * @see #requestPrivateChatInvite(int, int, boolean)
	 */
	public int requestPrivateChatInvite(int pcref, int sock) throws IOException
	{
		return requestPrivateChatInvite(pcref, sock, true);
	}
	
	/**
	 * Request to invite to a private chat the specified user. PrivateChat room as well as
	 * the user must exist in order for the request to succeed.
	 * @param pcref the private chat room reference number to send to.
	 * @param sock the user to send the invite to.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestPrivateChatInvite(int, int)
	 */
	public int requestPrivateChatInvite(int pcref, int sock, boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
		// The user goes first and the room reference second.
		dataComponents[0] = hlp.new DataComponent((short)103,
			ToArrayConverters.intToByteArray(sock));
		dataComponents[1] = hlp.new DataComponent((short)114,
			ToArrayConverters.intToByteArray(pcref));
		HLProtocol.Packet packet = hlp.new Packet(113,
			nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Request to join a private chat room. The user must have been successfully invited
	 * in the private chat room in order for this request to succeed.
	 * @param pcref the private chat room reference number to send to.
	 * @return the ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestPrivateChatJoin(int, boolean)
	 */
	public int requestPrivateChatJoin(int pcref) throws IOException
	{
		return requestPrivateChatJoin(pcref, true);
	}
	
	/**
	 * Request to join a private chat room. The user must have been successfully invited
	 * in the private chat room in order for this request to succeed.
	 * @param pcref the private chat room reference number to send to.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return the ID number of the packet sent, which is the transaction number also.
	 * @throws IOException if an internal error occured.
	 * @see #requestPrivateChatJoin(int)
	 */
	public int requestPrivateChatJoin(int pcref, boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)114,
			ToArrayConverters.intToByteArray(pcref));
		HLProtocol.Packet packet = hlp.new Packet(115,
			nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Sends a refuse to the private chat room to the host originating the request.
	 * PrivateChat room must exist in order for the request to succeed.
	 * @param pcref the private chat room reference number to send to.
	 * @throws IOException if an internal error occured.
	 */
	public void sendPrivateChatDecline(int pcref) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)114,
			ToArrayConverters.intToByteArray(pcref));
		HLProtocol.Packet packet = hlp.new Packet(114,
			nextTrans(), dataComponents);
		packet.write(output);
	}
	
	/**
	 * Sends a leave of the private chat room to the host originating the request.
	 * PrivateChat room must exist in order for the request to succeed.
	 * @param pcref the private chat room reference number to send to.
	 * @throws IOException if an internal error occured.
	 */
	public void sendPrivateChatLeave(int pcref) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)114,
			ToArrayConverters.intToByteArray(pcref));
		HLProtocol.Packet packet = hlp.new Packet(116,
			nextTrans(), dataComponents);
		packet.write(output);
	}
	
	/**
	 * Sends the specifed chat String to the server in a private chat.
	 * Private chat room and the user must be both a chat member and both exist on the
	 * server in order for the request to succeed.
	 * @param pcref the private chat room reference number to send chat to.
	 * @param chat the chat string to be sent on the private chat, must not be null.
	 * @throws IOException
	 */
	public void sendPrivateChat(int pcref, String chat) throws IOException
	{
		if (chat == null)
			throw new IllegalArgumentException("s == null");
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
		dataComponents[0] = hlp.new DataComponent((short)101,
			chat.getBytes(encoding));
		// The room reference (114) ties the text to a private chat. sendChat sends the same packet
		// without it for public chat.
		dataComponents[1] = hlp.new DataComponent((short)114,
			ToArrayConverters.intToByteArray(pcref));
		HLProtocol.Packet packet = hlp.new Packet(105, nextTrans(), dataComponents);
		packet.write(output);
	}
	
	/**
	 * Sends the specifed chat action String to the server in a private chat.
	 * Private chat room and the user must be both a chat member and both exist on the
	 * server in order for the request to succeed.
	 * @param pcref the private chat room reference number to send the chat action to.
	 * @param chat the chat action string to be sent on the private chat, must not be null.
	 * @throws IOException
	 */
	public void sendPrivateChatAction(int pcref, String chat) throws IOException
	{
		if (chat == null)
			throw new IllegalArgumentException("s == null");
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[3];
		// Same as sendPrivateChat plus component 109 set to 1, here placed first.
		dataComponents[0] = hlp.new DataComponent((short)109,
			ToArrayConverters.shortToByteArray(1));
		dataComponents[1] = hlp.new DataComponent((short)101,
			chat.getBytes(encoding));
		dataComponents[2] = hlp.new DataComponent((short)114,
			ToArrayConverters.intToByteArray(pcref));
		HLProtocol.Packet packet = hlp.new Packet(105, nextTrans(), dataComponents);
		packet.write(output);
	}
	
	/**
	 * Sends the specifed news add String to the server to be announced as public news.
	 * User must have enough privileges in order to be able to successfully add news.
	 * @param news the news string to be sent to the public news.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException
	 * @see #requestNewsPost(String, boolean)
	 */
	public int requestNewsPost(String news) throws IOException
	{
		return requestNewsPost(news, true);
	}
	
	/**
	 * Sends the specifed news add String to the server to be announced as public news.
	 * User must have enough privileges in order to be able to successfully add news.
	 * @param news the news string to be sent to the public news.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException
	 * @see #requestNewsPost(String)
	 */
	public int requestNewsPost(String news, boolean disposeWhenReplyReceived) throws IOException
	{
		if (news == null)
			throw new IllegalArgumentException("s == null");
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)101,
			news.getBytes(encoding));
		HLProtocol.Packet packet = hlp.new Packet(103, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Sends an instant message to the specified user. The user must exist on the server
	 * in order for the request to succeed.
	 * @param uid user to send the message to.
	 * @param msg message to be sent.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException
	 * @see #requestMessageSend(int, String, boolean)
	 */
	public int requestMessageSend(int uid, String msg) throws IOException
	{
		return requestMessageSend(uid, msg, true);
	}

	/**
	 * Sends an instant message to the specified user. The user must exist on the server
	 * in order for the request to succeed.
	 * @param uid user to send the message to.
	 * @param msg message to be sent.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException
	 * @see #requestMessageSend(int, String)
	 */
	public int requestMessageSend(int uid, String msg, boolean disposeWhenReplyReceived) throws IOException
	{
		if (msg == null)
			throw new IllegalArgumentException("s == null");
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
		dataComponents[0] = hlp.new DataComponent((short)103,
			ToArrayConverters.intToByteArray(uid));
		dataComponents[1] = hlp.new DataComponent((short)101,
			msg.getBytes(encoding));
		HLProtocol.Packet packet = hlp.new Packet(108, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Sends a kick user request to the server. User and account must exist.
	 * User must have enough privileges in order to have the request to succeed.
	 * @param sock id of the user to be kicked.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException
	 * @see #requestUserKick(int, boolean)
	 */
	public int requestUserKick(int sock) throws IOException
	{
		return requestUserKick(sock, true);
	}

	/**
	 * Sends a kick user request to the server. User and account must exist.
	 * User must have enough privileges in order to have the request to succeed.
	 * @param sock id of the user to be kicked.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException
	 * @see #requestUserKick(int)
	 */
	public int requestUserKick(int sock, boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
		dataComponents[0] = hlp.new DataComponent((short)103,
			ToArrayConverters.intToByteArray(sock));
		HLProtocol.Packet packet = hlp.new Packet(110, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Sends a kick and ban user request to the server. User and account must exist.
	 * User must have enough privileges in order to have the request to succeed.
	 * @param sock id of the user to be kicked.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException
	 * @see #requestUserKickBan(int, boolean)
	 */
	public int requestUserKickBan(int sock) throws IOException
	{
		return requestUserKickBan(sock, true);
	}

	/**
	 * Sends a kick and ban user request to the server. User and account must exist.
	 * User must have enough privileges in order to have the request to succeed.
	 * @param sock id of the user to be kicked.
	 * @param disposeWhenReplyReceived if set, this requests the automatic dispose of the task
	 * upon receiving of the expected server's reply.
	 * @return The ID number of the packet sent, which is the transaction number also.
	 * @throws IOException
	 * @see #requestUserKickBan(int)
	 */
	public int requestUserKickBan(int sock, boolean disposeWhenReplyReceived) throws IOException
	{
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
		// Same packet type 110 as requestUserKick. The extra component 113 set to 1 is the only
		// difference.
		dataComponents[0] = hlp.new DataComponent((short)113,
			ToArrayConverters.shortToByteArray(1));
		dataComponents[1] = hlp.new DataComponent((short)103,
			ToArrayConverters.intToByteArray(sock));
		HLProtocol.Packet packet = hlp.new Packet(110, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	
	/**
	 * Method that forces a blocking wait on the created task. See
	 * the Javadoc in the HLTask for more informations about the embeted data.
	 * An HLException could for example be thrown if the task specified had an error set on it,
	 * such as an erroneous message received from the server about unauthorized behavior. On termination
	 * of the connection any pending tasks will be terminated with a "connection closed" message which
	 * will translate into an HLException being thrown from here when called. The task is disposed
	 * once this method returns or throws.
	 * @param id the task to do this blocking wait on. It must exists and must have the keep-after-reply
	 * flag set, otherwise an IllegalArgumentException will be thrown at the method.
	 * @return the informations contained in the expected server's reply, it must be cast back
	 * to the correct object type.
	 * @throws HLException upon receiving any error from the specified task.
	 * @throws IOException if the connection was shut down in a improper or non-improper way.
	 * @throws InterruptedException the transaction was aborted for some reason.
	 * @see #requestUserList(boolean)
	 * @see #getUserList()
	 * @see #requestFileInfo(String, boolean)
	 * @see #getFileInfo(String)
	 * @see #requestAccountInfo(String, boolean)
	 * @see #getAccountInfo(String)
	 */
	public Object waitFor(int id) throws HLException, IOException, InterruptedException
	{
		// The task is disposed in the finally block whatever happens, even when the
		// IllegalArgumentException below is thrown. So each id can be waited on only once, and a
		// second waitFor on it fails in getTask.
		Object o;
		try
		{
			HLTask task = getTask(id);
			// A task created with disposeWhenReceived true may be removed as soon as its reply
			// arrives, so waiting on it could find nothing. Only tasks created with false are
			// accepted.
			if (task.disposeWhenReceived)
				throw new IllegalArgumentException("aborted attempted wait for task that has" +
					" disposeWhenReceived flag set to true; unwise.");
			o = task.getData();
			DebuggerOutput.debug("HLClient.waitFor[" + id + "]: got data.");
		}
		finally
		{
			disposeTask(id);
		}
		return o;
	}
	
	/**
	 * Return the most contextual string representation of this HLClient. Tasks and state are returned
	 * when appropriate.
	 */
	@Override
	public String toString()
	{
		String s = "HLClient";
		if (host != null)
		{
			s += host.toString();
			s += connected ? " [connected]" : " [disconnected]";
			// The task map is shown only while connected.
			if (connected)
				s += " tasks: " + tasks;
		}
		else
		{
			s += " no host";
		}
		return s;
	}
	
	/**
	 * login() reads this right after its own reply has been received, so it must be set by then
	 * for the agreement branch to be chosen. The initial 0 selects the path for versions below
	 * 150.
	 */
	void setServerVersion(int version)
	{
		serverVersion = version;
	}

	void sendAgree() throws IOException
	{
		// nothing is sent here
	}

	/**
	 * Sends nick and icon. Servers at version 150 or higher also get a third component of two zero
	 * bytes. hdr is the packet type chosen by login() for the server version. No task is created,
	 * so no reply is tracked.
	 */
	private void sendLoginUserInfo(int hdr) throws IOException
	{
		byte[] unknownData = new byte[2];
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[
		(getServerVersion() < 150) ? 2 : 3];
		dataComponents[0] = hlp.new DataComponent(
			(short)102, nick.getBytes(encoding));
		dataComponents[1] = hlp.new DataComponent(
			(short)104, ToArrayConverters.shortToByteArray(icon));
		if (dataComponents.length > 2)
		{
			// client flags, all cleared
			dataComponents[2] = hlp.new DataComponent(
				(short)113, unknownData);
		}
		HLProtocol.Packet packet = hlp.new Packet(hdr, nextTrans(),
		dataComponents);
		DebuggerOutput.debug("HLClient: writing user informations");
		packet.write(output);
	}

	/**
	 * Listeners run one after another on the calling thread, in registration order. An exception
	 * thrown by one of them stops the ones after it.
	 */
	void fireDisconnect(String msg)
	{
		DebuggerOutput.debug("HLClient.fireDisconnect: accepted (reason = " + msg + ")");
		for (Enumeration en = hle.elements(); en.hasMoreElements(); )
		{
			HLClientListener l = (HLClientListener)en.nextElement();
			DebuggerOutput.debug("HLClient.fireDisconnect: invoking handleDisconnect on " + l);
			l.handleDisconnect(msg);
		}
	}

	void terminateAllTasks(String msg)
	{
		int trans;
		HLTask task;
		// The keys are copied into an array first because disposeTask removes entries from tasks
		// inside this loop. Removing from the HashMap while iterating its live key set would throw
		// ConcurrentModificationException.
		Object[] keys = tasks.keySet().toArray();
		for (int k = 0; k < keys.length; k++)
		{
			trans = ((Integer)keys[k]).intValue();
			// Only a task this loop manages to lock gets the error. A task that is already gone or
			// already locked makes lockTask return false and is left untouched, so each task is
			// terminated from here at most once.
			if (lockTask(trans))
			{
				try
				{
					DebuggerOutput.debug("terminateAllTasks: terminating task " + getTask(trans).toString());
					task = getTask(trans);
					task.setError(new HLException(msg));
					// Tasks created with disposeWhenReceived are removed at once, since no waitFor
					// will ever come for them. The others stay in the map so the thread blocked on
					// them in waitFor or login can read the error and dispose the task itself.
					if (task.disposeWhenReceived)
						disposeTask(trans);
				}
				catch (HLTaskNotFoundException e)
				{
					DebuggerOutput.stackTrace(e);
				}
				catch (HLException e)
				{
					DebuggerOutput.stackTrace(e);
				}
			}
		}
	}
	
	/**
	 * Synchronized so that the existence check, the isLocked test and lock() run as one step
	 * against the other synchronized methods of this client. It returns true only to the caller
	 * that actually locked the task, and false when the task is absent or already locked.
	 */
	synchronized boolean lockTask(int trans)
	{
		boolean lockSucceeded = false;
		try
		{
			HLTask task;
			if (!tasks.containsKey(new Integer(trans)))
			{
				DebuggerOutput.debug("lockTask[" + trans + "]: task does not exist");
				lockSucceeded = false;
			}
			else
			{
			task = getTask(trans);
			if (!task.isLocked())
			{
				DebuggerOutput.debug("lockTask[" + trans + "]: task not locked, locking task ...");
				task.lock();
				DebuggerOutput.debug("lockTask[" + trans + "]: task locked.");
				lockSucceeded = true;
			}
			else
			{
				DebuggerOutput.debug("lockTask[" + trans + "]: task already locked, not locking");
			}
			}
		}
		catch (HLTaskNotFoundException e)
		{
			DebuggerOutput.stackTrace(e);
		}
		return lockSucceeded;
	}

	/**
	 * Post-increment: the first call after construction or disconnect returns 1, the next returns
	 * 2, and so on. Every packet consumes a number, including the untracked ones such as chat.
	 */
	int nextTrans()
	{
		return transaction++;
	}

	/**
	 * Refuses to register a task while connected is false, so every request method fails here
	 * before anything is written. The task is keyed by the packet's transaction number and keeps
	 * the packet id. A task already stored under the same number would be replaced.
	 */
	HLTask createTask(HLProtocol.Packet packet, boolean disposeWhenReceived)
		throws IOException
	{
		if (!connected)
			throw new IOException("not connected");
		HLTask task = new HLTask(packet.header.id, disposeWhenReceived);
		tasks.put(new Integer(packet.header.trans), task);
		DebuggerOutput.debug("createTask: created task[" + packet.header.trans + "]: " + task);
		return task;
	}
		
	/**
	 * Any transfer under the same number is dropped first. This happens even when no task exists,
	 * in which case HLTaskNotFoundException follows.
	 */
	void disposeTask(int trans) throws HLTaskNotFoundException
	{
		DebuggerOutput.debug("disposeTask: disposing task [" + trans + "] ... ");
		DebuggerOutput.debug("disposeTask: task list = " + tasks);
		// we un-associate a potential Transfer if ever it happens
		Transfer xf = getTransfer(trans);
		if (xf != null)
			disposeTransfer(trans);
		if (!tasks.containsKey(new Integer(trans)))
		{
			DebuggerOutput.debug("disposeTask: no such task [" + trans + "]");
			throw new HLTaskNotFoundException("no such task: " + trans);
		}
		DebuggerOutput.debug("disposeTask: disposed task [" + trans + "].");
		tasks.remove(new Integer(trans));
	}
	
	/**
	 * Throws for an unknown number rather than returning null, so callers never need a null check
	 * on the result.
	 */
	HLTask getTask(int trans) throws HLTaskNotFoundException
	{
		if (!tasks.containsKey(new Integer(trans)))
			throw new HLTaskNotFoundException("no such task: " + trans);
		return (HLTask)tasks.get(new Integer(trans));
	}
	
	void createTransfer(HLProtocol.Packet packet, Transfer transfer)
	{
		createTransfer(packet.header.trans, transfer);
	}
	
	void createTransfer(int trans, Transfer transfer)
	{
		DebuggerOutput.debug("HLClient.createTransfer: transfer = " + trans);
		transfers.put(new Integer(trans), transfer);
	}
		
	/**
	 * A missing entry is ignored.
	 */
	void disposeTransfer(int trans)
	{
		Transfer xf = (Transfer)transfers.get(new Integer(trans));
		if (xf != null)
			transfers.remove(new Integer(trans));
	}
	
	Transfer getTransfer(int trans)
	{
		return (Transfer)transfers.get(new Integer(trans));
	}
	
	/**
	 * Synchronized and null-checked, so later calls skip whatever is already closed. Only socket
	 * and input are closed and cleared here.
	 */
	private synchronized void socketClose() throws IOException
	{
		if (socket != null)
		{
			DebuggerOutput.debug("HLClient.close: closing socket");
			socket.close();
			socket = null;
		}
		if (input != null)
		{
			DebuggerOutput.debug("HLClient.close: closing input");
			input.close();
			input = null;
		}
	}
	
	/**
	 * Used by move (208) and make-alias (209). The source adds both of its path components, in
	 * reverse of the order createPathComponents returns them. The target is built with type 212
	 * and false, and only its first component is sent.
	 */
	private int requestFileMoveOrMakeAlias(int kind, String source, String target, boolean disposeWhenReplyReceived)
		throws IOException
	{
		if ((source == null) || (target == null))
			throw new IllegalArgumentException("null argument");
		HLProtocol.DataComponent[] sourcePathComponents = hlp.createPathComponents(source, (short)202, true);
		HLProtocol.DataComponent[] targetPathComponents = hlp.createPathComponents(target, (short)212, false);
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[3];
		dataComponents[0] = sourcePathComponents[1];
		dataComponents[1] = sourcePathComponents[0];
		dataComponents[2] = targetPathComponents[0];
		HLProtocol.Packet packet = hlp.new Packet(kind, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}
	
	/**
	 * Shared by account create (350) and modify (353). The component order is login, then the
	 * password if given, then nick, then privileges.
	 */
	private int requestAccountCreateOrModify(String login, String password, String nick,
		long privileges, int packetType, boolean disposeWhenReplyReceived) throws IOException
	{
		if ((login == null) || (nick == null))
			throw new IllegalArgumentException("null argument");
		int dcIndex;
		int dcSize;
		byte[] p = null;
		// a null password keeps the old one; an empty one is sent as a single zero byte
		if (password != null)
		{
			if (password.equals(""))
				p = new byte[] {(byte)0};
			else
				p = HLProtocol.invert(password.getBytes(encoding));
		}
		dcIndex = 0;
		// dcSize starts at 4 and loses one when password is null. Login "bob" with a null password
		// gives 3 components: login, nick, privileges. With any non-null password, including "",
		// it gives 4.
		dcSize = 4;
		if (password == null)
			dcSize--;
		HLProtocol.DataComponent[] dataComponents =
			new HLProtocol.DataComponent[dcSize];
		dataComponents[dcIndex] = hlp.new DataComponent((short)105,
			HLProtocol.invert(login.getBytes(encoding)));
		dcIndex++;
		if (password != null)
		{
			dataComponents[dcIndex] = hlp.new DataComponent((short)106, p);
			dcIndex++;
		}
		dataComponents[dcIndex] = hlp.new DataComponent((short)102, nick.getBytes(encoding));
		dcIndex++;
		// The privileges are converted by longToByteArray and then passed through swapByteArray
		// before being sent.
		dataComponents[dcIndex] = hlp.new DataComponent((short)110,
			ToArrayConverters.swapByteArray(ToArrayConverters.longToByteArray(privileges)));
		HLProtocol.Packet packet = hlp.new Packet(packetType, nextTrans(), dataComponents);
		createTask(packet, disposeWhenReplyReceived);
		packet.write(output);
		return packet.header.trans;
	}

	/**
	 * Synchronized and guarded by connected, so a second call only logs and does nothing. The
	 * agreement wait is released first, so a login() blocked in waitForAgreement stops waiting.
	 * Every pending task then gets a "connection closed" error, and the transaction counter
	 * restarts at 1 for the next connection.
	 */
	private synchronized void internalDisconnect()
	{
		if (!connected)
		{
			DebuggerOutput.debug("HLClient.internalDisconnect: already disconnected.");
		}
		else
		{
			hlr.notifyAgreementAborted();
			DebuggerOutput.debug("HLClient.internalDisconnect: terminating tasks");
			terminateAllTasks("connection closed");
			DebuggerOutput.debug("HLClient.internalDisconnect: tasks terminated");
			connected = false;
			// After this, the next nextTrans() returns 1 again, so transaction numbers are unique
			// only within one connection.
			transaction = 1;
		}
	}
}
