/*
 * Checks the protocol codec on raw bytes. Packets are written to byte arrays and parsed back
 * through the Packet stream constructor, single components are decoded with readComponent, and
 * path components and inverted logins are built. The helpers dc, readBack and userItem create the
 * inner-class components, run the parse step and hand-build user-list bytes for the tests to
 * compare against.
 */
package velrerix.hotline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Calendar;

import org.junit.Test;

/**
 * The codec every job rests on.
 */
public class HLProtocolTest
{
	HLProtocol hlp = new HLProtocol();

	HLProtocol.DataComponent dc(int type, byte[] data)
	{
		// DataComponent is an inner class, so it must be created through an HLProtocol instance;
		// the int type is narrowed to the short its constructor takes.
		return hlp.new DataComponent((short)type, data);
	}

	HLProtocol.Packet readBack(byte[] b) throws Exception
	{
		// The Packet constructor reads the stream itself, so a stream that ends early surfaces as
		// an EOFException from this call.
		return hlp.new Packet(new DataInputStream(new ByteArrayInputStream(b)));
	}

	static byte[] userItem(String nick, String encoding) throws Exception
	{
		byte[] n = nick.getBytes(encoding);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Socket 5, icon 7 and status 2 are big-endian shorts, followed by the nick length; the
		// length's high byte is fixed at 0, so this helper only fits nicks of up to 255 encoded
		// bytes.
		new DataOutputStream(b).write(new byte[] {0, 5, 0, 7, 0, 2, 0, (byte)n.length});
		b.write(n);
		return b.toByteArray();
	}

	@Test
	public void packetWrittenAndReadBackKeepsHeaderAndTypedComponents() throws Exception
	{
		byte[] date = {0x07, (byte)0xE8, 0x01, (byte)0xF4, 0, 1, 0x5F, (byte)0x90};
		HLProtocol.Packet p = hlp.new Packet(106, 42, new HLProtocol.DataComponent[] {
			dc(101, "hi".getBytes()), dc(300, userItem("bob", "ISO-8859-1")), dc(208, date),
			dc(333, "story".getBytes()), dc(200, new byte[3]), dc(323, new byte[1])});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.write(new DataOutputStream(out));
		byte[] b = out.toByteArray();
		// The header opens with id 106, transaction 42 and a zero error flag, each a four-byte
		// big-endian int; the two size ints that follow both hold the data length, which is
		// everything after the 20-byte header.
		assertArrayEquals(new byte[] {0, 0, 0, 106, 0, 0, 0, 42, 0, 0, 0, 0}, java.util.Arrays.copyOf(b, 12));
		DataInputStream sizes = new DataInputStream(new ByteArrayInputStream(b, 12, 8));
		assertEquals(b.length - 20, sizes.readInt());
		assertEquals(b.length - 20, sizes.readInt());

		HLProtocol.Packet r = readBack(b);
		assertEquals(106, r.header.id);
		assertEquals(42, r.header.trans);
		assertEquals(6, r.header.hc);
		// Components come back in written order, each typed by its id: 300 as a user item, 208 as
		// a date, 333 as a news article, 200 as a file list and 323 as a news bundle list, while
		// 101 stays a plain DataComponent with its raw bytes.
		HLProtocol.DataComponent text = r.nextComponent();
		assertEquals(101, text.type);
		assertArrayEquals("hi".getBytes(), text.data);
		assertEquals("bob", ((HLProtocol.UserListComponent)r.nextComponent()).nick);
		assertTrue(r.nextComponent() instanceof HLProtocol.DateComponent);
		assertEquals("story", ((HLProtocol.NewsArticleComponent)r.nextComponent()).article);
		assertTrue(r.nextComponent() instanceof HLProtocol.FileListComponent);
		assertTrue(r.nextComponent() instanceof HLProtocol.NewsBundleListComponent);
		assertFalse(r.hasMoreComponents());
	}

	@Test
	public void errorReplyHeaderAndEndOfStream() throws Exception
	{
		// The first four bytes read as one int give id 65536, then transaction 9 and error flag 1;
		// the size of 7 is a two-byte count of 1 plus one type-100 component with a two-byte
		// length and a one-byte body.
		HLProtocol.Packet r = readBack(new byte[] {0, 1, 0, 0, 0, 0, 0, 9, 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 7,
			0, 1, 0, 100, 0, 1, 'x'});
		assertEquals(65536, r.header.id);
		assertEquals(9, r.header.trans);
		assertEquals(1, r.header.isError);
		assertEquals(100, r.nextComponent().type);
		try
		{
			// Five bytes end inside the header; only an EOFException passes, and a normal return
			// fails through the AssertionError.
			readBack(new byte[] {0, 0, 0, 106, 0});
			throw new AssertionError("a cut packet was read");
		}
		catch (EOFException expected)
		{
		}
	}

	@Test
	public void userListItemAndDateReadBackToTheirValues() throws Exception
	{
		HLProtocol sjis = new HLProtocol("Shift_JIS");
		// The Shift_JIS nick bytes decode correctly only because this instance was built with that
		// charset.
		HLProtocol.UserListComponent u = (HLProtocol.UserListComponent)sjis.readComponent((short)300, userItem("太郎", "Shift_JIS"));
		assertEquals(5, u.sock);
		assertEquals(7, u.icon);
		assertEquals(2, u.status);
		assertEquals("太郎", u.nick);

		// 2024, 500 ms, 90000 s: January 2nd, 01:00:00.500
		Calendar c = ((HLProtocol.DateComponent)hlp.readComponent((short)209,
			new byte[] {0x07, (byte)0xE8, 0x01, (byte)0xF4, 0, 1, 0x5F, (byte)0x90})).date;
		assertEquals(2024, c.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
		assertEquals(2, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(1, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, c.get(Calendar.MINUTE));
		assertEquals(500, c.get(Calendar.MILLISECOND));
	}

	@Test
	public void pathComponentsGiveFoldersAndName() throws Exception
	{
		// The empty segments from the leading and the doubled slash are dropped, so Up and new are
		// the folders; with true, the last segment becomes a separate 201 name component.
		HLProtocol.DataComponent[] p = hlp.createPathComponents("/Up//new/f.txt", (short)202, true);
		assertEquals(2, p.length);
		assertEquals(202, p[0].type);
		// The path data is a two-byte level count, then, per level, two zero bytes, a one-byte
		// length and the name.
		assertArrayEquals(new byte[] {0, 2, 0, 0, 2, 'U', 'p', 0, 0, 3, 'n', 'e', 'w'}, p[0].data);
		assertEquals(201, p[1].type);
		assertArrayEquals("f.txt".getBytes(), p[1].data);

		// With false, the last segment stays in the path as another level, so no 201 component is
		// made.
		p = hlp.createPathComponents("Up/f", (short)212, false);
		assertEquals(1, p.length);
		assertEquals(212, p[0].type);
		assertArrayEquals(new byte[] {0, 2, 0, 0, 2, 'U', 'p', 0, 0, 1, 'f'}, p[0].data);
	}

	@Test
	public void invertFlipsEveryByteIntoANewArray()
	{
		byte[] login = "guest".getBytes();
		byte[] inverted = HLProtocol.invert(login);
		// Each byte is complemented, e.g. 'g' 0x67 becomes 0x98, into a new array, leaving the
		// input unchanged.
		assertArrayEquals(new byte[] {(byte)0x98, (byte)0x8A, (byte)0x9A, (byte)0x8C, (byte)0x8B}, inverted);
		assertNotSame(login, inverted);
		assertArrayEquals("guest".getBytes(), login);
	}
}
