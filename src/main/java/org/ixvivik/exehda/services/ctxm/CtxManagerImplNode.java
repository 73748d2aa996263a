package org.ixvivik.exehda.services.ctxm;

import java.util.Hashtable;
import java.util.Vector;

import org.ixvivik.exehda.ApplicationId;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.ContextManager;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.Worb;

/** A simple ContextManager implementation class for Exehda. */
public class CtxManagerImplNode
        extends AbstractService
    implements ContextManager,
               Runnable {

    // Constant declaration

    /* The factory for context filters. */
    private static final String PROP_FILTER_FACTORY = "filterFactory";
    /* The constant name for the default context filter factory. */
    private static final String DFLT_FILTER_FACTORY = "org.ixvivik.exehda.services.ctxm.filter.basic.BasicContextFilterFactory";

    // Method definitions

    // Service interface definitions

    /** {@inheritDoc} */
    public void start() throws ClassNotFoundException,
                               InstantiationException,
                               IllegalAccessException {
        // create the measured environment used by all contexts.
        env = new Environment();
        // load the context filter factory provider for this service and set the
        // filter factory of the context chains.
        Class ffclass =
            Class.forName(Exehda.getServiceProperty("ctxmanager",
                                                    PROP_FILTER_FACTORY,
                                                    DFLT_FILTER_FACTORY));
        // The factory is static and shared by every ContextChain, so it must be set before any
        // createContext call.
        ContextChain.setFilterFactory((ContextFilterFactory) ffclass.newInstance());
        // start listening for new event instances.
        thr = new Thread(this); thr.start();

        Worb worb = (Worb) Exehda.getService("worb");
        worb.exportService(this, ContextManager.class, "ctxmanager");
    }

    /** {@inheritDoc} */
    public void stop() {
        thr.interrupt();
        // This waits at most 50 ms for the runner thread. The collector consumer is removed
        // afterwards whether or not the thread has ended.
        try { thr.join(50L); }
        catch (InterruptedException ie) { log(3000, "stop()", ie); }
        thr = null; env.finalize();
    }

    // /ServiceInterfaceDefinitions

    // ContextManagerInterfaceDefinitions

    /** {@inheritDoc} */
    public ContextManager.Context createContext(String ctxdef) {
        log(6000, "createContext()", "entering desc={0}", ctxdef);
        try {
            ApplicationId scope = getExecutor().currentApplication();
            // The chain, and the parsing of its definition, is built before the duplicate check.
            // When an equal context is already registered, the new chain is dropped and the
            // registered context is returned.
            ContextChain cc = new ContextChain(scope, ctxdef, env);
            Context ctx = cc.getContext();
            if (chainsByContext.containsKey(ctx)) {
                return ((ContextChain) chainsByContext.get(ctx)).getContext();
            } else {
                chainsByContext.put(ctx, cc);
                chains.addElement(cc); return ctx;
            }
        } finally { log(6000, "createContext()", "leaving"); }
    }

    /** {@inheritDoc} */
    public void releaseContext(Context ctx) {
        log(6000, "releaseContext", "entering ctx={0}", ctx);
        ContextChain cc = (ContextChain) chainsByContext.get(ctx);
        if (cc != null) {
            ApplicationId currScope = getExecutor().currentApplication();
            // A null current scope may release any context. Otherwise only the application that
            // owns the context may release it.
            if (currScope == null || currScope.equals(cc.getContext().getScope())) {
                // The removed chain returned by the map is also removed from the iteration list,
                // keeping both collections in step.
                chains.remove(chainsByContext.remove(ctx));
            } else {
                throw new IllegalArgumentException("Context not accessible in the " +
                                                   "current execution scope");
            }
        }
        log(6000, "releaseContext", "leaving");
    }

    /** {@inheritDoc} */
    public void addContextListener(ContextListener l, Context ctx) {
        log(6000, "addContextListener", "entering ctx={0}", ctx);
        // An unknown context makes findContextChain throw NullPointerException.
        findContextChain(ctx).addListener(l);
        log(6000, "addContextListener", "leaving");
    }

    /** {@inheritDoc} */
    public void removeContextListener(ContextListener l, Context ctx) {
        log(6000, "removeContextListener", "entering ctx={0}", ctx);
        findContextChain(ctx).removeListener(l);
        log(6000, "removeContextListener", "leaving");
    }

    // /ContextManagerInterfaceDefinitions

    // Runnable interface defintions

    /** Update the state of the contexts. Events that are generated
      * are delivered to the appropriate listeners as soon as all context chains
      * are consistent to one examined consistent state of the environment
      * variables. */
    public void run() {
        log(6000, "run()", "entering");
        while (!Thread.interrupted()) {
            try {
                // Acquire a consistent view of environmental variables.
                synchronized (env) { env.wait(); }
                env.lockSnapshot();
                // Refresh the state of all context-chains (a copy of the list, which
                // releaseContext may shrink meanwhile).
                Object[] cs = chains.toArray();
                for (int i = 0; i < cs.length; i++) {
                    ((ContextChain) cs[i]).update(env);
                }
                env.unlockSnapshot();
                // Deliver all events that are ready for delivery.
                deliverPendingEvents();
            } catch (InterruptedException ie) {
                // An interrupt during wait lands here, and restoring the flag ends the while loop.
                log(3000, "run()", ie);
                // keep the interrupt so the loop terminates.
                Thread.currentThread().interrupt();
            }
        }
        log(6000, "run()", "leaving");
    }

    // /Runnable interface defintions

    // Other method definitions

    // private

    // the event dispatching method.
    private final void deliverPendingEvents() {
        // execute all context-listener notification calls within the execution
        // scope of the associated application.
        boolean notDone = true;
        // Each pass delivers at most one event per chain and repeats until no chain has pending
        // events. A chain's events stay in order, interleaved with those of other chains.
        do {
            notDone = false;
            Object[] cs = chains.toArray();
            for (int i = 0; i < cs.length; i++) {
                ContextChain cc = (ContextChain) cs[i];
                if (cc.hasPendingEvent()) {
                    // The single shared action holds the chain to deliver, so it must be set just
                    // before each runAction call.
                    DeliverEventAction.setChain(cc);
                    getExecutor().runAction(cc.getScope(), DeliverEventAction.getInstance());
                    notDone = true;
                }
            }
        } while(notDone);
    }



    // find the context chain of <code>ctx</code> using the context
    // to chain mapping.
    private final ContextChain findContextChain(ContextManager.Context ctx) {
        ContextChain cc = (ContextChain) chainsByContext.get(ctx);
        // An unknown context is reported as NullPointerException.
        if (cc == null) { throw new NullPointerException("No such context."); }
        return cc;
    }

    private final Executor getExecutor() {
        return (Executor) Exehda.getService("executor");
    }

    // /Other method definitions

    // Subclasses & Interface definitions

    // move contextChain.deliverEvent into a runnable such that it can be
    // executed within the correct execution scope.
    private static class DeliverEventAction implements Runnable {

        public static DeliverEventAction getInstance() { return singletone; }

        public static void setChain(ContextChain chain) {
            singletone.chain = chain;
        }

        public void run() { chain.deliverEvent(); }

        private ContextChain chain;
        private static DeliverEventAction singletone = new DeliverEventAction();

    }

    // /Subclasses & Interface definitions

    // Member data

    // the runner thread.
    private Thread thr;
    // the environment state.
    private Environment env = null;
    // the chain of context delivery entities.
    private Vector chains = new Vector();
    // the mapping between contexts and their context chains.
    private Hashtable chainsByContext = new Hashtable();

}
