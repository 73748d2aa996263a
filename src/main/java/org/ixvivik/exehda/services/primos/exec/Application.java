/*
 * Represents one launched application as a thread group, so every thread it starts can be traced
 * back to it and its failures caught in one place. The constructor parses an XML launching
 * descriptor for the main class, code base, string parameters and owner, then builds a class
 * loader for the code base bound to this group. On a launching host, start() runs the main class's
 * static main(String[]) in a non-daemon thread inside the group. A slave instance never runs main
 * and only hosts actions passed to runAction. Any uncaught failure, or an exitVM permission
 * denial, asks the executor service to end the application.
 */
package org.ixvivik.exehda.services.primos.exec;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import org.ixvivik.exehda.ApplicationId;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.util.xml.XmlElement;

class Application
    extends ThreadGroup
    implements Runnable
{
    /**
     * Expected shape: the root's first child holds a code element with main (class attribute) and
     * jar (href attribute) children, an optional parameters element of param children, and an
     * optional owner element with an id attribute.
     */
    private static final String LD_ELEM_CODE = "code";
    private static final String LD_ELEM_MAIN = "main";
    private static final String LD_ATT_MAIN_CLASS = "class";

    private static final String LD_ELEM_CODEBASE = "jar";
    private static final String LD_ATT_CODEBASE_URL = "href";

    private static final String LD_ELEM_PARAMETERS = "parameters";
    private static final String LD_ELEM_PARAM = "param";

    private static final String LD_ELEM_OWNER = "owner";
    private static final String LD_ATT_OWNER_ID = "id";

    private ApplicationId appId;
    private String ownerId;
    private ClassLoader appClassLoader;
    private String codeBaseURL;
    private String mainClassName;
    private String[] args;
    private Executor.SchedulingHeuristic heuristic;
    private Thread mainThread;
    /**
     * True when this host joins an application launched elsewhere; start() then does nothing.
     */
    private boolean isSlave;
    /**
     * Kept as text so the executor can publish it and other hosts can rebuild the same application
     * from it.
     */
    private String launchingDescriptor;

    public Application(ApplicationId appID,
               String ldesc,
               boolean slave)
      throws Exception
    {
        this(appID, XmlElement.parse(new StringReader(ldesc)), slave);
    }

    public Application(ApplicationId appID,
               XmlElement ldesc, 
               boolean slave)
      throws Exception
    {
        // The group name needs the id before any field is set, because super must come first;
        // parsing runs before appId is assigned.
        super("Application " + appID.getInstanceId());

        parseLaunchingDescriptor(ldesc);

        // Main class and code base are mandatory; a missing parameters element only yields an
        // empty args array, so main never receives null.
        if (this.mainClassName == null)
            throw new Executor.MalformedAppLaunchingDescriptorException("Missing main class name");

        if (this.codeBaseURL == null)
            throw new Executor.MalformedAppLaunchingDescriptorException("Missing app code base URL");

        if (this.args == null)
            this.args = new String[0];

        this.launchingDescriptor = ldesc.toString();
        // Created after validation so the code base is known to be non-null.
        this.appClassLoader = org.ixvivik.perv.IsamClassLoader.newInstance(this.codeBaseURL, this);
        this.appId = appID;
        this.heuristic = null;
        this.mainThread = null;
        this.isSlave = slave;
    }

    public void start()
    {
        // Repeated calls are ignored once the main thread exists.
        if (this.mainThread == null && !isSlave)
        {
            // The thread joins this group, so its uncaught exceptions reach uncaughtException
            // below.
            this.mainThread = new Thread(this, this, "main");
            this.mainThread.setDaemon(false);
            this.mainThread.start();
        }
    }

    public void run()
    {
        try
        {
            Class mainClass = appClassLoader.loadClass(mainClassName);
            Class[] mainArgTypes = 
            {
                String[].class
            };

            Method mainMethod = mainClass.getMethod("main", mainArgTypes);
            // The array is wrapped in Object[] so it is passed as main's single String[] argument
            // rather than spread into several arguments.
            mainMethod.invoke(null, new Object[] {args});
        }
        catch (java.lang.reflect.InvocationTargetException ite)
        {
            // Exceptions thrown by main arrive wrapped; unwrapping sends the real cause through
            // the same logging and exit path as any other thread.
            uncaughtException(Thread.currentThread(), ite.getCause());
        }
        catch (Exception mce)
        {
            // Reached when the class cannot be loaded or has no accessible main(String[]).
            mce.printStackTrace();
            // This is a fatal error, the entire application must get purged
            // from memory.
            Executor	exec = (Executor) Exehda.getService("executor");
            exec.exitApplication();
        }
    }

    /**
     * Invoked when an uncaught exception is found, either in this thread
     * group or in any of its sub thread groups.
     */
    public void uncaughtException(Thread t, Throwable e)
    {
        // ThreadDeath is what stopped threads throw, and the executor stops application threads
        // when it ends one, so reacting here would start another exit.
        if (e instanceof ThreadDeath)
            return;

        /*
         * If we receive a ``access control'' exception referring a 
         * "exitVM" permission it actaully represens a call 
         * to System.exit() in a system that DOES have security 
         * enforcement enabled.
         */
        if (e instanceof java.security.AccessControlException)
        {
            java.security.AccessControlException ace =
                (java.security.AccessControlException) e;
            if (ace.getPermission() instanceof RuntimePermission)
            {
                RuntimePermission rtp =
                    (RuntimePermission) (ace.getPermission());
                // Only the exitVM name counts; other denied runtime permissions fall through and
                // are logged as ordinary failures.
                if ("exitVM".equals(rtp.getName()))
                {
                    Executor	exec = (Executor) Exehda.getService("executor");
                    exec.exitApplication();
                    return;
                }
            }
        }

        org.ixvivik.exehda.services.Logger log = (org.ixvivik.exehda.services.Logger) Exehda.getService("logger");
        log.log(3000,
                getId().toString(),
                "Uncaught exception",
                e);

        // This is a fatal error, the entire application must get purged
        // from memory.
        Executor	exec = (Executor) Exehda.getService("executor");
        exec.exitApplication();
    }

    public ApplicationId getId()
    {
        return appId;
    }

    public String getCodeBase()
    {
        return codeBaseURL;
    }

    public String getLaunchingDescriptor()
    {
        return launchingDescriptor;
    }

    public void setHeuristic(Executor.SchedulingHeuristic h)
    {
        // The first heuristic set wins; later calls leave it unchanged.
        if (heuristic == null)
            heuristic = h;
    }

    public Executor.SchedulingHeuristic getHeuristic()
    {
        return heuristic;
    }

    public void runAction(Runnable action)
    {
        try
        {
            // The action runs in a new thread of this group so it counts as part of this
            // application, and the caller blocks until it finishes; if the waiting thread is
            // interrupted it returns without waiting further.
            Thread	t = new Thread(this, action, "actionThread");
            t.start();
            t.join();
        }
        catch (InterruptedException ie)
        {
            // Nothing to do.
        }
    }

    private final void parseLaunchingDescriptor(XmlElement ldesc)
      throws Exception
    {
        // The descriptor's entries are the children of its first child element.
        Enumeration docEnum = ldesc.getChildren();
        docEnum = ((XmlElement) docEnum.nextElement()).getChildren();

        while (docEnum.hasMoreElements())
        {
            XmlElement  e = (XmlElement) docEnum.nextElement();
            String tag = e.getTag();

            if (LD_ELEM_CODE.equals(tag))
            {
                // Within code only main and jar are allowed; a repeated element overwrites the
                // earlier value.
                for (Enumeration codeEnum = e.getChildren();
                     codeEnum.hasMoreElements(); )
                {
                    XmlElement  ce = (XmlElement) codeEnum.nextElement();

                    if (LD_ELEM_MAIN.equals(ce.getTag()))
                    {
                        // A null default lets the constructor's check report a missing attribute.
                        this.mainClassName =
                            ce.getAttribute(LD_ATT_MAIN_CLASS, null);
                    }
                    else
                    if (LD_ELEM_CODEBASE.equals(ce.getTag()))
                    {
                        this.codeBaseURL =
                            ce.getAttribute(LD_ATT_CODEBASE_URL, null);
                    }
                    else
                        throw new Executor.MalformedAppLaunchingDescriptorException(
                                  "Unexpected tag in launching descriptor:" +
                                  ce.getTag());
                }
            }

            else

            if (LD_ELEM_PARAMETERS.equals(tag))
            {
                Enumeration paramEnum = e.getChildren();
                Vector      v = new Vector();
                while (paramEnum.hasMoreElements())
                {
                    XmlElement  p = (XmlElement) paramEnum.nextElement();
                    // Every child of parameters must be a param element; one stray element rejects
                    // the whole descriptor.
                    if (!LD_ELEM_PARAM.equals(p.getTag()))
                        throw new Executor.MalformedAppLaunchingDescriptorException(
                                  "Unexpected tag in launching descriptor:" +
                                  p.getTag());
                    /*
                     * For now, we consider all parameters to be of type `string'
                     */
                    v.addElement((String) (p.getContents()));
                }
                // Copies values in document order; for two params with contents 1 and 2, args
                // becomes {"1", "2"}.
                this.args = new String[v.size()];
                for (int i = 0; i < args.length; i++)
                    args[i] = (String) v.elementAt(i);
            }

            else

            if (LD_ELEM_OWNER.equals(tag))
            {
                // If the element is present but lacks an id, ownerId becomes "no-owner".
                ownerId = e.getAttribute(LD_ATT_OWNER_ID, "no-owner");
            }

            else
            {
                /* Ignore unrecognized tags */
            }
        }
    }
}
