package dimi;

import dimi.channel.Channel;
import dimi.channel.DisseminationUnitChannel;
import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.message.MessageHeader;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * <code>ProducerEntryPointImpl</code> is the entry point of a channel's
 * producer; it is named after the channel's root name.
 * 
 */
public class ProducerEntryPointImpl extends UserEntryPointImpl implements
        ProducerEntryPoint {
    /**
     * <code>number</code> of the last message sent.
     */
    private long number = 0;

    public ProducerEntryPointImpl(DisseminationUnitChannel disseminationUnitChannel)
            throws RemoteException {
        // Named after the channel's root name, so producer and channel share one name.
        super(disseminationUnitChannel,
                disseminationUnitChannel.getNames()[Channel.ROOT_NAME]);
    }

    /**
     * Stamps the header (a message of type 0 becomes type 1 and gets the next
     * number) and hands the message to the channel.
     */
    public synchronized void disseminate(Message message) throws RemoteException,
            CantFindChannelException {
        MessageHeader header = message.getHeader();
        // Synchronized, so numbers run 1, 2, 3 per producer without gaps or repeats; messages of
        // other types keep their number.
        if (header.getType() == 0) {
            header.setType(1);
        }
        if (header.getType() == 1) {
            header.setNumber(++number);
        }
        header.setChannelName(entryPointChannel.getNames()[Channel.ROOT_NAME]);
        header.setProducerName(getName());
        header.setOriginName(getName());
        // One timestamp for production and origin; ChannelManager.forward later replaces the
        // origin at each hop.
        Date now = new Date();
        header.setProductionDateTime(now);
        header.setOriginDateTime(now);
        header.setPriority(entryPointChannel.getConfiguration().getPriority());
        entryPointChannel.disseminate(message);
    }
}
