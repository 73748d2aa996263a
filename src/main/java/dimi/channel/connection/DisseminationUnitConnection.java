/*
 * Connection between dissemination units on a channel, owned by a ConnectionManager. It holds a
 * buffer of messages not forwarded to it and a disconnected-operation flag. Its leave header
 * carries the channel's root name and names the local dissemination unit as origin.
 */
package dimi.channel.connection;

import dimi.Disseminator;
import dimi.channel.Channel;
import dimi.channel.ConnectionManager;
import dimi.message.MessageHeader;
import dimi.message.buffer.ConnectionMessageBuffer;
import dimi.message.buffer.MessageBuffer;
import dimi.name.DimiName;

import java.rmi.RemoteException;

public class DisseminationUnitConnection extends Connection {

	private ConnectionManager connectionManager = null;
	/**
	 * Shadows the base class name field; it is filled by a second getName call and returned by the
	 * overriding getDisseminatorName.
	 */
	private DimiName disseminatorName = null;
	/**
	 * Flag que indica se a conexao esta desconectada.
	 */
	private boolean inDisconnectedOperation;

	/**
	 * Messages that are not forwarded to this connection.
	 */
	private MessageBuffer messageBuffer = null;

	public DisseminationUnitConnection(ConnectionManager connectionManager,
			Disseminator disseminator, boolean input) throws RemoteException {
		super(input, disseminator);
		this.connectionManager = connectionManager;
		this.disseminatorName = disseminator.getName();
		// The buffer is built last and is handed this connection.
		this.messageBuffer = new ConnectionMessageBuffer(this);
	}

	/**
	 * Compara duas conexoes pela unidade de disseminacao e pelo canal.
	 */
	public final boolean equals(Object disseminatorConnection) {
		boolean result = false;

		if ((disseminatorConnection != null)
				&& (disseminatorConnection instanceof DisseminationUnitConnection)) {
			DisseminationUnitConnection otherConnection = (DisseminationUnitConnection) disseminatorConnection;

			// Two connections are equal when their managers' channels share one dissemination unit
			// and are the same channel; disseminator and direction are not compared, so
			// connections to different peers on one channel match.
			if (this.connectionManager.getChannel().getChannelManager()
					.getDisseminationUnitImpl()
					.equals(otherConnection.getConnectionManager().getChannel()
							.getChannelManager().getDisseminationUnitImpl())
					&& this.connectionManager.getChannel().equals(
							otherConnection.getConnectionManager().getChannel())) {
				result = true;
			}
		}
		return result;
	}

	public final ConnectionManager getConnectionManager() {
		return this.connectionManager;
	}

	public final DimiName getDisseminatorName() {
		return this.disseminatorName;
	}

	protected MessageHeader mountLeaveMessageHeader() {
		MessageHeader messageHeader = new MessageHeader();
		try {
			
			messageHeader.setChannelName(this.connectionManager.getChannel().getNames()[Channel.ROOT_NAME]);
			messageHeader.setOriginName(this.connectionManager.getChannel().getChannelManager().getDisseminationUnitImpl().getName());
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return messageHeader;
	}



	public boolean isInDisconnectedOperation() {
		return this.inDisconnectedOperation;
	}

	public void setInDisconnectedOperation(boolean inDisconnectedOperation) {
		this.inDisconnectedOperation = inDisconnectedOperation;
	}

	public MessageBuffer getMessageBuffer() {
		return this.messageBuffer;
	}

}
