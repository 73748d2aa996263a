/*
 * Executor scheduling heuristic that hands creation and migration choices to the local "scheduler"
 * service, fetched once at construction. It ignores class name, arguments, hint and unsuccessful
 * hosts, and passes a null constraint.
 */
package org.ixvivik.exehda.services.tips;

import java.util.Vector;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.Scheduler;

public class TipsSchedulingHeuristic implements Executor.SchedulingHeuristic {

	Scheduler s;
	
    public TipsSchedulingHeuristic() {
    	s = (Scheduler)Exehda.getService("scheduler");
    }

    public HostId chooseCreationHost(String className, Object[] args, Object hint, Vector unsucessful) {
    	return s.chooseCreationHost(null);
    }
            
    public HostId chooseMigrationHost(ObjectId oid, Object hint, Vector unsucessful) {
    	return s.chooseMigrationHost(null);
    }
    
}
