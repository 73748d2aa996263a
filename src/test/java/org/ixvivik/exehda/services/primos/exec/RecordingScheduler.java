/*
 * Implements Scheduler as a service whose start and stop do nothing. Both choose methods store the
 * constraint they get in lastConstraint and return CHOSEN, so a test can check which constraint
 * the executor built. reschedule ignores its input.
 */
package org.ixvivik.exehda.services.primos.exec;

import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.services.Scheduler;
import org.ixvivik.exehda.services.Service;

/** Stand-in "scheduler" service: always picks host 0a000001 and records the constraint it got. */
public class RecordingScheduler implements Service, Scheduler {
    static final HostId CHOSEN = HostId.parseId("hostid:a000001.localcell");
    /**
     * Static, so it keeps only the last constraint from any caller.
     */
    static ResourceConstraint lastConstraint;

    public void start() {
    }

    public void stop() {
    }

    public HostId chooseCreationHost(ResourceConstraint c) {
        lastConstraint = c;
        return CHOSEN;
    }

    public HostId chooseMigrationHost(ResourceConstraint c) {
        lastConstraint = c;
        return CHOSEN;
    }

    public void reschedule(ObjectId oxID, ResourceConstraint c, boolean manual) {
    }
}
