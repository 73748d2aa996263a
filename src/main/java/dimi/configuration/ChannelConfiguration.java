package dimi.configuration;

import java.io.Serializable;

/**
 * <code>ChannelConfiguration</code> holds the properties a channel is
 * created with; the string it is built from is the channel's local name.
 * 
 */
public class ChannelConfiguration implements Serializable {
    /**
     * <code>channelLocalName</code>.
     */
    private String channelLocalName = null;

    /**
     * <code>description</code>.
     */
    private String description = null;

    /**
     * <code>priority</code>.
     */
    private int priority = 0;

    /**
     * <code>filter</code>.
     */
    private String filter = "";

    /**
     * <code>heartBeatPeriod</code> in milliseconds.
     */
    private long heartBeatPeriod = 5000;

    /**
     * <code>maximumSilentInterval</code> in milliseconds.
     */
    private long maximumSilentInterval = 15000;

    /**
     * Creates a ChannelConfiguration for a channel with the given local name,
     * which is also its description.
     * 
     */
    public ChannelConfiguration(String channelLocalName) {
        // There are no setters, so apart from these two fields the defaults stay: priority 0,
        // empty filter, heart-beat every 5000 ms, and silence allowed for 15000 ms.
        this.channelLocalName = channelLocalName;
        this.description = channelLocalName;
    }

    public String getChannelLocalName() {
        return channelLocalName;
    }

    public String getDescription() {
        return description;
    }

    public int getPriority() {
        return priority;
    }

    public String getFilter() {
        return filter;
    }

    public long getHeartBeatPeriod() {
        return heartBeatPeriod;
    }

    /**
     * The default 15000 ms equals three default heart-beat periods of 5000 ms.
     */
    public long getMaximumSilentInterval() {
        return maximumSilentInterval;
    }
}
