package velrerix.hotline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.ToArrayConverters;

/**
 * The Hotline wire format: the handshake magics, packets and their data components.
 * All numbers are big-endian. Component text is decoded with this object's encoding.
 */
public class HLProtocol
{
	/**
	 * What the client sends first: "TRTPHOTL", then 0x0001 and 0x0002.
	 */
	static byte[] HTLC_MAGIC = {'T', 'R', 'T', 'P', 'H', 'O', 'T', 'L', 0, 1, 0, 2};
	/**
	 * What a server answers: "TRTP", then the error code 0.
	 */
	static byte[] HTLS_MAGIC = {'T', 'R', 'T', 'P', 0, 0, 0, 0};
	
	/**
	 * The keep-alive sender, held here by HLClient.switchPeriodicalPacketSender.
	 */
	PeriodicalPacketSender pps;
	String encoding;
	
	public HLProtocol()
	{
		this("ISO-8859-1");
	}
	
	public HLProtocol(String encoding)
	{
		this.encoding = encoding;
	}
	
	/**
	 * Sets the charset that component text (user list nicks, news articles) is decoded with.
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	/**
	 * Logins and passwords travel with every byte XOR 0xFF.
	 * @return a new array; the given one is left unchanged.
	 */
	public static byte[] invert(byte[] b)
	{
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte)(b[i] ^ 0xFF);
		return r;
	}
	
	/**
	 * Builds path components from a '/' separated path; empty levels are skipped.
	 * @param withName true: [0] is the folders as a component of type, [1] the last name as a 201
	 * component. false: [0] is the whole path as a component of type.
	 */
	public DataComponent[] createPathComponents(String path, short type, boolean withName)
		throws UnsupportedEncodingException
	{
		Vector levels = new Vector();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].length() > 0)
				levels.addElement(parts[i].getBytes(encoding));
		}
		byte[] name = new byte[0];
		if (withName && levels.size() > 0)
		{
			name = (byte[])levels.lastElement();
			levels.removeElementAt(levels.size() - 1);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeShort(levels.size());
			for (int i = 0; i < levels.size(); i++)
			{
				byte[] level = (byte[])levels.elementAt(i);
				out.writeShort(0);
				out.writeByte(level.length);
				out.write(level);
			}
		}
		catch (IOException e)
		{
			// a ByteArrayOutputStream does not fail
		}
		DataComponent pathComponent = new DataComponent(type, bytes.toByteArray());
		if (!withName)
			return new DataComponent[] {pathComponent};
		return new DataComponent[] {pathComponent, new DataComponent((short)201, name)};
	}
	
	/**
	 * Makes the component subclass that a type read from the wire names.
	 */
	DataComponent readComponent(short type, byte[] data) throws IOException
	{
		switch (type)
		{
			case 300:
				return new UserListComponent(type, data);
			case 200:
				return new FileListComponent(type, data);
			case 208:
			case 209:
				return new DateComponent(type, data);
			case 323:
				return new NewsBundleListComponent(type, data);
			case 333:
				return new NewsArticleComponent(type, data);
			default:
				return new DataComponent(type, data);
		}
	}
	
	/**
	 * The 20-byte packet header.
	 */
	public class Header
	{
		/**
		 * The first four bytes as one int: flags, is-reply and type. A reply reads as 65536.
		 */
		public int id;
		/**
		 * The transaction id; a reply carries the id of its request.
		 */
		public int trans;
		/**
		 * The error code: 1 for an error reply.
		 */
		public int isError;
		/**
		 * The number of data components.
		 */
		public int hc;
		public int totalSize;
		public int dataSize;
	}
	
	/**
	 * A Hotline transaction: a header and its data components.
	 */
	public class Packet
	{
		public Header header = new Header();
		DataComponent[] components;
		int next = 0;
		
		/**
		 * A packet to send. components may be null for none.
		 */
		public Packet(int type, int trans, DataComponent[] components)
		{
			header.id = type;
			header.trans = trans;
			this.components = (components == null) ? new DataComponent[0] : components;
			header.hc = this.components.length;
		}
		
		/**
		 * Reads one whole packet, blocking.
		 * @throws IOException at the end of the stream.
		 */
		public Packet(DataInputStream in) throws IOException
		{
			header.id = in.readInt();
			header.trans = in.readInt();
			header.isError = in.readInt();
			header.totalSize = in.readInt();
			header.dataSize = in.readInt();
			byte[] data = new byte[header.dataSize];
			in.readFully(data);
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
			header.hc = (data.length >= 2) ? din.readUnsignedShort() : 0;
			components = new DataComponent[header.hc];
			for (int i = 0; i < header.hc; i++)
			{
				short type = din.readShort();
				byte[] b = new byte[din.readUnsignedShort()];
				din.readFully(b);
				components[i] = readComponent(type, b);
			}
		}
		
		/**
		 * Writes the whole packet and flushes the stream.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeShort(components.length);
			for (int i = 0; i < components.length; i++)
			{
				data.writeShort(components[i].type);
				data.writeShort(components[i].data.length);
				data.write(components[i].data);
			}
			header.hc = components.length;
			header.dataSize = header.totalSize = bytes.size();
			DebuggerOutput.debug("HLProtocol.Packet.write: " + this);
			// The keep-alive sender writes from its own thread, so a packet goes out whole.
			synchronized (out)
			{
				out.writeInt(header.id);
				out.writeInt(header.trans);
				out.writeInt(header.isError);
				out.writeInt(header.totalSize);
				out.writeInt(header.dataSize);
				bytes.writeTo(out);
				out.flush();
			}
		}
		
		public boolean hasMoreComponents()
		{
			return next < components.length;
		}
		
		public DataComponent nextComponent()
		{
			return components[next++];
		}
		
		public String toString()
		{
			String s = "Packet[id=" + header.id + ", trans=" + header.trans + ", error=" + header.isError + ",";
			for (int i = 0; i < components.length; i++)
				s += " " + components[i];
			return s + "]";
		}
	}
	
	/**
	 * One field of a packet: its type and its bytes.
	 */
	public class DataComponent
	{
		public short type;
		public byte[] data;
		
		public DataComponent(short type, byte[] data)
		{
			this.type = type;
			this.data = data;
		}
		
		public String toString()
		{
			return type + "(" + data.length + ")";
		}
	}
	
	/**
	 * Field 300: user id (2), icon (2), flags (2), nick length (2), nick.
	 */
	public class UserListComponent extends DataComponent
	{
		public int sock;
		public int icon;
		public int status;
		public String nick;
		
		UserListComponent(short type, byte[] data) throws IOException
		{
			super(type, data);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			sock = in.readUnsignedShort();
			icon = in.readUnsignedShort();
			status = in.readUnsignedShort();
			byte[] b = new byte[in.readUnsignedShort()];
			in.readFully(b);
			nick = new String(b, encoding);
		}
	}
	
	/**
	 * Field 200, a file list item. No caller reads its fields.
	 */
	public class FileListComponent extends DataComponent
	{
		FileListComponent(short type, byte[] data)
		{
			super(type, data);
		}
	}
	
	/**
	 * Fields 208 and 209: year (2), milliseconds (2), seconds since the start of that year (4).
	 */
	public class DateComponent extends DataComponent
	{
		public Calendar date;
		
		DateComponent(short type, byte[] data)
		{
			super(type, data);
			date = Calendar.getInstance();
			date.clear();
			date.set(ToArrayConverters.byteArrayToInt(new byte[] {data[0], data[1]}), Calendar.JANUARY, 1);
			date.add(Calendar.SECOND, ToArrayConverters.byteArrayToInt(new byte[] {data[4], data[5], data[6], data[7]}));
			date.add(Calendar.MILLISECOND, ToArrayConverters.byteArrayToInt(new byte[] {data[2], data[3]}));
		}
	}
	
	/**
	 * Field 323, a news bundle list item. No caller reads its fields.
	 */
	public class NewsBundleListComponent extends DataComponent
	{
		NewsBundleListComponent(short type, byte[] data)
		{
			super(type, data);
		}
	}
	
	/**
	 * Field 333: the text of a news article.
	 */
	public class NewsArticleComponent extends DataComponent
	{
		public String article;
		
		NewsArticleComponent(short type, byte[] data) throws UnsupportedEncodingException
		{
			super(type, data);
			article = new String(data, encoding);
		}
	}
	
	/**
	 * What a file info reply (206) holds.
	 */
	public class FileInfo
	{
		public String icon;
		public String type;
		public String creator;
		public String name;
		public String comment;
		public long size;
		public Calendar created;
		public Calendar modified;
	}
	
	/**
	 * What an account info reply (352) or event (354) holds.
	 */
	public class AccountInfo
	{
		public String login;
		public String nick;
		public String password;
		public long access;
		
		/**
		 * @param extra no caller fills it; it is not kept.
		 */
		public AccountInfo(String login, String nick, String password, long access, Object extra)
		{
			this.login = login;
			this.nick = nick;
			this.password = password;
			this.access = access;
		}
	}
}
