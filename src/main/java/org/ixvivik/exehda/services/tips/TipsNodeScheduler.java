/*
 * Node-side scheduler service that forwards every creation and migration host choice to the cell's
 * scheduler. The cell scheduler is found once, by reading its contact address from the cell
 * information base and looking it up through the worb. start() builds the learning pipeline by
 * reflection, sharing one data manager across every component. It then registers a TipsMonitor,
 * fed by that manager, with the collector. stop() removes the monitor again.
 */
package org.ixvivik.exehda.services.tips;

import java.lang.reflect.Constructor;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.Scheduler;
import org.ixvivik.exehda.services.Worb;

/** Implementation of the Scheduler service that delegates host selection to the cell scheduler. */
public class TipsNodeScheduler extends AbstractService
                                    implements Scheduler {
    /**
     * Attribute of the cell scheduler's entry in the cell information base that holds the contact
     * address passed to the worb lookup.
     */
    static final String ATT_SCHEDULER_CA        = "contactAddress";
    /** Proxy to the tips cell manager. */
    private Scheduler tipsCell = null;
    
    private TipsHeuristic tipsHeuristic;
    
    private TipsMonitor monitor;
    
    private Collector collector;
    
    private Learner l;
    
    private DataManager dataM;
    
    private BayesNetwork bn;
    
    private UtilityGen ug;
    

    public HostId chooseCreationHost(ResourceConstraint resourceConstraint) {
        Scheduler cell = getCellScheduler();
        
        // A cell without a scheduler leaves the object here.
        if (cell == null) return HostId.getLocalHost();
        // The constraint is forwarded unchanged, so the cell scheduler alone decides the host.
        return cell.chooseCreationHost(resourceConstraint);
    }
    
    public HostId chooseMigrationHost(ResourceConstraint resourceConstraint) {
        Scheduler cell = getCellScheduler();
        
        if (cell == null) return HostId.getLocalHost();
        return cell.chooseMigrationHost(resourceConstraint);
    }
    
    public void reschedule(
            ObjectId oid,
            ResourceConstraint rc,
            boolean manual) {
        throw new NullPointerException("Not yet implemented.");
    }
    
    
    public void stop() {
        // start() adds a new monitor again
        collector.removeMonitor(monitor);
    }

    public void start() throws Exception {
    	try {
    		// The data manager class is fixed and built with its no-argument constructor; this one
    		// instance is shared by the utility generator, network, learner, monitor and
    		// heuristic.
    		Class c = Class.forName("org.ixvivik.exehda.services.tips.DataManagerImpl");
    		DataManager dataM = (DataManager)c.newInstance();
    		
    		// The scheduler service property "utilitygen" may name another class, which must
    		// declare a constructor taking exactly a DataManager.
    		c = Class.forName(Exehda.getServiceProperty("scheduler", "utilitygen",
    								"org.ixvivik.exehda.services.tips.UtilityGenImpl2"));
    		Constructor cons = 
    			c.getDeclaredConstructor(
    					new Class[]{DataManager.class});
    		ug = (UtilityGen)cons.newInstance(
    				new Object[]{dataM});
    		
    		// The Bayes network is built after the utility generator because its constructor
    		// receives it; the learner in turn needs the network, so this order must hold.
    		c = Class.forName(Exehda.getServiceProperty("scheduler", "bayesnetwork",
    								"org.ixvivik.exehda.services.tips.BayesNetworkImpl"));
    		// Reports the first interface the loaded class implements; a class implementing none
    		// makes this index throw and abort start.
    		System.out.println("Loading "+c.getInterfaces()[0].toString());
    		cons = 
    				c.getDeclaredConstructor(
    				new Class[]{DataManager.class, UtilityGen.class});
    		bn = (BayesNetwork)cons.newInstance(
    				new Object[]{dataM, ug});
    		
    		c = Class.forName(Exehda.getServiceProperty("scheduler", "learner",
    											"org.ixvivik.exehda.services.tips.LearnerImpl"));
    		cons = 
    				c.getDeclaredConstructor(
    				new Class[]{DataManager.class, BayesNetwork.class});
    		l = (Learner)cons.newInstance(new Object[] {dataM, bn});
    		
    		log(5000, "start()", "before new TipsMonitor()");
    		// Giving the monitor the same data manager lets its utility sensor read the value the
    		// utility generator stores there.
    		monitor = new TipsMonitor(dataM);
    		log(5000, "start()", "after new TipsMonitor()");
    		collector = (Collector)Exehda.getService("collector");
    		
    		collector.addMonitor(monitor);
    		
    		tipsHeuristic = new TipsHeuristic(dataM, ug, bn, l);
    		
    		return;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }    
    
    /** Retrieves the reference to the remote Scheduler service in the cell 
	    (and its manager) if it has not been already retrieved. */
    private final synchronized Scheduler getCellScheduler() {
        // Callers are serialized by synchronized, and once a proxy is cached later calls reuse it
        // without another lookup.
        if(tipsCell == null) {
            CellInformationBase cib = (CellInformationBase)Exehda.getService("cib");
            ResourceName rnCellScheduler = new ResourceName("service",
                    "scheduler", HostId.getLocalHost().getCell().toNameSpace());
            // The contact address comes from the scheduler entry in the local host's cell
            // namespace.
            String ca = cib.getAttribute(rnCellScheduler, TipsNodeScheduler.ATT_SCHEDULER_CA);
            Worb worb = (Worb)Exehda.getService("worb");
            
            // Lookup the service on the remote cell.
            tipsCell = (Scheduler)(worb.lookupService(ca, 
    				Scheduler.class));
        }
        return tipsCell;        
    }

}
