/*
 * Repeatedly sleeps for the wait time, then, while connected and not stopped, builds a packet of
 * the given type with a new transaction number, passes it to createTask and writes it to the
 * output.
 */
package velrerix.hotline;

import java.io.IOException;

public class PeriodicalPacketSender extends Thread {
	long waitingTime;
	int type;
	HLProtocol.DataComponent[] dataComponents;
	HLClient hlc;
	boolean destroyOrder = false;
	
	public PeriodicalPacketSender(HLClient hlc, int type, HLProtocol.DataComponent[] components, long waitingTime) {
		this.hlc = hlc;
		this.type = type;
		this.dataComponents = components;
		this.waitingTime = waitingTime;
	}
	
	/**
	 * Interrupting cuts the current sleep short, so the new interval starts at once.
	 */
	void setWait(long time) {
		if(isAlive()) {
			waitingTime = time;
			interrupt();
		}
	}
	
	public void destroy() {
		destroyOrder = true;
		interrupt();
	}
	
	public void run() {
		while(hlc.connected && !destroyOrder) {
			try {
				sleep(waitingTime);
				executeProcess();
			} catch(InterruptedException ignored) {
			}
		}
	}
	
	private void executeProcess() {
		if(hlc.connected && !destroyOrder) {
			HLProtocol.Packet packet = hlc.hlp.new Packet(type, hlc.nextTrans(), dataComponents);
			try {
				hlc.createTask(packet, true);
				packet.write(hlc.output);
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
}
