/*
 * Executor service that launches applications, creates objects and migrates them between hosts.
 * Launched and joined applications are kept in two tables and, for the launching host, published
 * as CIB resources so other hosts can rebuild them as slaves on demand. Object creation and
 * migration ask a scheduling heuristic for a host, retrying with failed hosts avoided, and forward
 * to another host's executor through worb when the target is remote. The application a call
 * belongs to is found by walking the calling thread's group chain, which stops at the kernel group
 * recorded in start(); start() must therefore run before the thread-based methods.
 */
package org.ixvivik.exehda.services.primos.exec;

import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import org.ixvivik.exehda.ApplicationId;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.ObjectSeed;
import org.ixvivik.exehda.services.Worb;
import org.ixvivik.util.xml.XmlElement;

public class ExecutorImpl
    extends AbstractService
    implements Executor
{
    /**
     * Used unless the "defaultHeuristic" service property names another class.
     */
    private static final String DFLT_SCHED_HEURISTIC =
        SysSchedulerSchedHeuristic.class.getName();
    private static final int DFLT_MAX_RETRY = 5;

    /**
     * Attribute names of an application's CIB resource; joining hosts read the descriptor back
     * from here.
     */
    private static final String CIB_ATT_APP_CODEBASE = "codeBase";
    private static final String CIB_ATT_APP_LDESC = "lauchingDescriptor";
    private static final String CIB_ATT_APP_STATUS = "status";
    private static final String APP_STATUS_RUNNING = "running";
    private static final String APP_STATUS_DONE = "done";

    /**
     * Total number of heuristic attempts per creation or migration, not extra attempts after a
     * first one.
     */
    private int maxRetryies;
    private HostId thisHost;
    private SchedulingHeuristic defaultHeuristic;
    /**
     * Keyed by the Application itself, which is also its thread group.
     */
    private final Hashtable appByThrGrp = new Hashtable();
    private final Hashtable appById = new Hashtable();
    /**
     * Group of the thread that ran start(); any thread whose group chain reaches it is treated as
     * kernel code.
     */
    private ThreadGroup kernelThrGroup;

    public ExecutorImpl()
    {
        this.thisHost = HostId.getLocalHost();
    }

    public void start()
      throws ClassNotFoundException,
             InstantiationException,
             IllegalAccessException,
             UnknownHostException
    {
        String pSchedHeuristic =
            Exehda.getServiceProperty("executor",
                                      "defaultHeuristic",
                                      DFLT_SCHED_HEURISTIC);
        // The heuristic class needs a public no-argument constructor; any reflective failure
        // aborts start().
        defaultHeuristic =
            (SchedulingHeuristic) (Class.forName(pSchedHeuristic)).newInstance();
        maxRetryies = Exehda.getServiceProperty("executor",
                                                "maxRetryies",
                                                DFLT_MAX_RETRY);
        Worb	worb = (Worb) Exehda.getService("worb");
        // Published under the name that getRemoteExecutor looks up on other hosts.
        worb.exportService(this, Executor.class,
                           "executor");

        kernelThrGroup = Thread.currentThread().getThreadGroup();
    }

    public void stop()
      throws Exception
    {
    }

    public void startApplication(final XmlElement launchDescriptor)
    {
        final String	MTD = "startApplication()";

        log(6000, MTD, "entering");

        try
        {
            /*
             * Create a new application instance and register it with
             * the CIB.
             */

            final ApplicationId newID = nextApplicationId();
            // Created as master, so its start() runs main; it is registered first so threads of
            // the new application can resolve it.
            final Application app = new Application(newID, launchDescriptor, false);
            log(4000, MTD, "Launching application codebase={0}", app.getCodeBase());
            registerApplication(app, true);

            app.start();
        }
        catch (MalformedAppLaunchingDescriptorException e)
        {
            // Rethrown to the caller (it must be unchecked, as the method declares nothing); every
            // other failure is only logged.
            log(2000, MTD, e);
            throw e;
        }
        catch (Exception e)
        {
            log(2000, MTD, e);
        }
        finally
        {
            log(6000, MTD, "leaving");
        }
    }

    public ObjectId createObject(Class cls, Object[]params,
                                 ObjectSeed.Activator a, Object hint)
    {
        final String	MTD = "createObject()";

        try
        {
            log(6000, MTD, "entering");
            // A hint naming this host skips the heuristic entirely.
            if (thisHost.equals(hint))
            {
                return localCreateObject(cls, params, a);
            }
            else
            {
                // If the target host of creation is NOT this one, invite
                // the heuristic to do its magic.
                Vector      avoidedHosts = new Vector();
                // The do-while decrements before testing, so maxRetryies 5 gives five attempts and
                // any value of 1 or less still gives one.
                int n = maxRetryies;
                do
                {
            	    // The heuristic is the calling application's own if it set one; a null choice
            	    // uses up an attempt without adding to avoidedHosts.
            	    HostId	targetHost = getHeuristic().chooseCreationHost(cls.getName(), params, hint, avoidedHosts);
                    log(5000, MTD, "heuristic has selected host {0}", targetHost);
                    try
                    {
                        if (targetHost != null)
                        {
                            return (thisHost.equals(targetHost) ?
                                    localCreateObject(cls, params, a) :
                                    remoteCreateObject(cls, params, a, targetHost));
                        }
                    }
                    catch (Exception e)
                    {
                        log(2000, MTD, "failed on {0} due to exception:", targetHost);
                        log(2000, MTD, e);
                        avoidedHosts.addElement(targetHost);
                    }
                }
                while (--n > 0);
                return null;
            }
        }
        catch (Exception e)
        {
            log(2000, MTD, e);
            return null;
        }
        finally
        {
            log(6000, MTD, "leaving");
        }
    }

    public void moveObject(ObjectId oxID, Object placementHint)
    {
        final String	MTD = "moveObject()";

        try
        {
            log(5000, MTD, "entering");
            // Asks the oxmanager where the object lives, or falls back to the host encoded in the
            // id.
            HostId	loc = getOXLocation(oxID);

            if (thisHost.equals(loc))
            {
                log(5000, MTD, "target OX is HERE! Deactivating it...");
                // The object is deactivated before a target is chosen, so it stays inactive while
                // the heuristic runs.
                ObjectSeed.MarshaledOX	mox = deactivateObject(oxID);
                log(5000, MTD, "OX {0} deactivated.", oxID);

                Vector	  avoidedHosts = new Vector();

                // Success breaks out; an exception decrements n and retries while n stays above
                // zero; a null host skips the retry and restores locally. With maxRetryies 5 and
                // five failing hosts, the fifth failure leaves n at 0 and the object is
                // reactivated here.
                for (int n = maxRetryies; ; )
                {
            	    HostId	targetHost = getHeuristic().chooseMigrationHost(oxID, placementHint, avoidedHosts);
                    log(5000, MTD, "Selected host is {0}", targetHost);
                    try
                    {
                        if (targetHost != null)
                        {
            	            if (thisHost.equals(targetHost))
            	                activateObject(mox);
            	            else
            	                remoteActivateObject(mox, targetHost);
            	            break;
                        }
                    }
                    catch (Exception e)
                    {
                        log(2000, MTD, "failed on {0} due to exception:", targetHost);
                        log(2000, MTD, e);
                        avoidedHosts.addElement(targetHost);
                        if (--n > 0)
                            continue;
                    }
                    log(2000, MTD, "max retries exceeded. Restoring the object in the local host.:");
                    // If this local reactivation also fails, the exception leaves moveObject.
                    activateObject(mox);
                    break;
                }
            }
            else
            {
        	// The executor on the owning host repeats this whole process there.
        	getRemoteExecutor(loc).moveObject(oxID, placementHint);
            }
        }
        finally
        {
            log(5000, MTD, "leaving");
        }
    }

    public ObjectSeed.MarshaledOX deactivateObject(ObjectId oxID)
    {
        ObjectSeed.MarshaledOX	oxState = new ObjectSeed.MarshaledOX();
        getObjectSeed().deactivateObject(oxID, oxState);
        return oxState;
    }

    public void activateObject(final ObjectSeed.MarshaledOX oxState)
    {
        // Run in a thread of its own (in the caller's group): a call served for another host's
        // executor runs in a thread that worb binds to that host, and the oxmanager would take
        // the activation as that host's.
        final RuntimeException[]    failure = new RuntimeException[1];
        // The new thread inherits the caller's group, so the activation is still attributed to the
        // caller's application.
        Thread  t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    getObjectSeed().activateObject(oxState);
                }
                catch (RuntimeException e)
                {
                    // Only RuntimeExceptions are carried back; join makes the write visible to the
                    // waiting thread, which rethrows it.
                    failure[0] = e;
                }
            }
        });
        t.start();
        try {t.join();} catch (InterruptedException e) {}
        if (failure[0] != null)
            throw failure[0];
    }

    public void exitApplication()
    {
        final String	    MTD = "exitApplication()";

        /* 
         * Destroy the current application (must have been started on this
         * host)
         */
        final ApplicationId appId = currentApplication();
        if (appId != null)
        {
            log(4000, MTD, "finalizing app {0}", appId);
            // Cleanup runs in the kernel group, so stopping every application thread in
            // leaveApplication does not stop the cleanup thread itself.
            runKernelAction(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Give the application some time to finalize the last cleanup tasks (release locks, broadcast msgs, etc).
                        Thread.currentThread().sleep(3000);
                        leaveApplication(appId);
                    }
                    catch (Exception e)
                    {
                        log(3000, MTD, e);
                    }
                }
            });
        }

        // The calling thread is stopped whether or not an application was found, so this method
        // does not return normally.
        Thread.currentThread().stop();
    }

    public void setHeuristic(SchedulingHeuristic h)
    {
        // Only the immediate group is checked; a call from a subgroup of an application, or from
        // kernel code, changes nothing.
        ThreadGroup	tg = Thread.currentThread().getThreadGroup();
        if (tg instanceof Application)
        {
            log(5000, "setHeuristic", "current thread group is instance of Application");
            ((Application) tg).setHeuristic(h);
        }
    }

    public ApplicationId currentApplication()
    {
        // The nearest Application in the group chain takes precedence over the kernel check.
        Application	app = getApplicationForCurrentThread();
        if (app != null)
            return app.getId();

        /*  The current thread have no assigned application ID either because
         *   -- it was created by one of the execution service worker threads of
         *      EXEHDA (e.g. the worker that handles remote method invocations)
         *      and the remote invocation itself didn't propagate this 
         *      information.
         *   -- or that's just the way it is. In this case there is no way to 
         *      do better than returning null.
         */

        if (isKernelThread())
            // The caller is one of the developer/user threads of EXEHDA (the root
            // thread of some service, for instance).
            // This is to be expected most of the time.
            return null;
        // The caller is a worker or some other lab rat of EXEHDA.
        // Something went terribly wrong.
        throw new NullPointerException("Could not determine current execution context because the current thread is not actally managed by EXEHDA");
    }

    public void runAction(ApplicationId aid, Runnable action)
    {
        String  MTD = "runAction()";
        log(6000, MTD, "entering appid={0}", aid);
        try
        {
            // Kernel threads may name any application, or null to run the action in the kernel
            // group; in both cases the caller waits for it to finish.
            if (isKernelThread())
            {
                if (aid == null)
                {
                    runKernelAction(action).join();
                }
                else
                {
                    Application   app = getApplicationForId(aid);
                    app.runAction(action);
                }
            }
            else
            {
                // A non-kernel thread is always bound to its own application and the aid argument
                // is ignored; with no application currentApplication throws, and that is only
                // logged below.
                if (currentApplication() != null)
                    aid = currentApplication();
                Application   app = getApplicationForId(aid);
                app.runAction(action);
            }
        }
        catch (Exception e)
        {
            log(2000, MTD, e);
        }
        finally
        {
            log(6000, MTD, "leaving");
        }
    }

    private final Executor getRemoteExecutor(HostId targetHost)
    {
        Worb	worb = (Worb) Exehda.getService("worb");
        String  executorUri =
            "worb://" + targetHost.toExternalForm() + "/" + "executor";
        return (Executor)
               worb.lookupService(executorUri, Executor.class);
    }

    private final boolean isKernelThread()
    {
        ThreadGroup     ct = Thread.currentThread().getThreadGroup();
        // Application groups are not excluded, so an application thread whose group chain leads up
        // to the kernel group also counts as kernel.
        for ( ; ct != null; ct = ct.getParent())
            if (ct.equals(kernelThrGroup))
                return true;
        return false;
    }

    private final Thread runKernelAction(Runnable action)
    {
        // Started and returned so the caller can choose whether to join it.
        Thread kt = new Thread(kernelThrGroup, action);
        kt.start();
        return kt;
    }

    private final SchedulingHeuristic getHeuristic()
    {
        String	MTD = "getHeuristic()";

        // Order of choice: the application's own heuristic, then the default; unregistered threads
        // get the default.
        Application	app = getApplicationForCurrentThread();
        if (app == null)
        {
            log(3000, MTD, "calling thread not registered, will use the default heuristic");
            return defaultHeuristic;
        }

        SchedulingHeuristic	h = app.getHeuristic();
        if (h != null)
        {
            log(5000, MTD, "using app configured heuristic {0}", h);
            return h;
        }

        log(5000, MTD, "using default heuristic {0}", defaultHeuristic);
        return defaultHeuristic;
    }

    /**
     * Synchronized so two threads asking for the same unknown id cannot both build and register a
     * worker instance.
     */
    private final synchronized Application getApplicationForId(ApplicationId appID)
      throws Exception
    {
        String  MTD = "getApplicationForId()";

        log(6000, MTD, "entering id={0}", appID);

        Application app = (Application) appById.get(appID);
        if (app == null)
        {
            log(4000, MTD, "Localhost is joining the execution of application {0}",
                appID);

            // An id unknown here means another host launched it; this host joins by rebuilding it
            // from the CIB.
            app = startApplicationWorker(appID);
        }

        log(6000, MTD, "leaving");
        return app;
    }

    private final Application getApplicationForCurrentThread()
    {
        ThreadGroup     ct = Thread.currentThread().getThreadGroup();
        for ( ; ct != null; ct = ct.getParent())
        {
            // The first Application found wins; reaching the kernel group first means the thread
            // belongs to no application.
            if (ct instanceof Application)
                return (Application) ct;
            if (ct.equals(kernelThrGroup))
                return null;
        }
        return null;
    }

    private final ObjectId localCreateObject(Class cls, Object[]params,
                                             ObjectSeed.Activator a)
      throws Exception
    {
        String	MTD = "localCreateObject()";

        log(5000, MTD, "Invoking newInstance for class={0}", cls);
        return getObjectSeed().newInstance(cls, params, a);
    }

    private final ObjectId remoteCreateObject(Class cls, Object[]params,
                                              ObjectSeed.Activator a, HostId targetHost)
    {
        String	MTD = "remoteCreateObject()";
        log(5000, MTD, "Forwarding request to host {0}", targetHost);
        // Passing the target as hint makes the remote executor take its local path instead of
        // consulting its own heuristic again.
        return getRemoteExecutor(targetHost).createObject(cls, params,
                                                          a, targetHost);
    }

    private final void remoteActivateObject(ObjectSeed.MarshaledOX mox,
                                            HostId targetHost)
    {
        String	MTD = "remoteActivateObject()";

        log(5000, MTD, "Selected target host is {0}", targetHost);
        getRemoteExecutor(targetHost).activateObject(mox);
    }

    private final void registerApplication(Application app, boolean master)
    {
        String  MTD = "registerApplication()";
        appByThrGrp.put(app, app);
        appById.put(app.getId(), app);

        /*
         * Do the CIB updates only if this host was the one that launched the 
         * application
         */
        if (master)
        {
            log(5000, MTD, "updating CIB");

            CellInformationBase cib = getCib();
            ResourceName    apprn = app.getId().toResourceName();
            cib.addResource(apprn);
            cib.setAttribute(apprn, CIB_ATT_APP_CODEBASE, app.getCodeBase());
            cib.setAttribute(apprn, CIB_ATT_APP_LDESC,
                             app.getLaunchingDescriptor());
            cib.setAttribute(apprn, CIB_ATT_APP_STATUS, APP_STATUS_RUNNING);
        }
    }

    private final Application startApplicationWorker(ApplicationId appID)
      throws Exception
    {
        final String    MTD = "startApplicationWorker()";

        CellInformationBase cib = getCib();

        ResourceName apprn = appID.toResourceName();
        cib.getAttribute(apprn, CIB_ATT_APP_CODEBASE);
        // The stored descriptor text is re-parsed into a slave instance with the same id, so main
        // is not run again on this host.
        String ldesc = cib.getAttribute(apprn, CIB_ATT_APP_LDESC);

        /* Create a local application instance and register it as a worker */
        Application     app = new Application(appID, ldesc, true);
        registerApplication(app, false);
        log(5000, MTD, "Worker joined app {0}, codebase={1}",
            appID, app.getCodeBase());
        return app;
    }

    private final void leaveApplication(ApplicationId appId)
      throws Exception
    {
        Application app = getApplicationForId(appId);
        ResourceName    apprn = app.getId().toResourceName();
        // Status becomes done before the threads are stopped.
        getCib().setAttribute(apprn, CIB_ATT_APP_STATUS, APP_STATUS_DONE);

        // Bizarre killing. This highlights the need to clean up all resources
        // explicitly before forcing the VM to reclaim the threads/resources 
        // of this application.
        while (app.activeCount() > 0)
        {
            app.interrupt();
            try {Thread.sleep(1000);} catch (Exception e) {}
            app.stop();
            try {Thread.sleep(1000);} catch (Exception e) {}
        }
        // The group is destroyed only once; destroying an already destroyed group throws.
        if (!app.isDestroyed())
            app.destroy();
        System.gc();
    }

    private final ApplicationId nextApplicationId()
    {
        // Ids come from the current time in milliseconds.
        return new ApplicationId(System.currentTimeMillis());
    }

    private final CellInformationBase getCib()
    {
        return (CellInformationBase) Exehda.getService("cib");
    }

    private final ObjectSeed getObjectSeed()
    {
        return (ObjectSeed) Exehda.getService("objectseed");
    }

    private final HostId getOXLocation(ObjectId oxID)
    {
        OXManager	oxm = (OXManager) Exehda.getService("oxmanager");
        // Without an oxmanager service, the host encoded in the object id is used.
        if (oxm != null)
        {
            OXManager.OXHandle	oxh = oxm.createHandle(oxID);
            return oxh.getLocation();
        }
        return oxID.getHost();
    }
}
