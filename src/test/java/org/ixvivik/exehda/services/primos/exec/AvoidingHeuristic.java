/*
 * Both chooser methods hand off to choose, which records a copy of each avoided list and decides
 * from it. With [] it returns NOWHERE, with [NOWHERE] the local host, and once both are avoided,
 * null. The static calls vector lets tests count the tries, so they clear it first.
 */
package org.ixvivik.exehda.services.primos.exec;

import java.util.Vector;

import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.Executor;

/** Test heuristic: a host that runs no node first, then the local host, skipping avoided ones. */
public class AvoidingHeuristic implements Executor.SchedulingHeuristic {

    static final HostId NOWHERE = HostId.parseId("hostid:7f000009.localcell");
    static final Vector calls = new Vector();

    HostId choose(Vector avoided) {
        // The list is cloned because the caller may keep adding hosts to the same Vector between
        // tries.
        calls.addElement(avoided.clone());
        // NOWHERE is picked first until the caller lists it as avoided.
        return !avoided.contains(NOWHERE) ? NOWHERE : avoided.contains(HostId.getLocalHost()) ? null : HostId.getLocalHost();
    }

    public HostId chooseCreationHost(String className, Object[] args, Object hint, Vector avoided) {
        return choose(avoided);
    }

    public HostId chooseMigrationHost(ObjectId oid, Object hint, Vector avoided) {
        return choose(avoided);
    }
}
