package demo;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.ObjectSeed;

/**
 * Example application for isam-run: creates a Counter on this node, deactivates and activates it
 * again, moves it to the host named by its last argument (hostid:...; else to this host), asks its
 * OX handle where it is, and exits.
 */
public class MoveApp {

    public static void main(String[] args) {
        System.out.println("MoveApp: main(" + String.join(" ", args) + ")");

        Executor exec = (Executor) Exehda.getService("executor");
        OXManager oxm = (OXManager) Exehda.getService("oxmanager");
        HostId here = HostId.getLocalHost();
        HostId target = here;
        // Only the last argument is checked; without a hostid: prefix the move targets this host.
        if (args.length > 0 && args[args.length - 1].startsWith("hostid:"))
            target = HostId.parseId(args[args.length - 1]);

        ObjectId oid = exec.createObject(Counter.class, new Object[] { "counter" },
                                         new CounterActivator(), here);
        System.out.println("MoveApp: created " + oid + " on " + here.toExternalForm());

        // The deactivate and activate round trip runs both activator callbacks on this host before
        // the move.
        ObjectSeed.MarshaledOX state = exec.deactivateObject(oid);
        exec.activateObject(state);

        exec.moveObject(oid, target);
        // The handle reports the current location, which may be null; the print guards against
        // that.
        HostId at = oxm.createHandle(oid).getLocation();
        System.out.println("MoveApp: object found at " + (at == null ? null : at.toExternalForm()));

        // Ends the application through the executor instead of just returning from main.
        exec.exitApplication();
    }
}
