package org.ixvivik.exehda.services.oxm;

import java.io.Serializable;

import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.ObjectSeed;

/** Test object: counts its activations; its activator prints each one with the host. */
public class Box implements Serializable {

    public int activations;

    public Box(String label) {
    }

    public static class Counting implements ObjectSeed.Activator {
        /**
         * Increments the object's own counter on each activation, so the printed count travels
         * with the object from host to host.
         */
        public void activate(ObjectId oxID, Object obj, ObjectSeed.MarshaledOX state) {
            System.out.println("Box activated on " + HostId.getLocalHost().toExternalForm()
                    + " activations=" + (++((Box)obj).activations));
        }

        public void deactivate(ObjectId oxID, Object obj, ObjectSeed.MarshaledOX state) {
        }
    }

    /** Counts as Counting does, but fails the first activation from a saved state. */
    public static class FailingOnce extends Counting {
        boolean failed;

        public void activate(ObjectId oxID, Object obj, ObjectSeed.MarshaledOX state) {
            // A null state never fails; the first non-null state throws, and every later call
            // counts normally, so the failed attempt adds nothing.
            if (state != null && !failed) {
                failed = true;
                throw new IllegalStateException("restore failed");
            }
            super.activate(oxID, obj, state);
        }
    }
}
