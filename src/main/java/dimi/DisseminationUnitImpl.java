/*
 * Shared core of DBase and DNode: an exported RMI object that owns a ChannelManager, a FIFO
 * message buffer and a configuration, each created in the constructor. Producers arrive through
 * createChannel, which wraps a new channel in a ProducerEntryPointImpl. Consumers arrive through
 * enterChannel, which names a ConsumerEntryPointImpl after the channel plus a running counter.
 * Incoming messages are routed by the header's channel name. The unit buffer is pruned once no
 * output connection of any channel still holds a message, and destroy tears down every channel
 * before unexporting the unit.
 */
package dimi;

import dimi.channel.ChannelData;
import dimi.channel.DisseminationUnitChannel;
import dimi.channel.connection.DisseminationUnitConnection;
import dimi.configuration.ChannelConfiguration;
import dimi.configuration.DisseminationUnitConfiguration;
import dimi.exception.CantCreateChannelException;
import dimi.exception.CantEnterChannelException;
import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.message.MessageListener;
import dimi.message.buffer.DisseminationUnitMessageBufferMediator;
import dimi.message.buffer.FifoMessageBuffer;
import dimi.message.buffer.MessageBuffer;
import dimi.name.BadformedDimiNameException;
import dimi.name.ChannelName;
import dimi.name.ConsumerEntryPointName;
import dimi.name.DimiName;
import dimi.name.DisseminationUnitName;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;

/**
 * <code>DisseminationUnitImpl</code> is the base of the DBase and DNode
 * implementations: it holds the unit's channels and message buffer and
 * serves producers and consumers.
 * 
 */
public abstract class DisseminationUnitImpl extends UnicastRemoteObject
        implements DisseminationUnit, DisseminationService,
        DisseminationUnitMessageBufferMediator {
    /**
     * <code>name</code>.
     */
    private DisseminationUnitName name = null;

    /**
     * <code>channelManager</code>.
     */
    private ChannelManager channelManager = null;

    /**
     * <code>messageBuffer</code>.
     */
    private MessageBuffer messageBuffer = null;

    /**
     * <code>configuration</code>.
     */
    private DisseminationUnitConfiguration configuration = null;

    /**
     * <code>consumers</code>: number of consumers that entered so far.
     */
    private long consumers = 0;

    public DisseminationUnitImpl(DisseminationUnitName name)
            throws RemoteException {
        // The UnicastRemoteObject constructor exports the object here, before the fields below are
        // set.
        super();
        this.name = name;
        channelManager = new ChannelManager(this, name);
        // The buffer receives this unit as its mediator, which links it back to the unit's channel
        // data.
        messageBuffer = new FifoMessageBuffer(this);
        configuration = new DisseminationUnitConfiguration();
    }

    public DimiName getName() throws RemoteException {
        return name;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public MessageBuffer getMessageBuffer() {
        return messageBuffer;
    }

    public DisseminationUnitConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * An unknown channel yields null here rather than an exception.
     */
    public ChannelData getChannelData(ChannelName channelName)
            throws RemoteException {
        try {
            return channelManager.getChannel(channelName).getChannelData();
        } catch (CantFindChannelException cfce) {
            return null;
        }
    }

    public void disseminate(Message message) throws RemoteException,
            CantFindChannelException {
        // The channel is chosen by the header's channel name; an unknown name reaches the caller
        // as CantFindChannelException.
        channelManager.getChannel(message.getHeader().getChannelName())
                .disseminate(message);
    }

    public ProducerEntryPoint createChannel(ChannelConfiguration configuration)
            throws RemoteException, CantCreateChannelException {
        // Bad or duplicate names surface as CantCreateChannelException, and no entry point is
        // made.
        return new ProducerEntryPointImpl(channelManager.createChannel(configuration));
    }

    public ConsumerEntryPoint enterChannel(ChannelName channelName,
            MessageListener messageListener) throws RemoteException,
            CantFindChannelException, CantEnterChannelException {
        // The lookup comes first, so an unknown channel fails before a consumer number is used up.
        DisseminationUnitChannel channel = channelManager.getChannel(channelName);
        ConsumerEntryPointName consumerName = null;
        long number;
        // The counter is shared by all channels of the unit and is incremented under its lock, so
        // numbers are unique and never reused; after two entries anywhere, the next consumer on
        // //h/dbase1/news is //h/dbase1/news/consumer3.
        synchronized (this) {
            number = ++consumers;
        }
        try {
            consumerName = new ConsumerEntryPointName(channelName.getName()
                    + "/consumer" + number);
        } catch (BadformedDimiNameException bdne) {
            throw new CantEnterChannelException(bdne);
        }
        return new ConsumerEntryPointImpl(channel, consumerName, messageListener);
    }

    /**
     * Drops the message from the unit's buffer once no output connection
     * buffer holds it any more.
     */
    public void removeFromDisseminatorMessageBuffer(Message message) {
        // Matching is by identity across every output connection of every channel; the first
        // buffer still holding the message ends the method and keeps the unit's copy.
        DisseminationUnitChannel[] channels = channelManager.getChannels();
        for (int i = 0; i < channels.length; i++) {
            DisseminationUnitConnection[] connections = channels[i]
                    .getConnectionManager().getOutputConnections();
            for (int j = 0; j < connections.length; j++) {
                for (Iterator it = connections[j].getMessageBuffer().iterator(); it.hasNext();) {
                    if (it.next() == message) {
                        return;
                    }
                }
            }
        }
        messageBuffer.remove(message);
    }

    public void destroy() throws RemoteException {
        DisseminationUnitChannel[] channels = channelManager.getChannels();
        for (int i = 0; i < channels.length; i++) {
            // Each channel is destroyed by its root name, taken from a snapshot array, so removals
            // from the map do not disturb the loop.
            channelManager.destroyChannel(channels[i].getNames()[DisseminationUnitChannel.ROOT_NAME]);
        }
        unexportObject(this, true);
    }

    /**
     * Creates the RMI registry on this machine when none answers on the port
     * (null: 1099).
     */
    protected static void ensureRegistry(String port) throws RemoteException {
        // Example: null gives 1099 and "2000" gives 2000; a non-numeric port throws
        // NumberFormatException.
        int registryPort = port == null ? Registry.REGISTRY_PORT : Integer.parseInt(port);
        try {
            // getRegistry alone does not contact anything, so list() forces a remote call; a
            // RemoteException means no registry answered, and one is created in this JVM.
            LocateRegistry.getRegistry(registryPort).list();
        } catch (RemoteException re) {
            LocateRegistry.createRegistry(registryPort);
        }
    }
}
