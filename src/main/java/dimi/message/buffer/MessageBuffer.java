/*
 * Declares a message buffer: it reads, removes and adds messages, tests for emptiness, iterates,
 * reports size, lists its messages and exposes its mediator.
 */
package dimi.message.buffer;

import dimi.message.Message;

import java.util.Iterator;

public interface MessageBuffer {

    public Message get();

    public Message remove();

    public boolean remove(Message message);

    public void add(Message message);

    public boolean isEmpty();

    public Iterator iterator();

    public int __Z();

    public long size();

    public MessageBufferMediator getMediator();

    public Message[] getMessages();

}
