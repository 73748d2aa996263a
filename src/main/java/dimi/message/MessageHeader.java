/*
 * Serializable routing header: type, sequence number, channel, producer, previous hop, two
 * timestamps, priority and the path of units. The producer, the timestamps and the priority have
 * setters but no getters, and are read only by toString.
 */
package dimi.message;

import dimi.name.ChannelName;
import dimi.name.DimiName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * <code>MessageHeader</code> carries the routing data of a message. Types: 1
 * message, 2 heart-beat, 3 destroy channel, 4 leave. The origin name is the
 * previous hop; the path lists the dissemination units passed.
 */
public class MessageHeader implements Serializable {

    /**
     * Type 0 means the type is unset; the producer entry point changes it to 1, and forwarding and
     * consumers act specially only on type 1.
     */
    private int type = 0;
    /**
     * Set per producer entry point, starting at 1, and only for type 1; 0 means no number was
     * assigned.
     */
    private long number = 0;
    private ChannelName channelName = null;
    private DimiName producerName = null;
    /**
     * ChannelManager.forward overwrites this at every hop, so it names only the last sender.
     */
    private DimiName originName = null;
    private Date productionDateTime = null;
    private Date originDateTime = null;
    private int priority = 0;
    /**
     * The getter returns this live Vector, so callers change the header's path directly.
     */
    private List path = new Vector();

    public MessageHeader() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public ChannelName getChannelName() {
        return channelName;
    }

    public void setChannelName(ChannelName channelName) {
        this.channelName = channelName;
    }

    public void setProducerName(DimiName producerName) {
        this.producerName = producerName;
    }

    public DimiName getOriginName() {
        return originName;
    }

    public void setOriginName(DimiName originName) {
        this.originName = originName;
    }

    public void setProductionDateTime(Date productionDateTime) {
        this.productionDateTime = productionDateTime;
    }

    public void setOriginDateTime(Date originDateTime) {
        this.originDateTime = originDateTime;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List getPath() {
        return path;
    }

    public String toString() {
        // Unset fields appear as "null" in the text.
        return new StringBuffer().append("type=").append(type)
                .append(" number=").append(number)
                .append(" channel=").append(channelName)
                .append(" producer=").append(producerName)
                .append(" produced=").append(productionDateTime)
                .append(" origin=").append(originName)
                .append(" priority=").append(priority)
                .append(" path=").append(path).toString();
    }
}
