/*
 * Connection held by an entry-point channel for a disseminator; its leave header carries the
 * channel's root name and, as origin, the name of the channel's user entry point.
 */
package dimi.channel.connection;

import dimi.Disseminator;
import dimi.channel.Channel;
import dimi.channel.EntryPointChannel;
import dimi.message.MessageHeader;

import java.rmi.RemoteException;

public class EntryPointConnection extends Connection {

	private EntryPointChannel entryPointChannel = null;

	public EntryPointConnection(EntryPointChannel entryPointChannel,
			Disseminator disseminator, boolean input) throws RemoteException {
		super(input, disseminator);
		this.entryPointChannel = entryPointChannel;
	}

	public EntryPointChannel getEntryPointChannel() {
		return this.entryPointChannel;
	}

	protected MessageHeader mountLeaveMessageHeader() {
		MessageHeader messageHeader = new MessageHeader();
		try {
			messageHeader
					.setChannelName(this.entryPointChannel.getNames()[Channel.ROOT_NAME]);
			messageHeader.setOriginName(this.entryPointChannel
					.getUserEntryPointImpl().getName());
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		return messageHeader;
	}
}
