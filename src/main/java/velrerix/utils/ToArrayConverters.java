package velrerix.utils;

/** 
 * The ToArrayConverters class for converting between other primitive
 * data types, mainly byte[] and int or long. 
 * 
 */
public class ToArrayConverters
{
	/** 
	 * longToByteArray Converts a long to a byte array.
	 * @param l long to convert
	 * @return byte array of the long	 
	 */
	public static byte[] longToByteArray(long l)
	{   	    	
		byte[] b = new byte[8];
									
		// Big-endian, most significant byte first: 0x0102 gives {0,0,0,0,0,0,1,2}.
		b[0] = (byte)((l >>> 56) & 0xFF);    
		b[1] = (byte)((l >>> 48) & 0xFF);
		b[2] = (byte)((l >>> 40) & 0xFF);
		b[3] = (byte)((l >>> 32) & 0xFF);
		b[4] = (byte)((l >>> 24) & 0xFF);    
		b[5] = (byte)((l >>> 16) & 0xFF);    
		b[6] = (byte)((l>>> 8) & 0xFF);   
		b[7] = (byte)(l & 0xFF);   	
		    
		return b;
	}

	/** 
	 * intToCharArray Converts a int to a char array.
	 * @param l int to convert
	 * @return char array of the int	 
	 */
	public static char[] intToCharArray(int l)
	{   	
		char[] c = new char[4];
		
		// Each char holds one byte value 0..255, big-endian: 258 gives {0,0,1,2}.
		c[0] = (char)((l >> 24) & 0x0ff);
		c[1] = (char)((l >> 16) & 0x0ff);
		c[2] = (char)((l >> 8) & 0x0ff);
		c[3] = (char)(l & 0x0ff);
		
		return c;
	}
	
	/** 
	 * intToByteArray Converts a int to a byte array.
	 * @param l int to convert
	 * @return byte array of the int	 
	 */
	public static byte[] intToByteArray(int l)
	{   	
		byte[] b = new byte[4];

		// The & 0x0ff drops the bits >> copies in from the sign, so -1 gives four 0xFF bytes.
		b[0] = (byte)((l >> 24) & 0x0ff);
		b[1] = (byte)((l >> 16) & 0x0ff);
		b[2] = (byte)((l >> 8) & 0x0ff);
		b[3] = (byte)(l & 0x0ff);

		return b;
	}
		
	/** 
	 * shortToByteArray Converts the low 16 bits of an int to a byte array.
	 * @param l int to convert
	 * @return byte array of the short		 
	 */
	public static byte[] shortToByteArray(int l)
	{   	
		byte[] b = new byte[2];

		// Only the low 16 bits are kept: 0x12345 gives {0x23,0x45}.
		b[0] = (byte)((l >> 8) & 0x0ff);
		b[1] = (byte)(l & 0x0ff);

		return b;
	}
	
	/** 
	 * charToByteArray Converts a char to a byte array.
	 * @param l char to convert
	 * @return byte array of the char
	 */
	public static byte[] charToByteArray(char l)
	{   	
		byte[] b = new byte[2];
				
		b[0] = (byte)((l >> 8) & 0x0ff);
		b[1] = (byte)(l & 0x0ff);
				
		return b;
	}
	
	/** 
	 * byteArrayToLong Converts a byte array  to a long.
	 * @param b byte [] to convert
	 * @return long of bytes	 
	 */
	public static long byteArrayToLong(byte[] b)
	{
		// A shorter array is read as the low bytes with zero high bytes, so {1,0} gives 256 and an
		// empty array gives 0.
		if (b.length >= 9)
			throw new IllegalArgumentException("byteArrayToLong requires <9 byte arrays");
			
		long val = 0;
		int shift = 0;
		long mask = 255;
			
		for (int i=b.length; i > 0; i--)
		{
			// The mask drops the sign extension of the widened byte, so {-1} gives 255, not -1.
			val |= (((long)b[i-1] << shift) & mask);
			shift += 8;
			mask <<= 8;
		}		
								
		return val;
	}
	
	/** 
	 * byteArrayToInt Converts a byte array to an integer.
	 * @param b byte [] to convert
	 * @return int of bytes
	 */
	public static int byteArrayToInt(byte[] b)
	{
		if (b.length >= 5)
			throw new IllegalArgumentException("byteArrayToLong requires <5 byte arrays");
			
		int val = 0;
		int shift = 0;
		int mask = 255;
			
		for (int i=b.length; i > 0; i--)
		{
			val |= (((int)b[i-1] << shift) & mask);
			shift += 8;
			mask <<= 8;
		}		
								
		return val;
	}		
	
	/** 
	 * byteArrayToShort Converts a byte array to an short.
	 * @param b byte[] array to convert
	 * @return short of bytes
	 */
	public static short byteArrayToShort (byte[] b)
	{
		if (b.length != 2)
			throw new IllegalArgumentException("byte_array_to_short requires 2 byte array");

		// Cast to short, so the top bit becomes the sign: {0x80,0} gives -32768, while
		// byteArrayToInt gives 32768 for the same bytes.
		return (short) (((short)b[1] & 0x00FF) | ((short)(b[0] << 8) & 0x00FF00));
	}
	
	/** 
	 * swapByteArray Swaps a byte array from front to back	 
	 * @param b byte [] to swap
	 * @return new byte[] in reverse order
	 */
	public static byte[] swapByteArray (byte[] b)
	{
		// Writes into a new array; the input is left unchanged.
		byte[] b2 = new byte[b.length];
		
		for (int i=0; i < b.length; i++)
		{
			b2[b.length-1-i] = b[i];
		}
		
		return b2;
	}

	
	/** 
	 * byteArrayToRelevantNumber Converts a byte array  to 
	 * a long, int or short depending on how many bytes are in the array,
	 * returned as an int.
	 * @param barray byte [] to convert
	 * @return value of bytes, or -1 for unsupported lengths
	 * @see #byteArrayToInt
	 * @see #byteArrayToLong
	 * @see #byteArrayToShort
	 */
	public static int byteArrayToRelevantNumber(byte[] barray)
	{
		int value;
		
		switch (barray.length)
		{
			// Goes through short, so {-1,-1} gives -1 rather than 65535.
			case 2:
				value = byteArrayToShort(barray);
				break;
	
			case 4:
				value = byteArrayToInt(barray);
				break;
	
			// Narrowing to int keeps only the last four bytes of the array.
			case 8:
				value = (int) byteArrayToLong(barray);
				break;
				
			default: // unsupported length
				value = -1;
		}	
		return value;
	}	
}
