/*
 * Activation callback for Counter objects: each activation increments the object's activations
 * field and prints the new count with the local host id, while each deactivation only prints.
 */
package demo;

import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.ObjectSeed;

/**
 * Counts and prints each activation of a Counter on the host where it happens.
 */
public class CounterActivator implements ObjectSeed.Activator {

    /**
     * The cast needs obj to be a Counter; any other object throws ClassCastException before the
     * count changes.
     */
    public void activate(ObjectId oxID, Object obj, ObjectSeed.MarshaledOX state) {
        Counter c = (Counter) obj;
        c.activations++;
        System.out.println("MoveApp: " + c.name + " activated on " + HostId.getLocalHost().toExternalForm()
                           + ", activations=" + c.activations);
    }

    public void deactivate(ObjectId oxID, Object obj, ObjectSeed.MarshaledOX state) {
        System.out.println("MoveApp: " + ((Counter) obj).name + " deactivated on "
                           + HostId.getLocalHost().toExternalForm());
    }
}
