package velrerix.hotline;

import java.io.PipedInputStream;

/**
 * Holds the state of a Hotline fork transfer.
 */
class Transfer {
	/**
	 * Local and remote sizes are kept separately for the data fork and the resource fork.
	 */
	public long local_data_size;
	public long local_rsrc_size;
	public long remote_data_size;
	public long remote_rsrc_size;
	public String name;
	public int forkOrFile;
	public String remote;
	public PipedInputStream inputPipe;
}
