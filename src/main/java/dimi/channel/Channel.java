package dimi.channel;

import dimi.configuration.ChannelConfiguration;
import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.name.ChannelName;

import java.rmi.RemoteException;

/**
 * <code>Channel</code> is the base class that models a <code>Channel</code>.
 * 
 */
public abstract class Channel {
    /**
     * <code>LOCAL_NAME</code>.
     */
    public static final int LOCAL_NAME = 0;

    /**
     * <code>ROOT_NAME</code>.
     */
    public static final int ROOT_NAME = 1;

    /**
     * <code>names</code>.
     */
    private ChannelName[] names = null;

    /**
     * <code>configuration</code>.
     */
    private ChannelConfiguration configuration = null;

    /**
     * <code>active</code>.
     */
    private boolean active = true;

    /**
     * Creates a Channel with a specified global name and configuration.
     * 
     * 
     */
    public Channel(ChannelName[] names, ChannelConfiguration configuration) {
        // The array is indexed by LOCAL_NAME (0) and ROOT_NAME (1) and must have at least two
        // entries. If it is shorter, equals, toString and getChannelData throw. It is stored as
        // passed in, not copied.
        this.names = names;
        this.configuration = configuration;
    }

    /**
     * Returns the Channel names.
     * 
     * 
     */
    public ChannelName[] getNames() {
        return names;
    }

    /**
     * Compares two Channels for equality.
     * 
     * 
     */
    public boolean equals(Object channel) {
        // Equality uses only the root name, so channels with different local names compare equal.
        if (channel != null && channel instanceof Channel) {
            Channel other = (Channel) channel;
            return names[Channel.ROOT_NAME].equals(other.getNames()[Channel.ROOT_NAME]);
        } else {
            return false;
        }
    }

    /**
     * Gets the Channel's configuration object.
     * 
     * 
     */
    public ChannelConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * <code>destroy</code>.
     * 
     */
    public void destroy() {
        // Only marks the channel inactive, and setActive(true) can turn it back on.
        active = false;
    }

    /**
     * Returns a string representation of the object.
     * 
     * 
     */
    public final String toString() {
        // Throws NullPointerException if the root name is null.
        return names[Channel.ROOT_NAME].toString();
    }

    /**
     * <code>isActive</code>.
     * 
     */
    public boolean isActive() {
        return active;
    }

    /**
     * <code>setActive</code>.
     * 
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * <code>disseminate</code>.
     * 
     */
    public abstract void disseminate(Message message) throws RemoteException,
            CantFindChannelException;

    /**
     * <code>getChannelData</code> retrieves information specific to the
     * <code>Channel</code>.
     * 
     */
    public final ChannelData getChannelData() {
        // Exposes only the root name, since the local name has no meaning outside the owning unit.
        // A new object is built on each call.
        return new ChannelData(names[Channel.ROOT_NAME], configuration);
    }
}
