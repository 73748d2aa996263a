package org.ixvivik.exehda.services.ctxm;

import org.ixvivik.exehda.services.ContextManager;

/** An event within a context. Each event defines at least one of the
  * previous and the current state. */
class ContextEvent {

    /** Construct a context event with previous state <code>prev</code>, current
      * state <code>curr</code> and time of occurrence <code>timeStamp</code>. */
    public ContextEvent(ContextManager.ContextState prev, ContextManager.ContextState curr, long timeStamp) {
        // At least one state must be given, and when both are given they must belong to the same
        // context type.
        if (prev == null && curr == null) {
            throw new IllegalArgumentException("Either previous or current state must be a non-null value");
        } else if (prev != null && curr != null && !prev.getType().equals(curr.getType())) {
            throw new IllegalArgumentException("Incompatible context elements");
        }
        this.prev = prev;
        this.curr = curr;
        this.timeStamp = timeStamp;
    }

    /** Return the context-type associated with this event. */
    public ContextManager.Context getContextType() {
        // This cannot dereference null: the constructor rejects two null states, and when both are
        // set they share a type.
        return prev == null ? curr.getType() : prev.getType();
    }

    /** Return the previous state from this event's perspective; may be
      * null. */
    public ContextManager.ContextState getPreviousState() { return prev; }

    /** Return the current state from this event's perspective; may be
      * null. */
    public ContextManager.ContextState getState() { return curr; }

    /** Return the time of occurrence of this event. */
    public long getTimeStamp() { return timeStamp; }


    // the previous and current states of this event.
    private ContextManager.ContextState prev;
    private ContextManager.ContextState curr;
    // the time of occurrence of this event.
    private long timeStamp;

}
