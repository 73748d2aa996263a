/*
 * Serializable message made of a header and optional content; toString shows only the header.
 */
package dimi.message;

import java.io.Serializable;

/**
 * <code>Message</code> is a header and an optional content.
 */
public class Message implements Serializable {

    private MessageHeader header = null;
    private MessageContent content = null;

    /**
     * This constructor leaves the content null.
     */
    public Message(MessageHeader header) {
        this.header = header;
    }

    public Message(MessageContent content) {
        // A fresh header has type 0, which ProducerEntryPointImpl turns into type 1 before
        // numbering.
        this.header = new MessageHeader();
        this.content = content;
    }

    public MessageHeader getHeader() {
        return header;
    }

    public MessageContent getContent() {
        return content;
    }

    public String toString() {
        return header.toString();
    }
}
