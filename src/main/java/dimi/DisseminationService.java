package dimi;

import dimi.configuration.ChannelConfiguration;
import dimi.exception.CantCreateChannelException;
import dimi.exception.CantEnterChannelException;
import dimi.exception.CantFindChannelException;
import dimi.message.MessageListener;
import dimi.name.ChannelName;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * <code>DisseminationService</code> is the interface applications use to
 * create a channel (as its producer) or to enter one (as a consumer).
 * 
 */
public interface DisseminationService extends Remote {
    /**
     * The caller becomes the channel's producer through the returned entry point.
     */
    public ProducerEntryPoint createChannel(ChannelConfiguration configuration)
            throws RemoteException, CantCreateChannelException;

    /**
     * Each call creates a new consumer entry point with its own number.
     */
    public ConsumerEntryPoint enterChannel(ChannelName channelName,
            MessageListener messageListener) throws RemoteException,
            CantFindChannelException, CantEnterChannelException;
}
