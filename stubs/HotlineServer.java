/*
 * Unlike a Hotline server, this stub checks no access privileges: any logged-in client may kick or
 * ban users, create, change or delete accounts, and delete, move or link files, since the access
 * bytes kept in each Account are only stored and sent back, never tested.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN HOTLINE SERVER, not part of the app: a small working replacement for a real Hotline
 * server, for the tests and the app's start on this machine. It speaks the wire format of
 * shared/HOTLINE.md with its own byte handling, keeps users, private chats, news and accounts in
 * memory, serves files from a folder, runs one thread per connection and listens on loopback only.
 *
 * Run: java stubs/HotlineServer.java [--port 5500] [--files DIR] [--version 151]
 *        [--agreement TEXT] [--account LOGIN:PASSWORD]...
 * A version below 150 takes the old login path; with no agreement it sends 154. The guest account
 * (empty login and password) always exists.
 */
public class HotlineServer
{
	public static void main(String[] args) throws IOException
	{
		HotlineServer server = new HotlineServer(5500, new File("."), 151, null);
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			switch (args[i])
			{
				case "--port": server.port = Integer.parseInt(args[i + 1]); break;
				case "--files": server.files = new File(args[i + 1]); break;
				case "--version": server.version = Integer.parseInt(args[i + 1]); break;
				case "--agreement": server.agreement = args[i + 1]; break;
				case "--account":
					String[] a = args[i + 1].split(":", 2);
					server.addAccount(a[0], a.length > 1 ? a[1] : "");
					break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		System.out.println("Hotline stand-in listening on 127.0.0.1:" + server.start());
	}

	int port;
	File files;
	int version;
	String agreement;
	ServerSocket listener;
	int nextUser = 1;
	int nextChat = 1;
	int nextTrans = 1;
	byte[] news = new byte[0];
	Map<Integer, Client> clients = new LinkedHashMap<>();
	Map<Integer, Set<Client>> chats = new HashMap<>();
	Map<String, Account> accounts = new HashMap<>();
	Map<String, byte[]> comments = new HashMap<>();
	Set<InetAddress> banned = new HashSet<>();

	public HotlineServer(int port, File files, int version, String agreement)
	{
		this.port = port;
		this.files = files;
		this.version = version;
		this.agreement = agreement;
		addAccount("", "");
	}

	/** An account whose password is stored as the client sends it: inverted. */
	public synchronized void addAccount(String login, String password)
	{
		accounts.put(login, new Account(invert(bytes(password)), bytes(login), new byte[8]));
	}

	/** Starts listening; returns the port, a free one when 0 was given. */
	public int start() throws IOException
	{
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = listener.accept();
					new Thread(() -> serve(s), "stand-in client").start();
				}
			}
			catch (IOException closed)
			{
			}
		}, "stand-in listener");
		t.start();
		return listener.getLocalPort();
	}

	public synchronized void stop() throws IOException
	{
		listener.close();
		for (Client c : new ArrayList<>(clients.values()))
			c.socket.close();
	}

	static class Account
	{
		byte[] password, name, access;

		Account(byte[] password, byte[] name, byte[] access)
		{
			this.password = password;
			this.name = name;
			this.access = access;
		}
	}

	class Client
	{
		Socket socket;
		DataOutputStream out;
		int id;
		byte[] nick = new byte[0];
		int icon, flags;
		String login = "";
		boolean loggedIn, visible;

		void send(int type, int trans, int error, List<byte[]> fields) throws IOException
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(data);
			d.writeShort(fields.size());
			for (byte[] f : fields)
				d.write(f);
			synchronized (out)
			{
				out.writeShort(type == 0 ? 1 : 0);
				out.writeShort(type);
				out.writeInt(trans);
				out.writeInt(error);
				out.writeInt(data.size());
				out.writeInt(data.size());
				data.writeTo(out);
				out.flush();
			}
		}

		/** A server transaction; IOExceptions are left to the receiver's own thread. */
		void event(int type, List<byte[]> fields)
		{
			try
			{
				send(type, nextTrans++, 0, fields);
			}
			catch (IOException gone)
			{
			}
		}
	}

	/** A field: id (2), size (2), bytes. */
	static byte[] field(int id, byte[] data)
	{
		byte[] f = new byte[4 + data.length];
		f[0] = (byte)(id >> 8);
		f[1] = (byte)id;
		f[2] = (byte)(data.length >> 8);
		f[3] = (byte)data.length;
		System.arraycopy(data, 0, f, 4, data.length);
		return f;
	}

	static byte[] int16(int v)
	{
		return new byte[] {(byte)(v >> 8), (byte)v};
	}

	static byte[] int32(long v)
	{
		return new byte[] {(byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v};
	}

	static int number(byte[] b)
	{
		int v = 0;
		for (byte x : b)
			v = (v << 8) | (x & 0xFF);
		return v;
	}

	static byte[] invert(byte[] b)
	{
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte)~b[i];
		return r;
	}

	static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.writeBytes(p);
		return b.toByteArray();
	}

	/** The password a login must give: empty for none, else the plain bytes. */
	static byte[] plainPassword(byte[] stored)
	{
		return (stored.length == 0 || Arrays.equals(stored, new byte[1])) ? new byte[0] : invert(stored);
	}

	void serve(Socket socket)
	{
		Client me = new Client();
		me.socket = socket;
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			me.out = new DataOutputStream(socket.getOutputStream());
			byte[] magic = new byte[12];
			in.readFully(magic);
			if (!new String(magic, 0, 8, StandardCharsets.ISO_8859_1).equals("TRTPHOTL"))
				return;
			me.out.write(concat(bytes("TRTP"), new byte[4]));
			me.out.flush();
			synchronized (this)
			{
				me.id = nextUser++;
				clients.put(me.id, me);
			}
			while (true)
			{
				in.readShort();
				int type = in.readUnsignedShort();
				int trans = in.readInt();
				in.readInt();
				in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				Map<Integer, byte[]> f = new HashMap<>();
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
				for (int n = data.length < 2 ? 0 : d.readUnsignedShort(); n > 0; n--)
				{
					int id = d.readUnsignedShort();
					byte[] b = new byte[d.readUnsignedShort()];
					d.readFully(b);
					f.put(id, b);
				}
				String error;
				synchronized (this)
				{
					error = handle(me, type, trans, f);
				}
				if (error != null)
					me.send(0, trans, 1, List.of(field(100, bytes(error))));
			}
		}
		catch (IOException closed)
		{
		}
		finally
		{
			leave(me);
		}
	}

	synchronized void leave(Client me)
	{
		try
		{
			me.socket.close();
		}
		catch (IOException ignored)
		{
		}
		if (clients.remove(me.id) == null)
			return;
		for (Map.Entry<Integer, Set<Client>> chat : chats.entrySet())
		{
			if (chat.getValue().remove(me))
				for (Client c : chat.getValue())
					c.event(118, List.of(field(114, int32(chat.getKey())), field(103, int16(me.id))));
		}
		if (me.visible)
			for (Client c : visible())
				c.event(302, List.of(field(103, int16(me.id))));
	}

	List<Client> visible()
	{
		List<Client> v = new ArrayList<>();
		for (Client c : clients.values())
			if (c.visible)
				v.add(c);
		return v;
	}

	Client user(Map<Integer, byte[]> f)
	{
		return f.containsKey(103) ? clients.get(number(f.get(103))) : null;
	}

	byte[] userItem(Client c)
	{
		return field(300, concat(int16(c.id), int16(c.icon), int16(c.flags), int16(c.nick.length), c.nick));
	}

	List<byte[]> userChange(Client c, Integer chat)
	{
		List<byte[]> l = new ArrayList<>();
		if (chat != null)
			l.add(field(114, int32(chat)));
		l.add(field(103, int16(c.id)));
		l.add(field(104, int16(c.icon)));
		l.add(field(112, int16(c.flags)));
		l.add(field(102, c.nick));
		return l;
	}

	/** Handles one transaction; returns the text of an error reply, or null. */
	String handle(Client me, int type, int trans, Map<Integer, byte[]> f) throws IOException
	{
		if (type == 107)
			return login(me, trans, f);
		if (!me.loggedIn)
			return "not logged in";
		switch (type)
		{
			case 121:
			case 304:
				if (f.containsKey(102)) me.nick = f.get(102);
				if (f.containsKey(104)) me.icon = number(f.get(104));
				if (f.containsKey(112)) me.flags = number(f.get(112));
				me.visible = true;
				for (Client c : visible())
					if (c != me)
						c.event(301, userChange(me, null));
				return null;
			case 300:
				List<byte[]> items = new ArrayList<>();
				for (Client c : visible())
					items.add(userItem(c));
				me.send(0, trans, 0, items);
				return null;
			case 303:
			{
				Client u = user(f);
				if (u == null)
					return "no such user";
				byte[] info = concat(bytes("Nick: "), u.nick, bytes("\rAccount: " + u.login + "\rAddress: "
					+ u.socket.getInetAddress().getHostAddress()));
				me.send(0, trans, 0, List.of(field(101, info), field(102, u.nick)));
				return null;
			}
			case 105:
			{
				byte[] text = f.getOrDefault(101, new byte[0]);
				boolean action = f.containsKey(109) && number(f.get(109)) == 1;
				byte[] line = action ? concat(bytes("\r *** "), me.nick, bytes(" "), text)
					: concat(bytes("\r"), me.nick, bytes(": "), text);
				if (f.containsKey(114))
				{
					Set<Client> members = chats.get(number(f.get(114)));
					if (members == null || !members.contains(me))
						return "not in that chat";
					for (Client c : members)
						c.event(106, List.of(field(114, f.get(114)), field(101, line)));
				}
				else
					for (Client c : visible())
						c.event(106, List.of(field(101, line)));
				return null;
			}
			case 108:
			{
				Client u = user(f);
				if (u == null)
					return "no such user";
				u.event(104, List.of(field(101, f.getOrDefault(101, new byte[0])), field(102, me.nick), field(103, int16(me.id))));
				me.send(0, trans, 0, List.of());
				return null;
			}
			case 101:
				me.send(0, trans, 0, List.of(field(101, news)));
				return null;
			case 103:
			{
				byte[] post = concat(bytes("From "), me.nick, bytes(":\r"), f.getOrDefault(101, new byte[0]), bytes("\r__________\r"));
				news = concat(post, news);
				for (Client c : visible())
					c.event(102, List.of(field(101, post)));
				me.send(0, trans, 0, List.of());
				return null;
			}
			case 110:
			{
				Client u = user(f);
				if (u == null)
					return "no such user";
				if (f.containsKey(113) && number(f.get(113)) == 1)
					banned.add(u.socket.getInetAddress());
				me.send(0, trans, 0, List.of());
				u.socket.close();
				return null;
			}
			case 112:
			{
				Client u = user(f);
				if (u == null)
					return "no such user";
				int chat = nextChat++;
				chats.put(chat, new HashSet<>(List.of(me)));
				u.event(113, List.of(field(114, int32(chat)), field(103, int16(me.id)), field(102, me.nick)));
				me.send(0, trans, 0, userChange(me, chat));
				return null;
			}
			case 113:
			{
				Client u = user(f);
				Set<Client> members = chats.get(number(f.getOrDefault(114, new byte[0])));
				if (u == null || members == null)
					return "no such user or chat";
				u.event(113, List.of(field(114, f.get(114)), field(103, int16(me.id)), field(102, me.nick)));
				me.send(0, trans, 0, List.of());
				return null;
			}
			case 114:
			{
				Set<Client> members = chats.get(number(f.getOrDefault(114, new byte[0])));
				if (members != null)
					for (Client c : members)
						c.event(106, List.of(field(114, f.get(114)), field(101, concat(bytes("\r<< "), me.nick, bytes(" declined the invitation >>")))));
				return null;
			}
			case 115:
			{
				Set<Client> members = chats.get(number(f.getOrDefault(114, new byte[0])));
				if (members == null)
					return "no such chat";
				for (Client c : members)
					c.event(117, userChange(me, number(f.get(114))));
				members.add(me);
				List<byte[]> list = new ArrayList<>();
				for (Client c : members)
					list.add(userItem(c));
				me.send(0, trans, 0, list);
				return null;
			}
			case 116:
			{
				Set<Client> members = chats.get(number(f.getOrDefault(114, new byte[0])));
				if (members != null && members.remove(me))
					for (Client c : members)
						c.event(118, List.of(field(114, f.get(114)), field(103, int16(me.id))));
				return null;
			}
			case 350:
			case 353:
			{
				String login = new String(invert(f.getOrDefault(105, new byte[0])), StandardCharsets.ISO_8859_1);
				Account a = accounts.get(login);
				if (type == 350 && a != null)
					return "account exists";
				if (type == 353 && a == null)
					return "no such account";
				if (a == null)
					accounts.put(login, a = new Account(new byte[0], new byte[0], new byte[8]));
				if (f.containsKey(106)) a.password = f.get(106);
				if (f.containsKey(102)) a.name = f.get(102);
				if (f.containsKey(110)) a.access = f.get(110);
				me.send(0, trans, 0, List.of());
				return null;
			}
			case 351:
			{
				String login = new String(invert(f.getOrDefault(105, new byte[0])), StandardCharsets.ISO_8859_1);
				if (accounts.remove(login) == null)
					return "no such account";
				me.send(0, trans, 0, List.of());
				return null;
			}
			case 352:
			{
				byte[] login = f.getOrDefault(105, new byte[0]);
				Account a = accounts.get(new String(login, StandardCharsets.ISO_8859_1));
				if (a == null)
					return "no such account";
				me.send(0, trans, 0, List.of(field(105, invert(login)), field(106, a.password), field(102, a.name), field(110, a.access)));
				return null;
			}
			case 204:
			case 205:
			case 206:
			case 207:
			case 208:
			case 209:
				return file(me, type, trans, f);
			default:
				return "unsupported transaction " + type;
		}
	}

	String login(Client me, int trans, Map<Integer, byte[]> f) throws IOException
	{
		String login = new String(invert(f.getOrDefault(105, new byte[0])), StandardCharsets.ISO_8859_1);
		byte[] password = invert(f.getOrDefault(106, new byte[0]));
		Account a = accounts.get(login);
		if (banned.contains(me.socket.getInetAddress()))
			return "you are banned";
		if (a == null || !Arrays.equals(plainPassword(a.password), password))
			return "incorrect login or password";
		me.login = login;
		me.loggedIn = true;
		if (version >= 150)
			me.event(109, List.of(agreement == null ? field(154, int16(1)) : field(101, bytes(agreement))));
		me.send(0, trans, 0, List.of(field(160, int16(version)), field(162, bytes("Hotline stand-in"))));
		return null;
	}

	/** Resolves a 202 or 212 path under the files folder; null when a level leaves it. */
	File folder(byte[] path) throws IOException
	{
		File dir = files;
		if (path == null)
			return dir;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(path));
		for (int n = in.readUnsignedShort(); n > 0; n--)
		{
			in.readShort();
			byte[] name = new byte[in.readUnsignedByte()];
			in.readFully(name);
			String level = new String(name, StandardCharsets.ISO_8859_1);
			if (level.equals("..") || level.equals(".") || level.contains("/"))
				return null;
			dir = new File(dir, level);
		}
		return dir;
	}

	String file(Client me, int type, int trans, Map<Integer, byte[]> f) throws IOException
	{
		String name = new String(f.getOrDefault(201, new byte[0]), StandardCharsets.ISO_8859_1);
		File dir = folder(f.get(202));
		if (dir == null || name.isEmpty() || name.contains("/") || name.equals(".."))
			return "bad path";
		File file = new File(dir, name);
		if (type == 205)
		{
			if (file.exists() || !file.mkdir())
				return "cannot create " + name;
			me.send(0, trans, 0, List.of());
			return null;
		}
		if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS))
			return "no such file " + name;
		switch (type)
		{
			case 204:
				if (!file.delete())
					return "cannot delete " + name;
				comments.remove(file.getPath());
				break;
			case 206:
			{
				BasicFileAttributes at = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
				me.send(0, trans, 0, List.of(field(201, bytes(name)), field(205, bytes(file.isDirectory() ? "Folder" : "File")),
					field(206, bytes("????")), field(207, int32(file.length())), field(208, date(at.creationTime().toMillis())),
					field(209, date(at.lastModifiedTime().toMillis())), field(210, comments.getOrDefault(file.getPath(), new byte[0])),
					field(213, bytes(file.isDirectory() ? "fldr" : "????"))));
				return null;
			}
			case 207:
				if (f.containsKey(210))
					comments.put(file.getPath(), f.get(210));
				if (f.containsKey(211) && !Arrays.equals(f.get(211), f.get(201)))
				{
					File renamed = new File(dir, new String(f.get(211), StandardCharsets.ISO_8859_1));
					if (renamed.exists() || !file.renameTo(renamed))
						return "cannot rename " + name;
					if (comments.containsKey(file.getPath()))
						comments.put(renamed.getPath(), comments.remove(file.getPath()));
				}
				break;
			default:
			{
				File dest = folder(f.get(212));
				if (dest == null || !dest.isDirectory())
					return "no such folder";
				File target = new File(dest, name);
				if (target.exists())
					return name + " exists there";
				if (type == 208)
					Files.move(file.toPath(), target.toPath());
				else
					Files.createSymbolicLink(target.toPath(), file.getAbsoluteFile().toPath());
			}
		}
		me.send(0, trans, 0, List.of());
		return null;
	}

	/** year (2), milliseconds (2), seconds since the start of that year (4). */
	static byte[] date(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		Calendar start = Calendar.getInstance();
		start.clear();
		start.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1);
		long since = millis - start.getTimeInMillis();
		return concat(int16(c.get(Calendar.YEAR)), int16((int)(since % 1000)), int32(since / 1000));
	}
}
