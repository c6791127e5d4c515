package velrerix.utils;

/**
 * DebuggerException class
 */
class DebuggerException extends Exception
{
	/**
	 * Creates the exception with the given message.
	 */
	DebuggerException (String str)
	{
		// Only the message is kept; tell in DebuggerOutput throws and catches these to get a stack
		// trace.
		super(str);
	}
}
