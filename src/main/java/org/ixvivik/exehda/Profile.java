package org.ixvivik.exehda;

import java.util.Properties;

/**
 * This class contains the definition of a EXEHDA profile.
 * A profile have three groups of data:
 * <ul>
 * <li>The profile name
 * <li>A set of properties to be applied globally.  They may be used by EXEHDA or services.
 * <li>A set of properties targeted to specific services.  They are grouped by service name.
 * </ul>
 */
class Profile extends Properties {
	
	/**
	 * Starting with an empty list keeps getBootstrapServices non-null for a fresh profile.
	 */
	public Profile(String name) {
        put("name", name);
		put("bootstrapServices", "");
	}
	
	public void putProperty(String propName, String value) {
		put("_global." + propName, value);
	}

	public String getGlobalProperty(String propName) {
		return getProperty("_global." + propName);
	}
	
	/**
	 * Keys are flattened with dots. Example: service "log", property "impl" gives
	 * "_services.log.impl".
	 */
	public void setServiceProperty(String serviceName, String propName, String value) {
		put("_services."+serviceName+"."+propName, value);
	}
	
	public String getServiceProperty(String serviceName, String propName) {
		return getProperty("_services."+serviceName+"."+propName);
	}
	
	/**
	 * Keeps a comma-separated list of service names in bootstrap order.
	 */
	public void addBootstrapService(String serviceName) {
		String bss = getBootstrapServices();		
		
        // contains check on whole names of the list
        if(("," + bss + ",").indexOf("," + serviceName + ",")>=0) return;
		
        // not Contains
        bss = "".equals(bss) ? serviceName : bss+","+serviceName;

		// put replaces the previous list
        super.put("bootstrapServices", bss);
    }
	
	public String getBootstrapServices() {
		return getProperty("bootstrapServices");
	}
	
}
