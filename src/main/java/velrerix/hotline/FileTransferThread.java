package velrerix.hotline;

/**
 * Dispatches a file-transfer reply packet in its own thread.
 */
class FileTransferThread extends Thread {
	
	/**
	 * Names the thread after the packet's task and runs it at minimum priority.
	 */
	FileTransferThread(HLClient hlc, HLProtocol.Packet p) {
		this.hlc = hlc;
		packet = p;
		
		// The name carries the transaction number; task 7 gives FileTransferThread[task[7]].
		setName("FileTransferThread[task["+p.header.trans+"]]");
		// Lowest priority, so transfers yield to the reader thread.
		setPriority(Thread.MIN_PRIORITY);
	}
	
	HLClient hlc;
	HLProtocol.Packet packet;
	
	public void run() {
		hlc.hlr.dispatch(packet);
	}
}
