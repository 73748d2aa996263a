package org.ixvivik.exehda.services.ctxm;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.ixvivik.exehda.ApplicationId;
import org.ixvivik.exehda.services.ContextManager;
import org.ixvivik.util.xml.XmlElement;
import org.ixvivik.util.xml.XmlParsingException;

/** Transfer the state of a context from measured values to events and deliver
  * those events to the context listeners registered with this chain. */
class ContextChain {

    /** Construct a context chain that generates events whenever the state of
      * the context as defined in <code>ctxDef</code> changes.
      *
      * @param scope The scope (current application id) of the chain context
      * @param ctxDef Definition of the context
      * @param env The environment variables used to evaluate this context */
    public ContextChain(ApplicationId scope, String ctxDef, Environment env) {
        // The filter gets only the <FILTER> part of the definition, while the context itself is
        // parsed from the whole text.
        ctxElement = parseContext(scope, ctxDef); ctxFilter = createFilter(ctxDef);
        pendingEvents = new ContextEventQueue(); consumers = new Vector(3);
        // The first update always queues an event with a null previous state; pop keeps it as the
        // initial event, which is not delivered. Resetting lastFilteredState to null makes the
        // next update queue an event with a null previous state, even if the filtered state is
        // unchanged.
        update(env); initialEvent = pendingEvents.pop(); lastFilteredState = null;
        lastDeliveredEvent = null;
    }

    /** Get the context of this context chain. */
    public ContextManager.Context getContext() { return ctxElement; }

    /** Get the current context state of this context chain. */
    public ContextManager.ContextState getCurrentState() {
        // lastDeliveredEvent stays null until the first deliverEvent call, so this and
        // getLastModified answer from the initial event before then.
        return (lastDeliveredEvent == null ? initialEvent : lastDeliveredEvent).getState();
    }

    /** Get the time of the last modification of this context chain. */
    public long getLastModified() { return (lastDeliveredEvent == null ? initialEvent : lastDeliveredEvent).getTimeStamp(); }

    /** Get the scope of this context chain, i.e. the application id of the
     * context. */
    public ApplicationId getScope() { return ctxElement.getScope(); }

    /** Add the context listener <code>l</code> to the list of context
      * listeners associated with this chain of contexts. */
    public void addListener(ContextManager.ContextListener l) {
        // A listener already registered is not added twice. A listener added after a delivery is
        // at once told the last delivered transition, so it learns the current state without
        // waiting for a change.
        if (l != null && !consumers.contains(l)) {
            consumers.addElement(l);
            if (lastDeliveredEvent != null) {
                l.contextChanged(lastDeliveredEvent.getPreviousState(),
                                 lastDeliveredEvent.getState());
            }
        }
    }

    /** Remove the context listener <code>l</code> from the list of context
      * listeners associated with this chain of contexts. */
    public void removeListener(ContextManager.ContextListener l) {
        if (l != null) { consumers.removeElement(l); }
    }

    /** Test whether this context has pending events to be delivered. */
    public boolean hasPendingEvent() { return !pendingEvents.isEmpty(); }

    /** Deliver the oldest pending event. */
    public void deliverEvent() {
        // With an empty queue this does nothing, and lastDeliveredEvent keeps its old value.
        if (pendingEvents.isEmpty()) { return; }
        ContextEvent ev = pendingEvents.pop();
        for (int i = 0; i < consumers.size(); i++) {
            ((ContextManager.ContextListener) consumers.elementAt(i)).
                                   contextChanged(ev.getPreviousState(),
                                                  ev.getState());
        }
        // This is recorded only after every listener has returned. If a listener throws, the event
        // has already been popped and is not recorded here.
        lastDeliveredEvent = ev;
    }

    /** Update this context based on the current state of <code>env</code>
      * environment. */
    public void update(Environment env) {
        String state = ctxFilter.filter(env);
        // An event is queued only when the filtered string changes. The filter must return
        // non-null, or equals throws.
        if (!state.equals(lastFilteredState)) {
            ContextManager.ContextState sPrev =
                lastFilteredState == null? null :
                ctxElement.getStateInstance(lastFilteredState);
            ContextManager.ContextState sCurr = ctxElement.getStateInstance(state);
            // The event carries the snapshot time of the environment, not the time of the
            // measurement.
            pendingEvents.push(new ContextEvent(sPrev, sCurr,env.getSnapshotTimeStamp()));
            lastFilteredState = state;
        }
    }

