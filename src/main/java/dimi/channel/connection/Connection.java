/*
 * Abstract base for one channel connection: it records its direction, the remote disseminator and
 * that disseminator's name, plus the time and number of the last real message received and a
 * filter flag. destroy asks the subclass for a leave-message header, stamps its times, sends it
 * through the disseminator and marks the connection inactive.
 */
package dimi.channel.connection;

import dimi.Disseminator;
import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.message.MessageHeader;
import dimi.name.DimiName;

import java.rmi.RemoteException;
import java.util.Date;

public abstract class Connection {
	private boolean input;
	private Disseminator disseminator = null;
	private DimiName disseminatorName = null;
	private boolean processFilter;
	private Date timeOfLastRealMessageReceived = null;
	private long numberOfLastRealMessageReceived;
	private boolean active = true;

	public Connection(boolean input, Disseminator disseminator)
			throws RemoteException {
		this.input = input;
		this.disseminator = disseminator;
		// The name is fetched once here, a remote call that can fail the constructor, so toString
		// and getDisseminatorName need no further remote call.
		this.disseminatorName = disseminator.getName();
	}

	public boolean isInput() {
		return this.input;
	}

	public Disseminator getDisseminator() {
		return this.disseminator;
	}

	public Date getTimeOfLastRealMessageReceived() {
		return this.timeOfLastRealMessageReceived;
	}

	public void setTimeOfLastRealMessageReceived(
			Date timeOfLastRealMessageReceived) {
		this.timeOfLastRealMessageReceived = timeOfLastRealMessageReceived;
	}

	public boolean isProcessFilter() {
		return this.processFilter;
	}

	public void setProcessFilter(boolean processFilter) {
		this.processFilter = processFilter;
	}

	protected abstract MessageHeader mountLeaveMessageHeader();

	public final void destroy() throws RemoteException {
		MessageHeader messageHeader = this.mountLeaveMessageHeader();
		messageHeader.setOriginDateTime(new Date());
		messageHeader.setProductionDateTime(new Date());
		// Leave message
		messageHeader.setType(4);
		Message message = new Message(messageHeader);
		try {
			this.getDisseminator().disseminate(message);
		} catch (CantFindChannelException cfce) {
			cfce.printStackTrace();
		}
		this.active = false;
	}

	public long getNumberOfLastRealMessageReceived() {
		return this.numberOfLastRealMessageReceived;
	}

	public void setNumberOfLastRealMessageReceived(
			long numberOfLastRealMessageReceived) {
		this.numberOfLastRealMessageReceived = numberOfLastRealMessageReceived;
	}

	public final String toString() {
		return this.disseminatorName.toString();
	}

	public DimiName getDisseminatorName() {
		return this.disseminatorName;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
