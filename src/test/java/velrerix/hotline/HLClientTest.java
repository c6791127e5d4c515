/*
 * Exercises HLClient end to end against a HotlineServer sharing a temporary files folder, plus a
 * raw-socket fake server for packets that server does not produce. Clients are made through client
 * or login, which attach a Recorder; the Recorder turns each listener callback into a
 * "name:arguments" line, and tests await a line prefix for up to 5 seconds, since events come from
 * the client's own thread. Every client made is closed and the last server stopped after each
 * test.
 */
package velrerix.hotline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HotlineServer;

/**
 * The library's jobs, through HLClient as a caller uses it, against the stand-in server.
 */
public class HLClientTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HotlineServer server;
	int port;
	File files;
	List<HLClient> clients = new ArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		files = tmp.newFolder("files");
		// Version 151 and no agreement by default; tests needing others call serve again, which
		// replaces server and port.
		port = serve(151, null);
	}

	int serve(int version, String agreement) throws Exception
	{
		server = new HotlineServer(0, files, version, agreement);
		return server.start();
	}

	@After
	public void stop() throws Exception
	{
		for (HLClient c : clients)
			c.close();
		server.stop();
	}

	HLClient client(String nick, Recorder r) throws Exception
	{
		HLClient c = new HLClient("127.0.0.1", port, "", "", nick, (short)7);
		// The listener is attached before connect so no early event is missed.
		c.addHLClientListener(r);
		clients.add(c);
		return c;
	}

	HLClient login(String nick, Recorder r) throws Exception
	{
		HLClient c = client(nick, r);
		c.connect();
		c.login();
		return c;
	}

	/** Waits until nick is in c's user list, which it joins once the server took its user info. */
	static int sockOf(HLClient c, String nick) throws Exception
	{
		// Sleeps 100 ms after each scan that misses, giving up after 50 scans.
		for (int tries = 0; tries < 50; tries++, Thread.sleep(100))
			for (HLProtocol.UserListComponent u : c.getUserList())
				if (u.nick.equals(nick))
					return u.sock;
		throw new AssertionError(nick + " not in the user list");
	}

	/** A server that answers the handshake with magic, then writes the packets and stays open. */
	int fakeServer(byte[] magic, HLProtocol.Packet... packets) throws Exception
	{
		ServerSocket ss = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = ss.accept())
			{
				// Consumes the client's 12-byte handshake magic before answering.
				s.getInputStream().readNBytes(12);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.write(magic);
				for (HLProtocol.Packet p : packets)
					p.write(out);
				// Reads until the client closes, so the client never sees the line drop.
				while (s.getInputStream().read() >= 0)
					;
			}
			catch (Exception ignored)
			{
			}
		}).start();
		return ss.getLocalPort();
	}

	@Test
	public void connectsClosesAndConnectsAgainFromTransactionOne() throws Exception
	{
		HLClient a = login("alice", new Recorder());
		assertTrue(a.isConnected());
		// Connecting and logging in took the earlier transaction numbers, so the first request
		// here is 3 and the next 4.
		assertEquals(3, a.requestUserList());
		assertEquals(4, a.requestUserList());
		a.close();
		assertFalse(a.isConnected());
		a.connect();
		a.login();
		// After close and reconnect numbering starts over, so the same request is 3 again.
		assertEquals(3, a.requestUserList());
		// Only alice is listed; the closed session did not linger.
		assertTrue(a.getUserList().length == 1);
	}

	@Test(expected = BadMagicException.class)
	public void badMagicIsNotAHotlineServer() throws Exception
	{
		// The answer has the length of HTLS_MAGIC but does not start with TRTP, so connect rejects
		// it.
		new HLClient("127.0.0.1", fakeServer("HTTP/1.0".getBytes())).connect();
	}

	@Test
	public void loginHandsTheAgreementToListenersAndGetsTheServerName() throws Exception
	{
		port = serve(151, "Be nice.");
		Recorder r = new Recorder();
		HLClient a = login("alice", r);
		assertTrue(a.isLoginSucceeded());
		assertEquals(151, a.getServerVersion());
		r.await("agreement:Be nice.");
		r.await("servername:Hotline stand-in");
		assertEquals("alice", a.getUserList()[0].nick);
	}

	@Test
	public void refusedAgreementRejectsLoginAndDisconnects() throws Exception
	{
		port = serve(151, "Be nice.");
		Recorder r = new Recorder();
		// handleAgreement returns false, which refuses the agreement.
		r.accept = false;
		Recorder other = new Recorder();
		HLClient a = client("alice", r);
		// A second listener also gets the disconnect, with a null message.
		a.addHLClientListener(other);
		a.connect();
		try
		{
			a.login();
			fail("login passed a refused agreement");
		}
		catch (AgreementRejectedException expected)
		{
		}
		assertFalse(a.isLoginSucceeded());
		r.await("disconnect:null");
		other.await("disconnect:null");
	}

	@Test
	public void oldServerGetsUserInfoAtOnce() throws Exception
	{
		// With version 123 no agreement event comes, yet the user list still holds alice right
		// after login.
		port = serve(123, null);
		Recorder r = new Recorder();
		HLClient a = login("alice", r);
		assertEquals(123, a.getServerVersion());
		assertFalse(r.has("agreement:"));
		assertEquals("alice", a.getUserList()[0].nick);
	}

	@Test
	public void refusedLoginThrowsTaskError() throws Exception
	{
		HLClient a = new HLClient("127.0.0.1", port, "nobody", "secret", "x", (short)1);
		clients.add(a);
		a.connect();
		try
		{
			a.login();
			fail("a wrong login passed");
		}
		catch (HLTaskErrorException e)
		{
			assertEquals("incorrect login or password", e.getMessage());
		}
	}

	@Test
	public void publicChatActionAndVer() throws Exception
	{
		HLClient a = login("alice", new Recorder());
		Recorder rb = new Recorder();
		login("bob", rb);
		// Waiting until alice sees bob makes sure bob is on before the chat goes out.
		sockOf(a, "bob");
		a.sendChat("hello");
		rb.await("chat:alice: hello");
		a.sendChatAction("waves");
		rb.await("chat:*** alice waves");
		// Ordinary chat did not fire handleVer; only the chat text "<ver>" does.
		assertFalse(rb.has("ver"));
		a.sendChat("<ver>");
		rb.await("ver");
	}

	@Test
	public void usersComeChangeAndLeave() throws Exception
	{
		Recorder ra = new Recorder();
		HLClient a = login("alice", ra);
		HLClient b = login("bob", new Recorder());
		int bob = sockOf(a, "bob");
		// A new user arrives as a change event carrying the user id and nick.
		ra.await("change:" + bob + ":bob");
		b.sendUserChange("bobby", (short)3);
		ra.await("change:" + bob + ":bobby");
		a.requestUserList();
		// nicks sorts the names, so the order the server lists them in does not matter.
		ra.await("userlist:alice,bobby");
		b.close();
		// A leave carries only the user id.
		ra.await("leave:" + bob);
		assertEquals(1, a.getUserList().length);
	}

	@Test
	public void userInfo() throws Exception
	{
		Recorder ra = new Recorder();
		HLClient a = login("alice", ra);
		login("bob", new Recorder());
		String info = a.getUserInfo(sockOf(a, "bob"));
		assertTrue(info, info.contains("bob") && info.contains("127.0.0.1"));
		ra.await("userinfo:" + info);
	}

	@Test
	public void instantMessages() throws Exception
	{
		HLClient a = login("alice", new Recorder());
		Recorder rb = new Recorder();
		HLClient b = login("bob", rb);
		// false keeps the task after its reply, which waitFor needs.
		a.waitFor(a.requestMessageSend(sockOf(a, "bob"), "psst", false));
		// The message names the sender by the id bob's client knows alice by.
		rb.await("message:" + sockOf(b, "alice") + ":alice:psst");
	}

	@Test
	public void administratorMessageAndChatSubjectTheStandInNeverSends() throws Exception
	{
		HLProtocol hlp = new HLProtocol();
		// Type 104 carries the text in component 101; type 119 carries a 4-byte value in 114 and
		// the subject in 115, and the expected event "pcsubject:3:Plans" shows 114 is the chat id.
		HLProtocol.Packet admin = hlp.new Packet(104, 1, new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short)101, "Server going down".getBytes())});
		HLProtocol.Packet subject = hlp.new Packet(119, 2, new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short)114, new byte[] {0, 0, 0, 3}), hlp.new DataComponent((short)115, "Plans".getBytes())});
		Recorder rc = new Recorder();
		// The fake server sends both packets right after the handshake, so no login is needed.
		HLClient c = new HLClient("127.0.0.1", fakeServer(HLProtocol.HTLS_MAGIC, admin, subject));
		clients.add(c);
		c.addHLClientListener(rc);
		c.connect();
		rc.await("admin:Server going down");
		rc.await("pcsubject:3:Plans");
	}

	@Test
	public void newsReadAndPosted() throws Exception
	{
		Recorder ra = new Recorder();
		HLClient a = login("alice", ra);
		Recorder rb = new Recorder();
		login("bob", rb);
		sockOf(a, "bob");
		a.waitFor(a.requestNewsPost("Meeting at noon", false));
		// Other users get the post with "From alice:" and a carriage return before the text.
		rb.await("newspost:From alice:\rMeeting at noon");
		assertTrue(a.getNews().contains("Meeting at noon"));
		ra.await("news:From alice:");
	}

	@Test
	public void privateChat() throws Exception
	{
		Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder();
		HLClient a = login("alice", ra);
		HLClient b = login("bob", rb);
		HLClient c = login("carol", rc);
		int alice = sockOf(a, "alice"), bob = sockOf(a, "bob");
		a.waitFor(a.requestPrivateChatCreate(bob, false));
		// The chat id is the second colon-separated field of the pccreate event.
		int chat = Integer.parseInt(ra.await("pccreate:").split(":")[1]);
		assertTrue(ra.has("pccreate:" + chat + ":" + alice + ":alice"));
		rb.await("pcinvite:" + chat + ":" + alice + ":alice");

		// The join reply is the member list, alice and bob.
		HLProtocol.UserListComponent[] members = (HLProtocol.UserListComponent[])b.waitFor(b.requestPrivateChatJoin(chat, false));
		assertEquals(2, members.length);
		ra.await("pcchange:" + chat + ":" + bob + ":bob");

		a.sendPrivateChat(chat, "secret");
		rb.await("pcchat:" + chat + ":alice: secret");
		a.sendPrivateChatAction(chat, "nods");
		rb.await("pcchat:" + chat + ":*** alice nods");
		// carol, not yet invited, sees none of the private chat.
		assertFalse(rc.has("chat:"));

		a.waitFor(a.requestPrivateChatInvite(chat, sockOf(a, "carol"), false));
		rc.await("pcinvite:" + chat + ":" + alice);
		c.sendPrivateChatDecline(chat);
		// A decline reaches the inviter as a private chat line.
		ra.await("pcchat:" + chat + ":<< carol declined");

		b.sendPrivateChatLeave(chat);
		ra.await("pcleave:" + chat + ":" + bob);
	}

	@Test
	public void filesInfoRenameMoveAliasDeleteAndFolders() throws Exception
	{
		// A 5-byte file so the reported size can be checked exactly.
		Files.write(new File(files, "a.txt").toPath(), "12345".getBytes());
		Recorder ra = new Recorder();
		HLClient a = login("alice", ra);
		HLProtocol.FileInfo info = a.getFileInfo("a.txt");
		assertEquals("a.txt", info.name);
		assertEquals(5, info.size);
		assertEquals("File", info.type);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), info.modified.get(Calendar.YEAR));
		// Compared in whole seconds, the precision the date component's seconds field holds.
		assertEquals(new File(files, "a.txt").lastModified() / 1000, info.modified.getTimeInMillis() / 1000);
		ra.await("fileinfo:a.txt");

		// The path names the file, the second argument its new name: this renames a.txt to b.txt
		// and sets the comment.
		a.waitFor(a.requestFileInfoChange("/a.txt", "b.txt", "a note", false));
		assertEquals("a note", a.getFileInfo("b.txt").comment);
		// Giving the same name changes only the comment.
		a.waitFor(a.requestFileInfoChange("/b.txt", "b.txt", "new note", false));
		assertEquals("new note", a.getFileInfo("b.txt").comment);
		a.waitFor(a.requestDirectoryCreate("dir", false));
		assertTrue(new File(files, "dir").isDirectory());
		a.waitFor(a.requestFileMove("b.txt", "dir", false));
		assertTrue(new File(files, "dir/b.txt").exists());
		// Making an alias in the root folder leaves a symbolic link there.
		a.waitFor(a.requestFileMakeAlias("dir/b.txt", "/", false));
		assertTrue(Files.isSymbolicLink(new File(files, "b.txt").toPath()));
		a.waitFor(a.requestFileDelete("dir/b.txt", false));
		assertFalse(new File(files, "dir/b.txt").exists());
		try
		{
			a.getFileInfo("dir/b.txt");
			fail("info on a deleted file");
		}
		catch (HLTaskErrorException expected)
		{
		}
	}

	@Test
	public void accountsCreateReadModifyDelete() throws Exception
	{
		Recorder ra = new Recorder();
		HLClient a = login("alice", ra);
		// An access value with the top bit set checks that all 64 bits survive the round trip.
		a.waitFor(a.requestAccountCreate("bob", "pw", "Bob", 0x8001020304050607L, false));
		HLProtocol.AccountInfo info = a.getAccountInfo("bob");
		assertEquals("bob", info.login);
		assertEquals("Bob", info.nick);
		assertEquals("pw", info.password);
		assertEquals(0x8001020304050607L, info.access);
		ra.await("account:bob");

		// A null password leaves the stored one, "pw", in place.
		a.waitFor(a.requestAccountModify("bob", null, "Robert", 5, false));
		info = a.getAccountInfo("bob");
		assertEquals("Robert", info.nick);
		assertEquals("pw", info.password);
		assertEquals(5, info.access);
		// The modified account must still log in with its kept password.
		HLClient bob = new HLClient("127.0.0.1", port, "bob", "pw", "bob", (short)1);
		clients.add(bob);
		bob.connect();
		bob.login();

		a.waitFor(a.requestAccountDelete("bob", false));
		try
		{
			a.getAccountInfo("bob");
			fail("a deleted account was read");
		}
		catch (HLTaskErrorException expected)
		{
		}
		try
		{
			a.waitFor(a.requestAccountCreate("alice2", "", "A", 0, false));
			// The second create with the same login fails, so fail runs only if both pass.
			a.waitFor(a.requestAccountCreate("alice2", "", "A", 0, false));
			fail("a duplicate account was made");
		}
		catch (HLTaskErrorException expected)
		{
		}
	}

	@Test
	public void kickAndKickBan() throws Exception
	{
		HLClient a = login("alice", new Recorder());
		Recorder rb = new Recorder(), rc = new Recorder();
		login("bob", rb);
		login("carol", rc);
		a.waitFor(a.requestUserKick(sockOf(a, "bob"), false));
		rb.await("disconnect:");
		a.waitFor(a.requestUserKickBan(sockOf(a, "carol"), false));
		rc.await("disconnect:");
		try
		{
			// The ban holds for the loopback address every client here shares, so a new login is
			// refused.
			login("carol", new Recorder());
			fail("a banned address logged in");
		}
		catch (HLTaskErrorException e)
		{
			assertEquals("you are banned", e.getMessage());
		}
	}

	@Test
	public void taskReplyAndErrorReachWaitForAndListeners() throws Exception
	{
		Recorder ra = new Recorder();
		HLClient a = login("alice", ra);
		// false keeps the task for waitFor; the reply is the user list, holding only alice.
		int ok = a.requestUserList(false);
		assertEquals(1, ((HLProtocol.UserListComponent[])a.waitFor(ok)).length);
		ra.await("complete:" + ok);
		// Id 999 belongs to no user, so the reply is an error.
		int bad = a.requestUserInfo(999, false);
		try
		{
			a.waitFor(bad);
			fail("an error reply passed");
		}
		catch (HLTaskErrorException e)
		{
			assertEquals("no such user", e.getMessage());
		}
		ra.await("taskerror:" + bad + ":no such user");
		try
		{
			// A task created with true is dropped on its reply, so waitFor refuses it with
			// IllegalArgumentException.
			a.waitFor(a.requestUserList(true));
			fail("waited on a task that disposes itself");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void closeEndsPendingTasks() throws Exception
	{
		// The fake server never answers requests, so the task is still pending when close ends it.
		HLClient c = new HLClient("127.0.0.1", fakeServer(HLProtocol.HTLS_MAGIC));
		c.connect();
		int pending = c.requestUserList(false);
		c.close();
		try
		{
			c.waitFor(pending);
			fail("a pending task outlived close");
		}
		catch (HLException e)
		{
			assertEquals("connection closed", e.getMessage());
		}
	}

	@Test
	public void droppedLineReachesHandleDisconnect() throws Exception
	{
		Recorder ra = new Recorder();
		login("alice", ra);
		// Stopping the server drops the line under a logged-in client.
		server.stop();
		ra.await("disconnect:");
	}

	@Test
	public void keepAliveSendsUntilSwitchedOff() throws Exception
	{
		Recorder ra = new Recorder();
		HLClient a = login("alice", ra);
		a.switchPeriodicalPacketSender(true);
		PeriodicalPacketSender pps = a.getHLProtocol().pps;
		// Shortening the wait makes the keep-alive fire within await's 5 seconds; it shows up as a
		// user list reply.
		pps.setWait(50);
		ra.await("userlist:alice");
		a.switchPeriodicalPacketSender(false);
		// Switching off clears the sender from the protocol, and the thread ends within 2 s.
		assertNull(a.getHLProtocol().pps);
		pps.join(2000);
		assertFalse(pps.isAlive());
	}

	@Test
	public void blockedClientHoldsEventsUntilReleased() throws Exception
	{
		HLClient a = login("alice", new Recorder());
		Recorder rb = new Recorder();
		HLClient b = login("bob", rb);
		sockOf(a, "bob");
		b.setBlocked(true);
		a.sendChat("one");
		a.sendChat("two");
		Thread.sleep(300);
		// While blocked, bob's client holds incoming events instead of handing them on.
		assertFalse(rb.has("chat:alice: one"));
		b.setBlocked(false);
		// After release the held events come through, the later one included.
		rb.await("chat:alice: two");
	}

	@Test
	public void shiftJisNickAndChatArriveIntact() throws Exception
	{
		HLClient a = client("太郎", new Recorder());
		// Set before connect so the nick goes out in Shift_JIS.
		a.setEncoding("Shift_JIS");
		a.connect();
		a.login();
		Recorder rb = new Recorder();
		HLClient b = client("bob", rb);
		b.setEncoding("Shift_JIS");
		b.connect();
		b.login();
		// bob's list showing the nick proves it was decoded intact.
		sockOf(b, "太郎");
		a.sendChat("こんにちは");
		rb.await("chat:太郎: こんにちは");
	}

	/** Records every event as a line, and waits for one that starts with a prefix. */
	static class Recorder extends HLClientAdapter
	{
		/**
		 * Guarded by this Recorder's monitor; add notifies awaiters on each new line.
		 */
		List<String> events = new ArrayList<>();
		boolean accept = true;

		synchronized void add(String e)
		{
			events.add(e);
			notifyAll();
		}

		synchronized boolean has(String prefix)
		{
			for (String e : events)
				if (e.startsWith(prefix))
					return true;
			return false;
		}

		synchronized String await(String prefix) throws InterruptedException
		{
			// A 5-second deadline from the first call; wait releases the monitor so the client
			// thread can add lines meanwhile.
			long end = System.currentTimeMillis() + 5000;
			while (true)
			{
				for (String e : events)
					if (e.startsWith(prefix))
						return e;
				long left = end - System.currentTimeMillis();
				// The failure lists every line recorded, to show what came instead.
				if (left <= 0)
					throw new AssertionError("no event " + prefix + " in " + events);
				wait(left);
			}
		}

		static String nicks(HLProtocol.UserListComponent[] users)
		{
			List<String> n = new ArrayList<>();
			for (HLProtocol.UserListComponent u : users)
				n.add(u.nick);
			n.sort(null);
			return String.join(",", n);
		}

		/**
		 * Returning accept lets a test refuse the agreement.
		 */
		public boolean handleAgreement(String s) { add("agreement:" + s); return accept; }
		public void handleAccountInfo(int t, HLProtocol.AccountInfo a) { add("account:" + a.login); }
		public void handleAdministratorMessage(String m) { add("admin:" + m); }
		/**
		 * Trimmed so matching ignores whitespace or line breaks around the chat text.
		 */
		public void handleChat(String s) { add("chat:" + s.trim()); }
		public void handleDisconnect(String m) { add("disconnect:" + m); }
		public void handleFileInfo(int t, HLProtocol.FileInfo info) { add("fileinfo:" + info.name); }
		public void handleMessage(int u, String n, String m) { add("message:" + u + ":" + n + ":" + m); }
		public void handleNews(int t, String news) { add("news:" + news); }
		public void handleNewsPost(String p) { add("newspost:" + p); }
		public void handlePrivateChat(int t, String p) { add("pcchat:" + t + ":" + p.trim()); }
		public void handlePrivateChatCreate(int t, int u, String n, int i, int f) { add("pccreate:" + t + ":" + u + ":" + n); }
		public void handlePrivateChatInvite(int t, int u, String n) { add("pcinvite:" + t + ":" + u + ":" + n); }
		public void handlePrivateChatJoin(int t, HLProtocol.UserListComponent[] users) { add("pcjoin:" + nicks(users)); }
		public void handlePrivateChatUserChange(int t, int u, String n, int i, int f) { add("pcchange:" + t + ":" + u + ":" + n); }
		public void handlePrivateChatUserLeave(int t, int u) { add("pcleave:" + t + ":" + u); }
		public void handlePrivateChatSubject(int t, String s) { add("pcsubject:" + t + ":" + s); }
		public void handleServerName(String name) { add("servername:" + name); }
		public void handleTaskComplete(int t) { add("complete:" + t); }
		public void handleTaskError(int t, String m) { add("taskerror:" + t + ":" + m); }
		public void handleUserChange(int u, String n, int i, int f) { add("change:" + u + ":" + n); }
		public void handleUserInfo(int t, String i) { add("userinfo:" + i); }
		public void handleUserLeave(int u) { add("leave:" + u); }
		public void handleUserList(int t, HLProtocol.UserListComponent[] users) { add("userlist:" + nicks(users)); }
		public void handleVer() { add("ver"); }
	}
}
