package dimi.message.buffer;

import dimi.channel.connection.DisseminationUnitConnection;
import dimi.message.Message;

/**
 * Buffer of the messages not yet forwarded through a connection; a message
 * taken out by remove() is handed to the dissemination unit, which drops it
 * from its own buffer once no connection holds it.
 */
public class ConnectionMessageBuffer extends FifoMessageBuffer {

    /**
     * The mediator is the dissemination unit reached via the connection's manager, channel and
     * channel manager; every link in that chain must be set when the buffer is built.
     */
    public ConnectionMessageBuffer(DisseminationUnitConnection connection) {
        super(connection.getConnectionManager().getChannel().getChannelManager()
                .getDisseminationUnitImpl());
    }

    /**
     * Only a message actually taken is reported to the unit. An empty buffer returns null and
     * reports nothing.
     */
    public Message remove() {
        Message message = super.remove();
        if (message != null) {
            ((DisseminationUnitMessageBufferMediator) getMediator())
                    .removeFromDisseminatorMessageBuffer(message);
        }
        return message;
    }
}
