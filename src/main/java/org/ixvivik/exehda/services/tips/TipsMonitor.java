package org.ixvivik.exehda.services.tips;

import java.util.Hashtable;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.Logger;

/**
 * TIPS system Monitor. This monitor monitors the status of
 * the TIPS system. Basically, its only sensor is the utility
 * function.
 *
 */
public class TipsMonitor implements Collector.Monitor {
    /**
     * Logical name used both for the monitor's resource name and for the namespace of its sensor;
     * the two must match.
     */
    private final String MONITOR_NAME = "tips";
    private final String SN_TIPS_UTILITY = "utility";
    
    /** Name of this monitor. */
    private ResourceName name;
    /** Utility sensor. */
    private Collector.Sensor utility;
    /** Value of the utility function. */
    private double utilityValue;
    /** The status of this monitor. */
    private boolean enabled;
	private DataManager dataM;
    
    /** Creates a new instance of TipsMonitor */
    public TipsMonitor() {
    	// With a null data manager the utility value stays 0.0.
    	this(null);    	
    }
    
    /** Creates a new instance of TipsMonitor */
    public TipsMonitor(DataManager dataM) {
        // Monitor name lives in the local host's namespace, so each host registers its own "tips"
        // monitor.
        name = new ResourceName("monitor", 
                                MONITOR_NAME, HostId.getLocalHost().toNameSpace());
        /* Create all sensors. */

        ResourceName rnUtility = new ResourceName("sensor", 
                                            SN_TIPS_UTILITY, new ResourceName.NameSpace("monitor",
                                                    MONITOR_NAME, HostId.getLocalHost().toNameSpace()));

        // XXX Monitoring period should be an (optional) constructor parameter.
        utility = new Collector.Sensor(rnUtility, double.class, new Integer(7890));
        // Starts disabled; only setSensorEnabled changes this, and the flag is shared by all
        // sensors since there is just one.
        enabled = false;
        
        this.dataM = dataM;
        
        // Logged at level 4000 through the "logger" service, which must already be registered
        // before this constructor runs.
        log(4000,"<init>","Starting TipsMonitor (CVS $Revision: 1.9 $) ...");
    }
    /** 
     * Gets the name of this monitor.
     * @return the name of this monitor.
     */
    public ResourceName getName() {
        return name;
    }
    /**
     * Gets the list of all sensors attached to this monitor.
     * @return the array of all sensors attached to this monitor.
     */
    public Collector.Sensor[] getSensors() {
        // A fresh array each call, so callers cannot replace the stored sensor through it.
        return new Collector.Sensor[] {utility};
    }
    /**
     * Gets a sensor given its logical name.
     * @param name the logical name of the requested sensor.
     * @return the requested sensor.
     */
    public Collector.Sensor getSensor(String name) {
        if(SN_TIPS_UTILITY.equals(name)) {
            return utility;
        }
        
        // Any name other than "utility", including null, yields null rather than an exception.
        return null;
    }
    /**
     * Gets the value of a sensor parameter.
     * @param param the sensor parameter to get its value.
     * @return the value of the requested sensor parameter as an object.
     */
    public Object getSensorParameter(Collector.SensorParameter param) {
        // This monitor has no sensor parameters, so every lookup fails with a
        // NullPointerException.
        throw new NullPointerException("No such sensor parameter.");
    }
    /**
     * Gets the array of sensor parameter of a given sensor.
     * @param sensor the sensor to get its parameters.
     * @return an array of sensor parameters.
     */
    public Collector.SensorParameter[] getSensorParameters(Collector.Sensor sensor) {
        // Empty for every sensor, consistent with get/setSensorParameter always throwing.
        return new Collector.SensorParameter[0];
    }
    /**
     * Sets the value of a sensor parameter.
     * @param param the sensor parameter to set its value.
     * @param value the value to assign to the sensor parameter as an object.
     */
    public void setSensorParameter(Collector.SensorParameter param, Object value) {
        throw new NullPointerException("No such sensor parameter.");
    }
    /**
     * Enable or disable a sensor.
     * @param sensor the sensor to enable or disable.
     * @param enable indicates if the sensor should be enabled (true) or disabled (false).
     */
    public void setSensorEnabled(Collector.Sensor sensor, boolean enable) {
        // XXX Lock or block sensor-probe calls, as-needed.
        
        enabled = enable;
    }
    /**
     * Check if a sensor is enabled or disabled.
     * @param sensor the sensor to check its status.
     * @return true to indicate sensor is enabled, false to indicate otherwise.
     */
    public boolean isSensorEnabled(Collector.Sensor sensor) {
        
        return enabled;
    }
    /**
     * Probe a sensor to get its data. This method might return a new MonitoringData object
     * or fill in the data object provided as a parameter. In this later case, the same
     * object is returned. If the data object is null, no data is filled i and a new object
     * is returned with the sensor data.
     * @param sensor the sensor to probe.
     * @param data the data object to fill in.
     * @return a MonitoringData object containing the data from the sensor.
     */
    public Collector.MonitoringData probeSensor(Collector.Sensor sensor, Collector.MonitoringData data) {
		// Compared with equals on the stored sensor; an equal sensor object from elsewhere is
		// accepted too.
		if(utility.equals(sensor)) {
			Collector.MonitoringData mon = 
				data != null ? data : new Collector.MonitoringData(sensor.getName());
			// Reports the last value cached by quantumExpired, 0.0 before the first successful
			// refresh; the enabled flag is not checked.
			mon.setDouble(utilityValue);
			return mon;
		} else {
			// Unknown sensors are rejected with a NullPointerException, as elsewhere in this
			// monitor.
			throw new NullPointerException("No such sensor.");
		}
    }
    /**
     * Install a newly created sensor. Not supported by this monitor.
     * @param sensor the logical name of the sensor to install.
     * @param className the fully qualified name of the sensor implementation.
     * @param params a table of pairs to configure the sensor.
     */
    public void installSensor(String sensor, String className, Hashtable params) {
        throw new NullPointerException("Operation not supported.");
    }
    
    public void quantumExpired() {
    	if (dataM == null) return;
    	try {
    		// Pulls the utility from the data manager once per quantum; on failure the previous
    		// value is kept.
    		utilityValue = dataM.getUtility();
    	} catch(Exception e){
    		e.printStackTrace();
    	}    	
    }
    
    /**
     * Looks up the logger service on every call rather than caching it.
     */
    private final void log(int level, String method, String message) {
        ((Logger)Exehda.getService("logger")).log(
                level, 
                getClass().getName(), 
                method, 
                message, 
                null
            );
    }
}
