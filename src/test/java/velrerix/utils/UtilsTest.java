/*
 * Checks the static helpers against exact expected values: big-endian number conversions, text
 * padding and wrapping, charset conversion and kana composition, and the debug printer. The debug
 * test swaps System.out and System.err for in-memory buffers, so its assertions read exactly what
 * DebuggerOutput printed. It restores both streams in a finally block before checking them.
 */
package velrerix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.ListResourceBundle;

import org.junit.Test;

/**
 * The helpers' public static calls.
 */
public class UtilsTest
{
	@Test
	public void numbersAndByteArraysConvertBothWays()
	{
		// Conversions are big-endian, so 258 (0x0102) ends in the bytes 1, 2; shortToByteArray
		// keeps only the low 16 bits, so 0x12345 becomes 0x23, 0x45.
		assertArrayEquals(new byte[] {0, 0, 1, 2}, ToArrayConverters.intToByteArray(258));
		assertArrayEquals(new byte[] {-1, -1, -1, -1}, ToArrayConverters.intToByteArray(-1));
		assertArrayEquals(new byte[] {0x23, 0x45}, ToArrayConverters.shortToByteArray(0x12345));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2}, ToArrayConverters.longToByteArray(0x0102));
		assertArrayEquals(new char[] {0, 0, 1, 2}, ToArrayConverters.intToCharArray(258));
		assertArrayEquals(new byte[] {0x30, 0x42}, ToArrayConverters.charToByteArray('\u3042'));
		// Arrays shorter than four bytes are read as unsigned big-endian, so {1,2} gives 258,
		// while four bytes with the top bit set give a negative int.
		assertEquals(258, ToArrayConverters.byteArrayToInt(new byte[] {1, 2}));
		assertEquals(0x80000000, ToArrayConverters.byteArrayToInt(new byte[] {-128, 0, 0, 0}));
		assertEquals(255L, ToArrayConverters.byteArrayToLong(new byte[] {-1}));
		assertEquals(-32768, ToArrayConverters.byteArrayToShort(new byte[] {-128, 0}));
		assertArrayEquals(new byte[] {3, 2, 1}, ToArrayConverters.swapByteArray(new byte[] {1, 2, 3}));
		// A zero-filled three-byte array also yields -1 rather than 0, so -1 is what a length the
		// method does not take gives; an eight-byte array from longToByteArray returns its value.
		assertEquals(-1, ToArrayConverters.byteArrayToRelevantNumber(new byte[] {-1, -1}));
		assertEquals(7, ToArrayConverters.byteArrayToRelevantNumber(ToArrayConverters.longToByteArray(7)));
		assertEquals(-1, ToArrayConverters.byteArrayToRelevantNumber(new byte[3]));
	}

	@Test(expected = IllegalArgumentException.class)
	public void byteArrayToIntRefusesMoreThanFourBytes()
	{
		ToArrayConverters.byteArrayToInt(new byte[5]);
	}

	@Test
	public void textPaddingReplacingWrappingQuoting()
	{
		// Padding adds the count minus the length plus one: "7" with 3 gets three spaces, "ab"
		// with 4 gets three, "x" with 1 gets one; a longer string comes back as is.
		assertEquals("   7", TextUtils.prepad("7", 3));
		assertEquals("toolong", TextUtils.prepad("toolong", 3));
		assertEquals("0x", TextUtils.prepadCharacter("x", 1, '0'));
		assertEquals("ab   ", TextUtils.pad("ab", 4));
		// Matches are replaced left to right without overlap, so "aaa" yields "b" plus a leftover
		// "a"; the pattern is literal, as '+' shows.
		assertEquals("ba", TextUtils.findAndReplace("aaa", "aa", "b"));
		assertEquals("x-y-", TextUtils.findAndReplace("x+y+", "+", "-"));
		// "the quick" is 9 characters and adding " brown" would pass 10, so that space becomes the
		// break; a word exactly 10 long still fits on its line.
		assertEquals("the quick\nbrown fox", TextUtils.wordWrap("the quick brown fox", 10));
		assertEquals("1234567890\n1234567890", TextUtils.wordWrap("1234567890 1234567890", 10));
		// With no break character in the text, lines are cut hard every 4 characters.
		assertEquals("abcd\nefgh\nij", TextUtils.textWrap("abcdefghij", 4, new char[] {' '}, '\n'));
		assertEquals("> a\n> b\n", TextUtils.getQuotedString("a\nb\n"));
		assertEquals("", TextUtils.getQuotedString(""));
		assertTrue(TextUtils.getRandomString(12).matches("[0-9a-zA-Z]{12}"));
		assertNull(TextUtils.getRandomString(0));
	}

	@Test
	public void encodingsListsConversionsAndKana() throws Exception
	{
		assertTrue(Arrays.asList(EncodingUtil.getAvailableEncodingList()).contains("Shift_JIS"));
		assertEquals("abc", EncodingUtil.strictGetString(EncodingUtil.strictGetBytes("abc")));
		assertEquals("bc", EncodingUtil.strictGetString("abcd".getBytes(), 1, 2));
		assertEquals("がぱx", EncodingUtil.fixJapaneseDynamicPunctuationString("か\u3099は\u309ax"));
		// raw holds the Shift_JIS bytes one per char, as ISO-8859-1 reads them; convert decodes
		// them again in the named charset and returns the input unchanged for an unknown charset.
		String raw = new String("日本".getBytes("Shift_JIS"), "ISO-8859-1");
		assertEquals("日本", EncodingUtil.convert(raw, "Shift_JIS"));
		assertEquals(raw, EncodingUtil.convert(raw, "no-such-charset"));
		ListResourceBundle bundle = new ListResourceBundle() {
			protected Object[][] getContents()
			{
				return new Object[][] {{"title", raw}, {"_localeFileEncoding", "Shift_JIS"}};
			}
		};
		// The bundle form takes the charset from the bundle's _localeFileEncoding entry.
		assertEquals("日本", EncodingUtil.convert(bundle, "title"));
	}

	@Test
	public void debuggerOutputPrintsOnlyWhileEnabled()
	{
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try
		{
			DebuggerOutput.setEnabled(true);
			DebuggerOutput.debug("hello");
			DebuggerOutput.putHexString(new byte[] {(byte)0xab, 1});
			DebuggerOutput.dumpBytes(new byte[] {'A', (byte)0xff, 10}, 2);
			DebuggerOutput.stackTrace(new Exception("traced"));
			DebuggerOutput.tell("told");
			DebuggerOutput.setEnabled(false);
			DebuggerOutput.debug("silent");
			DebuggerOutput.putHexString(new byte[] {1});
		}
		finally
		{
			// Streams and the enabled flag are JVM-wide state other tests see, so they are reset
			// even if a call throws.
			DebuggerOutput.setEnabled(true);
			System.setOut(stdout);
			System.setErr(stderr);
		}
		String[] lines = out.toString().split("\n");
		assertEquals("Debugging output turned on", lines[0]);
		assertEquals("hello", lines[1]);
		assertEquals("DebuggerOutput: to Hex Strings [ab 1]", lines[2]);
		// With 2 per row, dumpBytes prints hex then characters; the last row shows byte 10 as "
		// a", pads the missing column and prints '.' for it.
		assertTrue(lines[3].startsWith("41 ff  A"));
		assertEquals(" a     .", lines[4]);
		assertTrue(out.toString().contains("java.lang.Exception: traced"));
		assertTrue(!out.toString().contains("silent"));
		assertTrue(err.toString().contains("told"));

		Object key = new Object();
		assertEquals(-1, DebuggerOutput.getTimeCount(key));
		DebuggerOutput.setTimeCount(key);
		assertTrue(DebuggerOutput.getTimeCount(key) >= 0);
	}
}
