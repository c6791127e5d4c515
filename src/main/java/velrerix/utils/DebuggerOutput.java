package velrerix.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Console debugging helpers that only print while debugging is on.
 */
public final class DebuggerOutput 
{
	/**
	 * Created on the first setTimeCount call; keys match by equals and hashCode, so equal objects
	 * share one start time.
	 */
	private static Map timeStampTable;
	/**
	 * The print methods read this on every call, so setEnabled or a direct write takes effect at
	 * once; the timing methods ignore it.
	 */
	public static boolean on = true;
	private static boolean stackTraceInvoked = false;
	
	/**
	 * Dump a string to System.out when debugging is on
	 * @param str String to dump
	 * @see velrerix.utils.DebuggerOutput
	 */
	public static final void debug(String str)
	{
		if (on)
			System.out.println(str);
	}
	
	/**
	 * Prints the stack trace of an exception to System.out when debugging is on.
	 * @param e Exception to dump
	 * @see velrerix.utils.DebuggerOutput
	 */
	public static final void stackTrace(Exception e)
	{
		if (on)
			e.printStackTrace(System.out);
	}
	
	/**
	 * Registers a time object
	 * @param o to running time count of
	 */
	public static void setTimeCount(Object o)
	{
		if (timeStampTable == null) 
		{
			timeStampTable = new HashMap();
		}
		// Registering the same object again restarts its count.
		timeStampTable.put(o, new Long(System.currentTimeMillis()));		
	}
	
	/**
	 * Gets the running time of an object
	 * @param o Previously registered object
	 * @return running time in milliseconds or -1 if object has not been 
	 * set.
	 * @see #setTimeCount
	 */
	public static long getTimeCount(Object o)
	{
		if (timeStampTable != null) 
		{
			Long start = (Long) timeStampTable.get(o);
			if (start != null)
			{
				long timeA = start.longValue();
				long timeB = System.currentTimeMillis();
				return timeB - timeA;
			}
		}
		// Returned both when nothing was ever registered and when this object was not.
		return -1;
	}
	
	/**
	 * Displays a byte array as space-separated hex strings such:
	 * 	"first byte" "second byte" etc...
	 * @param b byte array
	 */
	public static final void putHexString(byte[] b)
	{
		if (!on) return;
		StringBuffer sb = new StringBuffer();
		sb.append("DebuggerOutput: to Hex Strings [");

		for (int a=0; a < b.length; a++)	
		{
			sb.append(Integer.toHexString(0x000000FF & b[a]));
			sb.append(" ");
		}
		sb.setLength(sb.length()-1); //trim last " "
		sb.append("]");
		System.out.println(sb.toString());
	}
	
	/**
	 * Informs you (as DebuggerOutput) of anything
	 * @param str what it is communicating
	 */
	public static final void tell(String str)
	{
		if (on) 
		{
			try 
			{
				// Throwing and catching here only builds a trace that shows the caller; unlike the
				// other methods it prints to System.err.
				throw new DebuggerException(str);
			} catch (DebuggerException e) {
				e.printStackTrace();				
			}			
		}
	}
	
	/**
	 * Displays a byte array as rows of cols hex bytes followed by
	 * their printable characters ("." for control characters).
	 * @param b byte array
	 * @param cols bytes per row
	 */
	public static final void dumpBytes(byte[] b, int cols)
	{
		if (!on) return;
		int i, j;
		
		// cols must be positive, since zero makes the division throw ArithmeticException.
		for (i=0; i < (b.length / cols) + 1; i++)
		{
			int spaceOutCount = cols;

			for (j=0; j < cols; j++)
			{
				if (((i*cols)+j) < b.length)
				{
					// Masking turns negative bytes into 0..255, so -1 prints as "ff"; prepad with
					// length 1 pads "a" to " a", keeping every byte two characters plus a space
					// wide.
					System.out.print(TextUtils.prepad(Integer.toHexString(0x000000FF& b[(i*cols)+j]), 1) + " ");
					spaceOutCount--;
				}
			}
			// Each byte missing from a short last row is filled with three spaces, so the
			// character column still lines up.
			if (spaceOutCount > 0)
			{
				while (spaceOutCount > 0)
				{
					System.out.print("   ");
					spaceOutCount--;
				}
			}
			System.out.print(" ");
			
			for (j=0; j < cols; j++)
			{
				if (((i*cols)+j) < b.length)
				{
					if (!Character.isISOControl((char)(0x000000FF & b[(i*cols)+j])))
						System.out.print(((char)(0x000000FF & b[(i*cols)+j])));
					else
						System.out.print(".");
				}
			}
			System.out.println();
		}
	}
	
	/**
	 * Turns on and off debugging output.
	 * @param b on or off
	 * @see velrerix.utils.DebuggerOutput
	 */
	public static void setEnabled(boolean b)
	{
		on = b;
		// Printed only when switching on, since debug is silent once off.
		if (on) debug("Debugging output turned on");
	}
}
