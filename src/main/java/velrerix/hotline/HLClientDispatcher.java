/*
 * Turns packets received from the server into calls on the client's listeners and into results for
 * pending tasks. dispatch routes each packet by its header id. Most packets go straight to a
 * handler. Id 65536 goes to dispatchTask, which finds the task by the packet's trans number and
 * picks a parser by the task's type. Each handler walks the packet's components, keeps the last
 * value of each type it knows, decodes text with hlc.encoding and calls every listener in hlc.hle.
 * The agreement flags are shared with a thread blocked in waitForAgreement, and the synchronized
 * methods use this object's monitor.
 */
package velrerix.hotline;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.ToArrayConverters;

/**
 * this dispatcher class dispatches incoming packets to
 * events sent to all HLClientListener objects listening
 * to the HLClient
 */
public class HLClientDispatcher {

	/**
	 * Set to true by dispatchAgreement when an agreement text component arrives, and cleared by
	 * notifyAgreementReceived; waitForAgreement blocks only while it is true.
	 */
	boolean waitNoTimeLimit;
    /**
     * True only while a thread is inside waitForAgreement's waiting section, so
     * notifyAgreementReceived calls notify only when a waiter may exist.
     */
    boolean waitingAgree;
	/**
	 * Starts true, so a server that sends no agreement text counts as accepted; one listener
	 * refusing the text sets it false, and notifyAgreementReceived then tells every listener to
	 * disconnect.
	 */
	boolean agreementAccepted = true;
	/**
	 * Once set by notifyAgreementAborted it is never cleared here, so every later waitForAgreement
	 * call throws at once.
	 */
	boolean agreementAborted = false;
	/**
	 * Set only by notifyAgreementReceived, and only while the agreement is not aborted.
	 */
	boolean agreementReceived = false;

	HLClient hlc;
	/**
	 * Used here only as the outer instance for building FileInfo and AccountInfo objects; text
	 * decoding uses hlc.encoding instead.
	 */
	HLProtocol hlp;

	/**
	 * Shares the client's own protocol object.
	 */
	HLClientDispatcher(HLClient h) {
		this.hlc = h;
		this.hlp = hlc.getHLProtocol();
	}

	/**
	 * Builds a separate protocol object for the given encoding; the handlers still decode text
	 * with hlc.encoding.
	 */
	HLClientDispatcher(HLClient h, String encoding) {
		this.hlc = h;
		hlp = new HLProtocol(encoding);
	}

	/**
	 * dispatch to appropiate handler
	 */
	public void dispatch(HLProtocol.Packet packet) {
		try {
			// Ids with no case fall to the default branch and are only logged in hexadecimal, so a
			// new packet kind needs its own case here.
			switch (packet.header.id) {
				case 104:
					dispatchMessage(packet);
					break;

				case 106:
					dispatchChat(packet);
					break;

				case 113:
					dispatchPrivateChatInvite(packet);
					break;

				case 117:
					dispatchPrivateChatUserChange(packet);
					break;

				case 118:
					dispatchPrivateChatUserLeave(packet);
					break;

				case 119:
					dispatchPrivateChatSubject(packet);
					break;

				case 301:
					dispatchUserChange(packet);
					break;

				case 302:
					dispatchUserLeave(packet);
					break;

				case 102:
					dispatchNewsPost(packet);
					break;

				case 211:
					dispatchTransferQueuePos(packet);
					break;

				case 109:
					dispatchAgreement(packet);
					break;

				case 354:
					dispatchAccountInfo(packet);
					break;

					// replies are handled by retrieving
					// the refnum task from the task table
				case 65536:
					// Every reply arrives with this one id whatever request it answers; the stored
					// task's type decides how it is parsed.
					dispatchTask(packet);
					break;

				default:
					DebuggerOutput.debug("dispatch: unknown header type: 0x" + Integer.toHexString(packet.header.id));
			}
		}
		catch (IOException e) {
			// Exceptions from any handler stop here and are only logged, so dispatch never throws
			// and the rest of a failing packet is dropped.
			DebuggerOutput.stackTrace(e);
		} catch (HLTaskNotFoundException e) {
			DebuggerOutput.stackTrace(e);
		} catch (Exception e) {
			// Any other exception, such as a failed component cast inside a handler, is printed
			// rather than rethrown.
			e.printStackTrace();
		}

	}

