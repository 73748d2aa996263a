package dimi.message.buffer;

/**
 * Transfers removed messages (via the remove method) for further processing
 */
public interface MessageBufferMediator {

}
