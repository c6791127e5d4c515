package velrerix.hotline;

import java.io.DataInputStream;
import java.io.IOException;

import velrerix.utils.DebuggerOutput;

/**
 * Thread that reads packets from the hotline client's connection and
 * dispatches them. Replies to file transfer tasks are dispatched in a
 * separate thread.
 */
class ReaderThread extends Thread {

	ReaderThread(HLClient h, DataInputStream in) {
		hlc = h;
		input = in;
		DebuggerOutput.debug("ReaderThread[" + this + "] created");
	}
	
	HLClient hlc;
	DataInputStream input;
	HLProtocol.Packet packet;
	
	public void run() {
		DebuggerOutput.debug("ReaderThread[" + this + "]: running");
		
		String reason=null;
		boolean terminate=false;
		
		try {
			while(true) {
				if( isInterrupted() ) {
					break;
				}
				
				// Blocks until a whole packet is read; an IOException ends the loop.
				packet = hlc.hlp.new Packet(input);
				
				// Waits here while setBlocked(true) is in effect, before dispatching the packet.
				honourBlock();
				
				DebuggerOutput.debug("ReaderThread: got packet " + packet.toString());

				// 65536: reply to a task sent by this client
				if(packet.header.id != 65536) {

					DebuggerOutput.debug("ReaderThread[" + this + "]: dispatching...");
					
					hlc.hlr.dispatch(packet);
					
					continue;
				}
				
				// Replies whose task cannot be locked are dropped.
				if(!hlc.lockTask(packet.header.trans)) {
					
					DebuggerOutput.debug("ReaderThread[" + this + "]: task[" + packet.header.trans + "]: cannot lock, will not dispatch.");

					continue;
				}
				
				HLTask t = hlc.getTask(packet.header.trans);
				
				// 202 and 203: file transfer tasks
				if(t.type == 202 || t.type == 203) {

					DebuggerOutput.debug("ReaderThread[" + this + "]: task[" + packet.header.trans + "]: " +
"dispatching file transfer in separate thread.");
					
					// Runs in its own thread so the reader keeps taking other packets during the
					// transfer.
					FileTransferThread ft = new FileTransferThread(hlc, packet);
					ft.start();
				} else {
					
					DebuggerOutput.debug("ReaderThread[" + this + "]: task[" + packet.header.trans + "]: dispatching...");
					
					hlc.hlr.dispatch(packet);
				}
			}
		} catch(IOException ioe) {
			terminate = true;
			// An IOException after an interrupt counts as a requested close, so no reason is kept.
			if(!isInterrupted()) {
				reason = ioe.getMessage();
				new Error("The connection with " + hlc.getServerName() + " has been deactivated.");
			}
		} catch(Exception e) {
			terminate = true;
			reason = e.getMessage();
			
			e.printStackTrace();
		} finally {
			if(terminate) {
				// Pending tasks end with this reason, which may be null. After an interrupt, close()
				// ends them with "connection closed" instead.
				if(!isInterrupted())
					hlc.terminateAllTasks(reason);
				
				// Listeners hear of the disconnect only when the thread was not interrupted.
				if(!isInterrupted()) {
					DebuggerOutput.debug("ReaderThread[" + this + "]: calling fireDisconnect ...");
					hlc.fireDisconnect(reason);
				}
			}
		}
		
		DebuggerOutput.debug("ReaderThread[" + this + "] exiting");
	}
	
	boolean blocked = false;
	
	/**
	 * Clearing the flag wakes the reader waiting in honourBlock.
	 */
	synchronized void setBlocked(boolean b) {
		blocked = b;
		if(!blocked)
			notify();
	}
	
	/**
	 * An interrupt while waiting reaches the generic handler in run, which ends every task.
	 */
	void honourBlock() throws InterruptedException {
		if(blocked) {
			DebuggerOutput.debug("ReaderThread[" + this + "]: waiting for unblock");
			synchronized(this) {
				while(blocked)
					wait();
			}
		}
	}
}