	/**
	 * Reports a member's details in a private chat; fields missing from the packet are passed as 0
	 * or an empty name.
	 */
	void dispatchPrivateChatUserChange(HLProtocol.Packet packet) throws IOException {

		int icon = 0, sock = 0, color = 0, pcref = 0;
		byte[] nick = new byte[0];

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 102:
					nick = dh.data;
					break;

				case 103:
					sock = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 104:
					icon = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 112:
					color = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 114:
					pcref = ToArrayConverters.byteArrayToInt(dh.data);
					break;

			}
		}

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		// Listeners are called one after another on this thread, so a slow listener delays the
		// rest of this dispatch.
		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handlePrivateChatUserChange(pcref, sock, new String(nick, hlc.encoding), icon, color);
		}

	}

	/**
	 * Reports a user leaving a private chat; a missing socket or reference component is passed as
	 * 0.
	 */
	void dispatchPrivateChatUserLeave(HLProtocol.Packet packet) throws IOException {

		int sock = 0, pcref = 0;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 103:
					sock = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 114:
					pcref = ToArrayConverters.byteArrayToInt(dh.data);
					break;

			}
		}

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handlePrivateChatUserLeave(pcref, sock);
		}

	}

	/**
	 * A missing subject component gives listeners an empty string.
	 */
	void dispatchPrivateChatSubject(HLProtocol.Packet packet) throws IOException {

		int pcref = 0;
		byte[] subject = new byte[0];

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 114:
					pcref = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 115:
					subject = dh.data;
					break;
			}
		}

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handlePrivateChatSubject(pcref, new String(subject, hlc.encoding));
		}
	}

	void dispatchPrivateChatInvite(HLProtocol.Packet packet) throws IOException {

		int sock = 0, pcref = 0;
		byte[] nick = new byte[0];

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 102:
					nick = dh.data;
					break;

				case 103:
					sock = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 114:
					pcref = ToArrayConverters.byteArrayToInt(dh.data);
					break;

			}
		}

		// nick starts as an empty array, so listeners are called even without a name component and
		// receive an empty name.
		if (nick != null) {
			// notify all listeners
			Enumeration en = hlc.hle.elements();

			while (en.hasMoreElements()) {
				((HLClientListener) en.nextElement()).handlePrivateChatInvite(pcref, sock, new String(nick, hlc.encoding));
			}
		}

	}

	/**
	 * Parses the reply to a private chat creation task; listeners receive the values, and
	 * dispatchTask stores the null return as the task's result.
	 */
	Object dispatchPrivateChatCreate(HLProtocol.Packet packet) throws IOException {

		int sock = 0, pcref = 0, icon = 0, color = 0;
		byte[] nick = new byte[0];

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 102:
					nick = dh.data;
					break;

				case 103:
					sock = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 114:
					pcref = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 104:
					icon = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 112:
					color = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				default:
					// Unknown components are logged but do not stop parsing.
					DebuggerOutput.debug("dispatchPrivateChatCreate: unknown dh type: " + dh.type);
			}
		}

		DebuggerOutput.debug("calling listener for private chat create");
		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handlePrivateChatCreate(pcref, sock, new String(nick, hlc.encoding), icon, color);
		}

		return null;
	}

	/**
	 * Gathers every user entry of the join reply in packet order; the same array goes to listeners
	 * with the trans number and becomes the task's result.
	 */
	Object dispatchPrivateChatJoin(HLProtocol.Packet packet) throws IOException {

		HLProtocol.UserListComponent[] userlistcompa;
		Vector userV = new Vector();

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 300:
					// A component of type 300 must be a UserListComponent, or this cast throws and
					// dispatch logs the exception.
					userV.addElement((HLProtocol.UserListComponent) dh);
					break;

				default:
					DebuggerOutput.debug("dispatchPrivateChatJoin: unknown dh type: " + dh.type);
			}
		}

		userlistcompa = new HLProtocol.UserListComponent[userV.size()];

		for (int i = 0; i < userV.size(); i++) {
			userlistcompa[i] = (HLProtocol.UserListComponent) userV.elementAt(i);
		}

		// The entries were already copied into the array, so emptying the vector does not change
		// what listeners receive.
		userV.removeAllElements();

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handlePrivateChatJoin(packet.header.trans, userlistcompa);
		}

		return userlistcompa;
	}

	/**
	 * Reference 0 selects the public chat handlers; any other reference goes to handlePrivateChat
	 * with that reference.
	 */
	void dispatchChat(HLProtocol.Packet packet) throws IOException {

		// msg starts as an empty array rather than null, so a packet with no text component still
		// delivers an empty line.
		byte[] msg = new byte[0];
		int pcref = 0;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 101:
					msg = dh.data;
					break;

				case 114:
					pcref = ToArrayConverters.byteArrayToInt(dh.data);
					break;
			}
		}

		if (msg != null) {

			if (pcref == 0) {
				// notify all listeners
				Enumeration en = hlc.hle.elements();

				while (en.hasMoreElements()) {
					HLClientListener cl = (HLClientListener) en.nextElement();

					// The text is decoded again for each listener.
					String chat = new String(msg, hlc.encoding);

					cl.handleChat(chat);

					// A line containing "<ver>" anywhere, for example "a <ver> b", makes the same
					// listener also get handleVer, right after handleChat.
					if (chat.indexOf("<ver>") != -1) {
						cl.handleVer();
					}
				}
			} else {
				// notify all listeners
				Enumeration en = hlc.hle.elements();

				while (en.hasMoreElements()) {
					((HLClientListener) en.nextElement()).handlePrivateChat(pcref, new String(msg, hlc.encoding));
				}
			}
		}
	}

	/**
	 * A message with no nick component goes to handleAdministratorMessage; otherwise socket, nick
	 * and text go to handleMessage, with a missing socket passed as 0.
	 */
	void dispatchMessage(HLProtocol.Packet packet) throws IOException {


		byte[] msg = new byte[0];
		byte[] nick = null;
		int sock = 0;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 101:
					msg = dh.data;
					break;

				case 102:
					nick = dh.data;
					break;

				case 103:
					sock = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				default:
					DebuggerOutput.debug("dispatchMessage: unknown dh.type: 0x" + Integer.toHexString(dh.type));
			}
		}

		if (nick == null) { // administrator message
			Enumeration en = hlc.hle.elements();

			while (en.hasMoreElements()) {
				((HLClientListener) en.nextElement()).handleAdministratorMessage(new String(msg, hlc.encoding));
			}

		} else { // message frome somebody

			// notify all listeners
			Enumeration en = hlc.hle.elements();

			while (en.hasMoreElements()) {
				((HLClientListener) en.nextElement()).handleMessage(sock, new String(nick, hlc.encoding), new String(msg, hlc.encoding));
			}

		}
	}

	/**
	 * Reports a transfer's queue position only when both the reference and the position arrived.
	 */
	void dispatchTransferQueuePos(HLProtocol.Packet packet) throws IOException {

		int ref = -1, queuepos = -1;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 107:
					ref = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 116:
					queuepos = ToArrayConverters.byteArrayToInt(dh.data);
					break;
			}
		}

		// -1 marks an absent value: a packet with reference 5 but no type 116 component leaves
		// queuepos at -1, and no listener is called.
		if (ref != -1 && queuepos != -1) {

			// notify all listeners
			Enumeration en = hlc.hle.elements();

			while (en.hasMoreElements()) {
				((HLClientListener) en.nextElement()).handleTransferQueuePosition(ref, queuepos);
			}
		}
	}

	Object dispatchFileGet(HLProtocol.Packet packet) throws IOException {

		// placeholder

		return null;
	}

	/**
	 * Collects the file entries of a list reply, passes them to listeners with the trans number
	 * and returns them as the task's result.
	 */
	Object dispatchFileList(HLProtocol.Packet packet) throws IOException {

		HLProtocol.FileListComponent[] filela;
		Vector fileV = new Vector();

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 200:
					// Inserting at index 0 reverses the order, so components A, B, C arrive become
					// the array C, B, A.
					fileV.insertElementAt((HLProtocol.FileListComponent) dh, 0);
					break;
			}
		}

		filela = new HLProtocol.FileListComponent[fileV.size()];

		for (int i = 0; i < fileV.size(); i++) {
			filela[i] = (HLProtocol.FileListComponent) fileV.elementAt(i);
		}

		fileV.removeAllElements();

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handleFileList(packet.header.trans, filela);
		}

		return filela;
	}

	/**
	 * Every component is cast to NewsBundleListComponent before its type is checked, so the reply
	 * must hold only that kind. Only type 323 entries are kept, in packet order, and no listener
	 * is called.
	 */
	Object dispatchNewsBundleList(HLProtocol.Packet packet) throws IOException {

		Vector listVector = new Vector();  // to store the newsbundlelistcomponents

		HLProtocol.NewsBundleListComponent tempComp;

		while (packet.hasMoreComponents()) {  // continue until packet's components are exhausted
			tempComp = (HLProtocol.NewsBundleListComponent) packet.nextComponent();  // get the next component;

			switch (tempComp.type) {  // check the component's type

				case 323:
					listVector.addElement(tempComp);  // add server's return component to the vector
					break;
			}
		}

		// convert vector to array
		HLProtocol.NewsBundleListComponent[] retArray = new HLProtocol.NewsBundleListComponent[listVector.size()];

		for (int count = 0; count < listVector.size(); count++) {

			retArray[count] = (HLProtocol.NewsBundleListComponent) listVector.elementAt(count);
		}

		return retArray;
	}

	/**
	 * Returns the next component unparsed as the result, without checking hasMoreComponents and
	 * without calling listeners.
	 */
	protected Object dispatchNewsThreadList(HLProtocol.Packet packet) throws IOException {

		return packet.nextComponent();
	}

	/**
	 * Returns the article text of the last type 333 component, or null when none came; no listener
	 * is notified.
	 */
	protected Object dispatchNewsArticle(HLProtocol.Packet packet) throws IOException {

		String article = null;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dc = packet.nextComponent();

			switch (dc.type) {
				case 333:
					article = ((HLProtocol.NewsArticleComponent) dc).article;
					break;

				default:
					DebuggerOutput.debug("dispatchNewsArticle: Unsupported dc.type: " + dc.type);
			}
		}

		return article;
	}

	/**
	 * Turns a reply into a result for its task. The task is finished in the finally block, so it
	 * completes even when a parser throws.
	 */
	void dispatchTask(HLProtocol.Packet packet) throws IOException, HLTaskNotFoundException {

		HLTask task = hlc.getTask(packet.header.trans);

		Object resultValue = null;

		try {
			// handle errors

			if (packet.header.isError == 1) {
				// Default text used when an error reply carries no type 100 component.
				String error = "Unspecified error.";

				while (packet.hasMoreComponents()) {
					HLProtocol.DataComponent dh = packet.nextComponent();

					switch (dh.type) {
						case 100:
							error = new String(dh.data, hlc.encoding);
							break;
					}
				}

				resultValue = error;
			} else {
				// The task's type, not anything in the packet, selects the parser; a type with no
				// case leaves resultValue null and is only logged.
				switch (task.type) {

					case 107:
						// The login reply only updates the client and its listeners, so the task's
						// result stays null.
						dispatchLogin(packet);
						break;

					case 101:
						resultValue = dispatchNews(packet);
						break;

					case 303:
						resultValue = dispatchUserInfo(packet);
						break;

					case 112:
						resultValue = dispatchPrivateChatCreate(packet);
						break;

					case 115:
						resultValue = dispatchPrivateChatJoin(packet);
						break;

					case 200:
						resultValue = dispatchFileList(packet);
						break;

					case 202:
						resultValue = dispatchFileGet(packet);
						break;

					case 203:
						// Tasks of type 203 complete with no data.
						break;

					case 300:
						resultValue = dispatchUserList(packet);
						break;

					case 206:
						resultValue = dispatchFileInfo(packet);
						break;

					case 371:
						resultValue = dispatchNewsThreadList(packet);
						break;

					case 400:
						resultValue = dispatchNewsArticle(packet);
						break;

					case 370:
						resultValue = dispatchNewsBundleList(packet);
						break;

						// account
					case 352:
						resultValue = dispatchAccountInfo(packet);
						break;

					default:
						DebuggerOutput.debug("dispatchTask[" + packet.header.trans + "] task [" + packet.header.trans + "] undispatched: " + task);
				}
			}
		} finally {
			// The order matters: the result or error is set on the task first, then the task may
			// be disposed, and only then are listeners told. If a parser threw, resultValue is
			// still null, so setData(null) runs before the exception reaches dispatch.
			if (packet.header.isError == 1) {
				// The error text collected above becomes the exception's message.
				task.setError(new HLTaskErrorException((String) resultValue));
			} else {
				task.setData(resultValue);
			}

			// Disposal depends only on the task's own flag.
			if (task.disposeWhenReceived) {
				DebuggerOutput.debug("dispatchTask: task[" + packet.header.trans + "]: disposing task ...");
				hlc.disposeTask(packet.header.trans);
			}

			// Listeners get either handleTaskError with the text or handleTaskComplete, never
			// both.
			if (packet.header.isError == 1) { // there was an error
				// notify all listeners
				Enumeration en2 = hlc.hle.elements();

				while (en2.hasMoreElements()) {
					((HLClientListener) en2.nextElement()).handleTaskError(packet.header.trans, (String) resultValue);
				}
			} else {
				// notify all listeners
				Enumeration en = hlc.hle.elements();

				while (en.hasMoreElements()) {
					((HLClientListener) en.nextElement()).handleTaskComplete(packet.header.trans);
				}
			}

			DebuggerOutput.debug("dispatchTask: task[" + packet.header.trans + "]: dispatcher done.");
		}
	}

	/**
	 * Fields missing from the reply become empty strings and size 0. Created and modified default
	 * to the time of parsing, because both calendars start as Calendar.getInstance().
	 */
	Object dispatchFileInfo(HLProtocol.Packet packet) throws IOException {
		byte[] icon = new byte[0];
		byte[] type = new byte[0];
		byte[] creator = new byte[0];
		byte[] name = new byte[0];
		byte[] comment = new byte[0];
		long size = 0;
		Calendar created = Calendar.getInstance();
		Calendar modified = Calendar.getInstance();

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 213:
					icon = dh.data;
					break;

				case 201:
					name = dh.data;
					break;

				case 210:
					comment = dh.data;
					break;

				case 207:
					size = ToArrayConverters.byteArrayToLong(dh.data);
					break;

				case 205:
					type = dh.data;
					break;

				case 206:
					creator = dh.data;
					break;

				case 208:
					// Date components arrive already parsed, so their Calendar is taken as is.
					created = ((HLProtocol.DateComponent) dh).date;
					break;

				case 209:
					modified = ((HLProtocol.DateComponent) dh).date;
					break;
			}
		}

		// FileInfo is created through hlp because it is an inner class of HLProtocol.
		HLProtocol.FileInfo info = hlp.new FileInfo();
		info.icon = new String(icon, hlc.encoding);
		info.type = new String(type, hlc.encoding);
		info.creator = new String(creator, hlc.encoding);
		info.name = new String(name, hlc.encoding);
		info.comment = new String(comment, hlc.encoding);
		info.size = size;
		info.created = created;
		info.modified = modified;

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handleFileInfo(packet.header.trans, info);
		}

		return info;
	}

	/**
	 * Used both for account packets the server sends on its own and for replies to tasks of type
	 * 352; the same AccountInfo goes to listeners and back as the result.
	 */
	Object dispatchAccountInfo(HLProtocol.Packet packet) throws IOException {
		byte[] nick = new byte[0];
        byte[] password = new byte[0];
        byte[] login = new byte[0];
        long access = 0;


		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

            // Components with null data are skipped, so their fields keep the empty or zero
            // defaults.
            if (dh.data != null) {

                switch (dh.type) {
                case 105:
                    // Login and password bytes pass through HLProtocol.invert before decoding,
                    // unlike the nick.
                    login = HLProtocol.invert(dh.data);
                    break;

                case 106:
                    password = HLProtocol.invert(dh.data);
                    break;

                case 110:
                    // The access bytes are reversed by swapByteArray before being read as a long.
                    access = ToArrayConverters.byteArrayToLong(ToArrayConverters.swapByteArray(dh.data));
                    break;

                case 102:
                    nick = dh.data;
                    break;

                }
			}
		}

        // The fifth constructor argument is left null.
        HLProtocol.AccountInfo account = hlp.new AccountInfo(new String(login, hlc.encoding),
                                             new String(nick, hlc.encoding),
                                             new String(password, hlc.encoding),
                                             access,
                                             null);

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handleAccountInfo(packet.header.trans, account);
		}

		return account;
	}

	/**
	 * Like dispatchFileList, it inserts at index 0 and so reverses the order: entries for users 1,
	 * 2, 3 come out as 3, 2, 1.
	 */
	Object dispatchUserList(HLProtocol.Packet packet) throws IOException {
		HLProtocol.UserListComponent[] userlistcompa;
		Vector userV = new Vector();

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 300:
					userV.insertElementAt((HLProtocol.UserListComponent) dh, 0);
					break;
			}
		}

		userlistcompa = new HLProtocol.UserListComponent[userV.size()];

		for (int i = 0; i < userV.size(); i++) {
			userlistcompa[i] = (HLProtocol.UserListComponent) userV.elementAt(i);
		}

		userV.removeAllElements();

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handleUserList(packet.header.trans, userlistcompa);
		}

		return userlistcompa;
	}

	/**
	 * Returns the decoded text of the last type 101 component, or null; listeners receive that
	 * same null.
	 */
	Object dispatchUserInfo(HLProtocol.Packet packet) throws IOException {
		String userinfo = null;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 101:
					userinfo = new String(dh.data, hlc.encoding);
					break;
			}
		}

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handleUserInfo(packet.header.trans, userinfo);
		}

		return userinfo;
	}

	/**
	 * Reports a user's socket, nick, icon and color; missing fields default to 0 and an empty
	 * nick.
	 */
	void dispatchUserChange(HLProtocol.Packet packet) throws IOException {
		int icon = 0, sock = 0, color = 0;
		byte[] nick = new byte[0];

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 102:
					nick = dh.data;
					break;

				case 103:
					sock = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 104:
					icon = ToArrayConverters.byteArrayToInt(dh.data);
					break;

				case 112:
					color = ToArrayConverters.byteArrayToInt(dh.data);
					break;
			}
		}

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handleUserChange(sock, new String(nick, hlc.encoding), icon, color);
		}
	}

	/**
	 * A packet with no socket component reports socket 0.
	 */
	void dispatchUserLeave(HLProtocol.Packet packet) throws IOException {
		int sock = 0;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 103:
					sock = ToArrayConverters.byteArrayToInt(dh.data);
					break;
			}
		}

		// notify all listeners
		Enumeration en = hlc.hle.elements();

		while (en.hasMoreElements()) {
			((HLClientListener) en.nextElement()).handleUserLeave(sock);
		}
	}

	void dispatchNewsPost(HLProtocol.Packet packet) throws IOException {
		String post = null;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 101:
					post = new String(dh.data, hlc.encoding);
					break;
			}
		}

		// A post with no text component is dropped without notifying anyone.
		if (post != null) {
			// notify all listeners
			Enumeration en = hlc.hle.elements();

			while (en.hasMoreElements()) {
				((HLClientListener) en.nextElement()).handleNewsPost(post);
			}
		}
	}

	/**
	 * Listeners are told only when a text component came; otherwise null is returned and becomes
	 * the task's result.
	 */
	Object dispatchNews(HLProtocol.Packet packet) throws IOException {
		String news = null;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 101:
					news = new String(dh.data, hlc.encoding);
					break;
			}
		}

		if (news != null) {

			// notify all listeners
			Enumeration en = hlc.hle.elements();

			while (en.hasMoreElements()) {
				((HLClientListener) en.nextElement()).handleNews(packet.header.trans, news);
			}
			return news;
		}
		return news;
	}

	/**
	 * waits for the server agreement, if one is pending without time limit
	 */
	synchronized void waitForAgreement()
		throws InterruptedException {
		// Checked first, so a caller never blocks after an abort.
		if (agreementAborted) {
			throw new InterruptedException("agreement aborted");
		}

		DebuggerOutput.debug("HLClientDispatcher: waiting for agreement ...");

        // Waits only while no agreement has been received and waitNoTimeLimit is true; with
        // waitNoTimeLimit false the method returns at once, even if no agreement has arrived.
        if ( !agreementReceived && !agreementAborted) {
            waitingAgree = true;

    		if (waitNoTimeLimit) {
    			// Releases the monitor until notifyAgreementReceived or notifyAgreementAborted
    			// calls notify.
    			wait();
    		}
            waitingAgree = false;
        }

		DebuggerOutput.debug("HLClientDispatcher.agreementReceived: " + agreementReceived);
		DebuggerOutput.debug("HLClientDispatcher.agreementAborted: " + agreementAborted);
		DebuggerOutput.debug("HLClientDispatcher.agreementAccepted: " + agreementAccepted);

		DebuggerOutput.debug("HLClientDispatcher: got agreement.");

		// Checked again after waking, so an abort that came during the wait is reported as an
		// InterruptedException.
		if (agreementAborted) {
			throw new InterruptedException("agreement aborted");
		}
	}

	/**
	 * notify that the agreement was aborted
	 */
	synchronized void notifyAgreementAborted() {
		agreementAborted = true;
		// Wakes one thread waiting on this object.
		notify();
	}

	/**
	 * notify that the agreeement was received
	 */
	synchronized void notifyAgreementReceived() {
		// After an abort, the received flag stays false and no waiter is woken here.
		if (!agreementAborted) {
			this.agreementReceived = true;
			waitNoTimeLimit = false;

            if (waitingAgree) {
    			DebuggerOutput.debug("HLClientDispatcher: Notify agreement received.");
    			notify();
            }
		}

		// Runs whatever the abort state: when any listener refused the agreement, every listener
		// gets handleDisconnect with null.
		if (!agreementAccepted) {
			// notify all listeners
			Enumeration en = hlc.hle.elements();
			while (en.hasMoreElements()) {
				((HLClientListener) en.nextElement()).handleDisconnect(null);
			}
		}
	}

	/**
	 * Handles the agreement packet. Its outcome lives only in the flags, and the finally block
	 * always calls notifyAgreementReceived, even if parsing throws.
	 */
	void dispatchAgreement(HLProtocol.Packet packet) throws IOException {
		try {
			if (packet.header.hc == 0) {
				DebuggerOutput.debug("HLClientDispatcher.dispatchAgreement: No agreement, treats as accepted.");
				// With hc of 0 the packet counts as accepted before any component is read.
				agreementAccepted = true;
			}

			while (packet.hasMoreComponents()) {
				HLProtocol.DataComponent dh = packet.nextComponent();

				switch (dh.type) {
					case 101:
						// Stays true only until the finally block calls notifyAgreementReceived,
						// so waitForAgreement blocks only if it runs while listeners handle the
						// text.
						waitNoTimeLimit = true;
						String agreement = new String(dh.data, hlc.encoding);

						Enumeration enumeration = hlc.hle.elements();
						while (enumeration.hasMoreElements()) {
							DebuggerOutput.debug("HLClientDispatcher: Agreement being handled...");
							HLClientListener listener = (HLClientListener) enumeration.nextElement();
							// Every listener is asked, even after one refuses; a single false
							// answer marks the agreement refused.
							if (!listener.handleAgreement(agreement))
								agreementAccepted = false;
						}

						break;

						// auto agree
					case 154:
						DebuggerOutput.debug("HLClientDispatcher: Agreement was automatically agreed.");
						// A later type 154 component overrides an earlier refusal by setting the
						// flag back to true.
						agreementAccepted = true;
						// The converted value is not kept.
						ToArrayConverters.byteArrayToInt(dh.data);
						break;
				}
			}
		} finally {
			notifyAgreementReceived();
		}
	}

	/**
	 * Parses the login reply. Type 160 sets the server version on the client, each type 162
	 * component sends the decoded server name to every listener, and other types are logged.
	 */
	void dispatchLogin(HLProtocol.Packet packet) throws IOException {
		DebuggerOutput.debug("HLClientDispather.dispatchLogin...");

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 160:
					hlc.setServerVersion(ToArrayConverters.byteArrayToInt(dh.data));
					break;

				case 162:
					DebuggerOutput.debug("HLClientDispather.dispatchLogin Server name was detected.");

					// notify all listeners
					Enumeration en = hlc.hle.elements();
					while (en.hasMoreElements()) {
						((HLClientListener) en.nextElement()).handleServerName(new String(dh.data, hlc.encoding));
					}
					break;

				default:
					DebuggerOutput.debug("dispatchLogin: unknown dh.type: " + dh.type);
			}
		}
	}
}
