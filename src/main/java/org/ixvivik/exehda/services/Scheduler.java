package org.ixvivik.exehda.services;

import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceConstraint;

/**
 * The scheduling service ("scheduler"): chooses the hosts where objects are created or moved.
 */
public interface Scheduler {
    /**
     * Creation and migration are separate decisions, each returning a HostId for a constraint.
     */
    HostId chooseCreationHost(ResourceConstraint c);

    HostId chooseMigrationHost(ResourceConstraint c);

    void reschedule(ObjectId oxID, ResourceConstraint c, boolean manual);
}
