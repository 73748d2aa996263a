/*
 * Keeps a dissemination unit's channels in a synchronized map keyed by root channel name, and
 * relays messages along each channel's output connections. createChannel builds the root name from
 * the unit name and the configuration's local name, and rejects duplicates. forward restamps the
 * origin and queues the message in the unit's buffer and in every output connection's buffer
 * except the one it came in on. It then flushes each of those buffers through the connection's
 * disseminator and finally asks the unit to drop its own copy if no connection buffer still holds
 * it.
 */
package dimi;

import dimi.channel.ConnectionManager;
import dimi.channel.DisseminationUnitChannel;
import dimi.channel.connection.DisseminationUnitConnection;
import dimi.configuration.ChannelConfiguration;
import dimi.exception.CantCreateChannelException;
import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.message.MessageHeader;
import dimi.message.buffer.MessageBuffer;
import dimi.name.BadformedDimiNameException;
import dimi.name.ChannelName;
import dimi.name.DisseminationUnitName;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * <code>ChannelManager</code> holds the channels of a dissemination unit,
 * keyed by their root names, and forwards their messages.
 * 
 */
public class ChannelManager {
    /**
     * <code>disseminationUnitImpl</code>.
     */
    private DisseminationUnitImpl disseminationUnitImpl = null;

    /**
     * <code>disseminationUnitName</code>.
     */
    private DisseminationUnitName disseminationUnitName = null;

    /**
     * <code>channels</code>: root name to DisseminationUnitChannel.
     */
    private Map channels = new Hashtable();

    public ChannelManager(DisseminationUnitImpl disseminationUnitImpl,
            DisseminationUnitName disseminationUnitName) {
        this.disseminationUnitImpl = disseminationUnitImpl;
        this.disseminationUnitName = disseminationUnitName;
    }

    public DisseminationUnitImpl getDisseminationUnitImpl() {
        return disseminationUnitImpl;
    }

    public DisseminationUnitName getDisseminationUnitName() {
        return disseminationUnitName;
    }

    /**
     * Creates the channel <code>unit name/local name</code>.
     * 
     */
    public synchronized DisseminationUnitChannel createChannel(
            ChannelConfiguration configuration) throws CantCreateChannelException {
        ChannelName name = null;
        try {
            // Plain concatenation: a unit named //host/dbase1 and a local name news give
            // //host/dbase1/news; if the result is malformed, the naming error comes back as
            // CantCreateChannelException.
            name = new ChannelName(disseminationUnitName.getName() + "/"
                    + configuration.getChannelLocalName());
        } catch (BadformedDimiNameException bdne) {
            throw new CantCreateChannelException(bdne);
        }
        // The check and the put run inside the same synchronized method, so two concurrent
        // creations of one name cannot both succeed.
        if (channels.containsKey(name)) {
            throw new CantCreateChannelException("Channel already exists: " + name);
        }
        DisseminationUnitChannel channel = new DisseminationUnitChannel(
                new ChannelName[] { name, name }, configuration, this, null);
        channels.put(name, channel);
        return channel;
    }

    /**
     * <code>getChannel</code> by root name.
     * 
     */
    public DisseminationUnitChannel getChannel(ChannelName rootName)
            throws CantFindChannelException {
        // Hashtable.get throws NullPointerException for a null name; an unknown name becomes
        // CantFindChannelException.
        DisseminationUnitChannel channel = (DisseminationUnitChannel) channels.get(rootName);
        if (channel == null) {
            throw new CantFindChannelException("Channel not found: " + rootName);
        }
        return channel;
    }

    public DisseminationUnitChannel[] getChannels() {
        // The result is a snapshot array, so callers may destroy channels while looping over it
        // without disturbing the map.
        return (DisseminationUnitChannel[]) channels.values().toArray(
                new DisseminationUnitChannel[0]);
    }

    public void destroyChannel(ChannelName rootName) {
        // An unknown name does nothing; the channel leaves the map before destroy runs, so lookups
        // stop finding it first.
        DisseminationUnitChannel channel = (DisseminationUnitChannel) channels.remove(rootName);
        if (channel != null) {
            channel.destroy();
        }
    }

    /**
     * Passes a message on to every output connection of the channel but the
     * one it came from. Each connection sends its buffer in order; a
     * connection that fails keeps the rest and goes into disconnected
     * operation.
     * 
     */
    public void forward(DisseminationUnitChannel channel, Message message) {
        MessageHeader header = message.getHeader();
        ConnectionManager connectionManager = channel.getConnectionManager();
        // The incoming connection is found by the header's origin name, which must happen before
        // the next line overwrites it; output connections that are not this object all get the
        // message.
        DisseminationUnitConnection previous = connectionManager.getConnection(header.getOriginName());
        // The origin becomes this unit, so the next hop can recognise and skip its connection back
        // here.
        header.setOriginName(disseminationUnitName);
        header.setOriginDateTime(new Date());

        // The unit keeps its own copy while any connection buffer still holds the message; the
        // last line of this method decides whether it can go.
        disseminationUnitImpl.getMessageBuffer().add(message);
        DisseminationUnitConnection[] connections = connectionManager.getOutputConnections();
        // All buffers are filled before any flush starts, so every target has the message queued
        // before the first send is tried.
        for (int i = 0; i < connections.length; i++) {
            if (connections[i] != previous) {
                connections[i].getMessageBuffer().add(message);
            }
        }
        for (int i = 0; i < connections.length; i++) {
            if (connections[i] != previous) {
                flush(connections[i]);
            }
        }
        // If some flush stopped on an error, that connection's buffer still holds the message, and
        // the unit's copy stays.
        disseminationUnitImpl.removeFromDisseminatorMessageBuffer(message);
    }

    /**
     * Sends from the head of the buffer and removes an entry only after it was sent, so on failure
     * the entry stays first and is retried on the next flush; the first failure marks the
     * connection disconnected and stops, and each success clears that mark.
     */
    private void flush(DisseminationUnitConnection connection) {
        MessageBuffer messageBuffer = connection.getMessageBuffer();
        while (!messageBuffer.isEmpty()) {
            Message message = messageBuffer.get();
            try {
                connection.getDisseminator().disseminate(message);
            } catch (Exception e) {
                connection.setInDisconnectedOperation(true);
                return;
            }
            // Only real messages (type 1) update the connection's last message number and time;
            // other types pass through without touching them.
            if (message.getHeader().getType() == 1) {
                connection.setNumberOfLastRealMessageReceived(message.getHeader().getNumber());
                connection.setTimeOfLastRealMessageReceived(new Date());
            }
            connection.setInDisconnectedOperation(false);
            messageBuffer.remove();
        }
    }
}
