package velrerix.hotline;

/**
 * A request waiting for its reply. The reader thread (or terminateAllTasks) locks it, then hands
 * it either the reply's data or an error; getData blocks until one of them arrives.
 */
class HLTask
{
	/**
	 * The transaction type of the request, which tells the dispatcher how to read the reply.
	 */
	int type;
	/**
	 * When true, the task is dropped as soon as its reply is dispatched, and waitFor refuses it.
	 */
	boolean disposeWhenReceived;
	private boolean locked = false;
	private boolean done = false;
	private Object data;
	private HLException error;
	
	HLTask(int type, boolean disposeWhenReceived)
	{
		this.type = type;
		this.disposeWhenReceived = disposeWhenReceived;
	}
	
	synchronized void lock()
	{
		locked = true;
	}
	
	synchronized boolean isLocked()
	{
		return locked;
	}
	
	/**
	 * null is a valid reply.
	 */
	synchronized void setData(Object o)
	{
		data = o;
		done = true;
		notifyAll();
	}
	
	synchronized void setError(HLException e)
	{
		error = e;
		done = true;
		notifyAll();
	}
	
	/**
	 * Blocks until the reply or an error arrived.
	 * @throws HLException the error the task was ended with.
	 */
	synchronized Object getData() throws HLException, InterruptedException
	{
		while (!done)
			wait();
		if (error != null)
			throw error;
		return data;
	}
	
	public String toString()
	{
		return "HLTask[type=" + type + (locked ? ", locked" : "") + (done ? ", done" : "") + "]";
	}
}
