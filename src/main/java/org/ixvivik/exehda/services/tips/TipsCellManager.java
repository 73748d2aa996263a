package org.ixvivik.exehda.services.tips;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Scheduler;
import org.ixvivik.exehda.services.Worb;

/**
 * The cell side of TIPS, run on the cell's host. It receives the utility of each host of the cell
 * (service "tips.CollectUtility") and chooses, for the node schedulers (the cell's service
 * "scheduler") and for the RMI clients of "Tips", the host with the best utility reported in the
 * last RECENT_MS. Both worb services are published in the cib under the cell's name space.
 */
public class TipsCellManager extends AbstractService
                             implements Scheduler, CollectUtility, TDecMaker {
    /** Reports older than this are no longer taken into account. */
    static final long RECENT_MS = 30000;
    static final String RMI_NAME = "Tips";
    static final String ATT_CA = "contactAddress";

    /** HostId -> Report. */
    private Hashtable reports = new Hashtable();

    private boolean rmiExported = false;

    public void start() throws Exception {
        Worb worb = (Worb)Exehda.getService("worb");
        CellInformationBase cib = (CellInformationBase)Exehda.getService("cib");

        // Both worb services are published before the RMI binding, so a failed binding still
        // leaves them reachable.
        publish(cib, "scheduler", worb.exportService(this, Scheduler.class, "scheduler"));
        publish(cib, "tips.CollectUtility",
                worb.exportService(this, CollectUtility.class, "tips.CollectUtility"));

        try {
            Registry registry;
            try {
                // Uses the default registry port 1099 in this JVM; if creating the registry fails,
                // it binds in the one already running there.
                registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
            } catch (RemoteException e) {
                // one is already running
                registry = LocateRegistry.getRegistry(Registry.REGISTRY_PORT);
            }
            // Port 0 lets RMI pick any free port; rebind replaces an earlier binding of the same
            // name.
            registry.rebind(RMI_NAME, UnicastRemoteObject.exportObject(this, 0));
            // stop() unexports only when this flag is set.
            rmiExported = true;
            log(4000, "start()", "bound \"{0}\" in the RMI registry", RMI_NAME);
        } catch (RemoteException e) {
            log(2000, "start()", "Failed to bind the decision maker in the RMI registry");
            log(2000, "start()", e);
        }
    }

    public void stop() {
        if (rmiExported) {
            try {
                // true unexports even while calls are in progress.
                UnicastRemoteObject.unexportObject(this, true);
            } catch (NoSuchObjectException e) {
            }
            rmiExported = false;
        }
    }

    public void collectUtility(HostId host, double utility) {
        log(5000, "collectUtility", "{0} utility={1}", host.toExternalForm(), new Double(utility));
        // Replaces this host's earlier report. Stale reports are skipped when read but never
        // removed.
        reports.put(host, new Report(utility, System.currentTimeMillis()));
    }

    /**
     * The host with the best utility reported in the last RECENT_MS; without any, the calling
     * host, else this one.
     */
    public HostId getBestHostid() {
        long now = System.currentTimeMillis();
        HostId best = null;
        double bestUtility = 0;

        // Hashtable.put locks the same table, so collectUtility waits until the scan ends.
        synchronized (reports) {
            for (Enumeration e = reports.keys(); e.hasMoreElements();) {
                HostId h = (HostId)e.nextElement();
                Report r = (Report)reports.get(h);

                // Strict > keeps the first host found among equal utilities. A negative utility
                // still wins when it is the only recent report.
                if (now - r.time <= RECENT_MS && (best == null || r.utility > bestUtility)) {
                    best = h;
                    bestUtility = r.utility;
                }
            }
        }
        if (best == null) {
            best = ((Worb)Exehda.getService("worb")).getClientHost();
            if (best == null) {
                best = HostId.getLocalHost();
            }
        }
        log(5000, "getBestHostid", "best host is {0}", best.toExternalForm());
        return best;
    }

    /** The constraint is not taken into account. */
    public HostId chooseCreationHost(ResourceConstraint rc) {
        return getBestHostid();
    }

    public HostId chooseMigrationHost(ResourceConstraint rc) {
        return getBestHostid();
    }

    public void reschedule(ObjectId oid, ResourceConstraint rc, boolean manual) {
        throw new NullPointerException("Not yet implemented.");
    }

    /**
     * TipsNodeScheduler reads the contact address from the same name and attribute.
     */
    private final void publish(CellInformationBase cib, String name, String uri) {
        ResourceName rn = new ResourceName("service", name,
                HostId.getLocalHost().getCell().toNameSpace());

        cib.addResource(rn);
        cib.setAttribute(rn, ATT_CA, uri);
        log(4000, "publish", "{0} at {1}", name, uri);
    }

    /**
     * Immutable pair: the utility and its arrival time in milliseconds.
     */
    static class Report {
        final double utility;
        final long time;

        Report(double utility, long time) {
            this.utility = utility;
            this.time = time;
        }
    }
}