    /** @see java.lang.Object#equals() */
    public boolean equals(Object o) {
        // Equality and hashCode depend only on the context, which matches how CtxManagerImplNode
        // keys chains by context.
        if (o != null && (o instanceof ContextChain)) {
            return ctxElement.equals(((ContextChain) o).ctxElement);
        } else { return false; }
    }

    /** @see java.lang.Object#hashCode() */
    public int hashCode() { return ctxElement.hashCode(); }

    /** Set the context filter factory used by all context chains. */
    public static void setFilterFactory(ContextFilterFactory ff) {
        filterFactory = ff;
    }

    private static final ContextManager.Context parseContext(ApplicationId scope, String ctxDef) {
        try {
            // parse context definition.
            XmlElement docroot = XmlElement.parse(new StringReader(ctxDef));
            // locate the name of the context.
            Vector tmp = XmlElement.selectByPath(docroot, "/CONTEXT", null);
            // If no /CONTEXT element matches, elementAt(0) throws ArrayIndexOutOfBoundsException
            // instead of IllegalArgumentException.
            String ctxName = ((XmlElement) tmp.elementAt(0)).getAttribute("n", null);
            if (ctxName == null) {
                throw new IllegalArgumentException("Missing context name in context definition");
            }
            // locate the context states.
            tmp.removeAllElements();
            // The cleared vector is passed in to collect the results of the next query.
            tmp = XmlElement.selectByPath(docroot, "/CONTEXT/STATES/STATE", tmp);
            if (tmp.size() == 0) {
                throw new IllegalArgumentException("Missing context states in context definition");
            }
            // State names keep document order, and every <STATE> must carry an 'n' attribute.
            String[] ctxStates = new String[tmp.size()];
            for (int i = 0; i < ctxStates.length; i++) {
                ctxStates[i] = ((XmlElement) tmp.elementAt(i)).getAttribute("n", null);
                if (ctxStates[i] == null) {
                    throw new IllegalArgumentException("Missing mandatory attribute 'n' in <STATE> element");
                }
            }
            tmp.removeAllElements();
            return new ContextManager.Context(ctxName, scope, ctxDef, ctxStates);
        } catch (XmlParsingException xpe) {
            // Both parse failures are reported as IllegalArgumentException, so callers handle a
            // single exception type.
            throw new IllegalArgumentException("Malformed context definition:" + xpe);
        } catch (IOException ioe) {
            throw new IllegalArgumentException("Exception raised while parsing definition:" + ioe);
        }
    }

    /**
     * This takes the text from the first "<FILTER" to the end of the last "</FILTER>", which is 9
     * characters long. For "<C><FILTER a>x</FILTER></C>" it yields "<FILTER a>x</FILTER>". Without
     * a FILTER element, substring throws StringIndexOutOfBoundsException.
     */
    private static final ContextFilter createFilter(String ctxdef) {
        // only <FILTER> ... </FILTER> pass to the filter factory
        String fdef = ctxdef.substring(ctxdef.indexOf("<FILTER"),
                                       ctxdef.lastIndexOf("</FILTER>") + 9);
        // setFilterFactory must be called before any chain is built; CtxManagerImplNode.start does
        // this.
        return filterFactory.createFilter(fdef);
    }

    // the context element associated with this chain of contexts.
    private ContextManager.Context ctxElement;
    // the context filter used in this chain of contexts.
    private ContextFilter ctxFilter;
    // last filtered state.
    private String lastFilteredState;
    // last delivered event.
    private ContextEvent lastDeliveredEvent;
    // the event of the state the chain was built in.
    private ContextEvent initialEvent;
    // the queue with the pending context-events.
    private ContextEventQueue pendingEvents;
    // the consumers of the context events in this chain of contexts.
    private Vector consumers;
    // the factory for context filters.
    private static ContextFilterFactory filterFactory = null;

}
