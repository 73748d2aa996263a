package org.ixvivik.exehda.services.primos.exec;

import java.util.Vector;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.Scheduler;

/**
 * The executor's default heuristic, which leaves the choice to the system scheduler. A HostId
 * hint is a placement that must be kept (null when it is among the avoided hosts); an ObjectId
 * hint of a migration means that object's location. Otherwise the "scheduler" service chooses
 * when the profile has one, given the hint when it is a ResourceConstraint; without one, the
 * local host is chosen unless avoided.
 */
public class SysSchedulerSchedHeuristic
    implements Executor.SchedulingHeuristic
{
    public SysSchedulerSchedHeuristic()
    {
    }

    public HostId chooseCreationHost(String className, Object[] args,
                                     Object hint, Vector avoided)
    {
        // A HostId hint is used as given, even when a scheduler exists. The result is null if that
        // host is avoided.
        if (hint instanceof HostId)
            return keep((HostId) hint, avoided);

        // Looked up at each call: the heuristic is built while the executor starts.
        Scheduler   s = getScheduler();
        // The scheduler receives only the constraint, not the avoided hosts, so it may return a
        // host that already failed.
        if (s != null)
            return s.chooseCreationHost(toConstraint(hint));

        return keep(HostId.getLocalHost(), avoided);
    }

    public HostId chooseMigrationHost(ObjectId oid, Object hint, Vector avoided)
    {
        if (hint instanceof HostId)
            return keep((HostId) hint, avoided);
        // An ObjectId hint places the object wherever that other object currently is.
        if (hint instanceof ObjectId)
            return keep(getLocation((ObjectId) hint), avoided);

        Scheduler   s = getScheduler();
        if (s != null)
            return s.chooseMigrationHost(toConstraint(hint));

        return keep(HostId.getLocalHost(), avoided);
    }

    private static HostId keep(HostId h, Vector avoided)
    {
        // A null list counts as empty. Membership uses HostId.equals.
        return (avoided != null && avoided.contains(h)) ? null : h;
    }

    private static ResourceConstraint toConstraint(Object hint)
    {
        return (hint instanceof ResourceConstraint) ? (ResourceConstraint) hint : null;
    }

    private static Scheduler getScheduler()
    {
        // The scheduler is used only when its "impl" property is set. Otherwise the service is not
        // looked up at all.
        if (Exehda.getServiceProperty("scheduler", "impl", null) == null)
            return null;
        return (Scheduler) Exehda.getService("scheduler");
    }

    private static HostId getLocation(ObjectId oid)
    {
        // Without a configured oxmanager, the host recorded in the id is used.
        if (Exehda.getServiceProperty("oxmanager", "impl", null) != null)
        {
            OXManager   oxm = (OXManager) Exehda.getService("oxmanager");
            if (oxm != null)
                return oxm.createHandle(oid).getLocation();
        }
        return oid.getHost();
    }
}
