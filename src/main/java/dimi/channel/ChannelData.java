package dimi.channel;

import dimi.configuration.ChannelConfiguration;
import dimi.name.ChannelName;

import java.io.Serializable;

/**
 * <code>ChannelData</code> models the considered Channel, as it is visible
 * externally. It is merely a Data Transfer Object (DTO).
 * 
 */
public class ChannelData implements Serializable {
    /**
     * <code>channelRootName</code> which is valid outside a
     * DisseminationUnit's scope.
     */
    private ChannelName channelRootName = null;
    
    /**
     * <code>channelConfiguration</code>.
     */
    private ChannelConfiguration channelConfiguration = null;

    /**
     * Creates a ChannelData.
     * 
     * 
     */
    public ChannelData(ChannelName channelRootName,
            ChannelConfiguration channelConfiguration) {
        // Both fields are non-transient, so ChannelName and ChannelConfiguration must be
        // Serializable for this object to cross RMI.
        this.channelRootName = channelRootName;
        this.channelConfiguration = channelConfiguration;
    }
    
    /**
     * <code>getChannelConfiguration</code>.
     */
    public ChannelConfiguration getChannelConfiguration() {
        return channelConfiguration;
    }
    
    /**
     * <code>getChannelRootName</code>.
     */
    public ChannelName getChannelRootName() {
        return channelRootName;
    }
}
