package dimi;

import dimi.channel.DisseminationUnitChannel;
import dimi.exception.CantEnterChannelException;
import dimi.message.Message;
import dimi.message.MessageListener;
import dimi.name.ConsumerEntryPointName;

import java.rmi.RemoteException;

/**
 * <code>ConsumerEntryPointImpl</code> is the entry point of a consumer: an
 * output connection of the channel that hands each message to the
 * consumer's listener.
 * 
 */
public class ConsumerEntryPointImpl extends UserEntryPointImpl implements
        ConsumerEntryPoint {
    /**
     * <code>messageListener</code>.
     */
    private MessageListener messageListener = null;

    public ConsumerEntryPointImpl(DisseminationUnitChannel disseminationUnitChannel,
            ConsumerEntryPointName name, MessageListener messageListener)
            throws RemoteException, CantEnterChannelException {
        super(disseminationUnitChannel, name);
        this.messageListener = messageListener;
        try {
            // Runs after the entry point is exported by the superclass constructor.
            disseminationUnitChannel.addDisseminator(this, 1);
        } catch (CantEnterChannelException cece) {
            // A failed entry is unexported before rethrowing so it does not stay exported.
            unexportObject(this, true);
            throw cece;
        }
    }

    /**
     * Hands real messages (type 1) to the listener; other types are not for
     * the consumer.
     */
    public void disseminate(Message message) throws RemoteException {
        if (message.getHeader().getType() == 1) {
            // An exception thrown here reaches the sender; when that sender is
            // ChannelManager.flush, the connection goes into disconnected operation.
            messageListener.onMessage(message);
        }
    }
}
