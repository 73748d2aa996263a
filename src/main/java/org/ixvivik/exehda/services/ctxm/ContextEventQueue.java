package org.ixvivik.exehda.services.ctxm;

import java.util.Vector;

/** An event queue accessible only via its parameterized <code>push()</code> and
  * <code>pop()</code> operations. By default the queue operates on a basis of
  * event appending policy.
  * @see QueuingPolicy */
class ContextEventQueue {

    /** The queuing policies describe the strategy that applies to the insertion
      * of new elements in the queue provided that the queue is not empty. By
      * default the queue operates on a basis of event appending policy. */
    static public interface QueuingPolicy {
        /** New events are appended at the tail of the queue.*/
        static final public int APPEND = 0x00;
        /** New events replace all pending events in the queue. (ie the queue
         * is emptied when a new event is pushed in the queue). */
        static final public int OVERWRITE = 0x01;
    }

    /** By default the queue operates on a basis of event appending policy. */
    public ContextEventQueue() { this(ContextEventQueue.QueuingPolicy.APPEND); }

    /** Create a new context event queue that operates according to the queuing
     * policy <code>policy</code>. */
    public ContextEventQueue(int policy) {
        // The policy is not checked. Any value other than OVERWRITE behaves as APPEND.
        this.policy = policy; queue = new Vector(4);
    }

    /** Push an event <code>ev</code> in the queue. */
    public void push(ContextEvent ev) {
        // Under OVERWRITE, pending events are dropped, so at most one event, the newest, is ever
        // waiting.
        if (policy == QueuingPolicy.OVERWRITE) { queue.setSize(0); }
        queue.add(ev);
    }

    /** Pop the oldest event stored in the queue. */
    public ContextEvent pop() {
        // firstElement throws NoSuchElementException on an empty queue, so callers test isEmpty
        // first.
        ContextEvent ev = (ContextEvent) queue.firstElement();
        queue.removeElementAt(0);
        return ev;
    }

    /** Return whether the queue is empty. */
    public boolean isEmpty() { return queue.size() == 0; }

    /** Return the number of events pending in the queue. */
    public int size() { return queue.size(); }

    // the queuing policy.
    private int policy;
    // the queue of events.
    private Vector queue;

}
