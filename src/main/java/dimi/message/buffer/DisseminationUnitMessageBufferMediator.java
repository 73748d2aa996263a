/*
 * Extends the buffer mediator so it can take a message out of a disseminator's buffer.
 */
package dimi.message.buffer;

import dimi.message.Message;

public interface DisseminationUnitMessageBufferMediator
        extends MessageBufferMediator {

    public void removeFromDisseminatorMessageBuffer(Message message);

}
