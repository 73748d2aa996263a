/*
 * Keeps messages in a Vector in arrival order: add appends at the tail, while get peeks at the
 * head and remove() takes it off, and both answer null on an empty buffer. The mediator is only
 * stored here and handed out by getMediator for subclasses to act on.
 */
package dimi.message.buffer;

import dimi.message.Message;

import java.util.Iterator;
import java.util.Vector;

/**
 * First in, first out buffer of messages.
 */
public class FifoMessageBuffer implements MessageBuffer {

    private Vector messages = new Vector();
    private MessageBufferMediator mediator = null;

    public FifoMessageBuffer(MessageBufferMediator mediator) {
        this.mediator = mediator;
    }

    public synchronized Message get() {
        return messages.isEmpty() ? null : (Message) messages.firstElement();
    }

    public synchronized Message remove() {
        return messages.isEmpty() ? null : (Message) messages.remove(0);
    }

    /**
     * Removes the first element equal to message, wherever it sits, and tells whether one was
     * found.
     */
    public boolean remove(Message message) {
        return messages.remove(message);
    }

    public void add(Message message) {
        messages.add(message);
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    /**
     * Iterates over a copy, so the buffer may change meanwhile.
     */
    public Iterator iterator() {
        return new Vector(messages).iterator();
    }

    public int __Z() {
        return (int) size();
    }

    public long size() {
        return messages.size();
    }

    public MessageBufferMediator getMediator() {
        return mediator;
    }

    public Message[] getMessages() {
        return (Message[]) messages.toArray(new Message[0]);
    }
}
