/*
 * Defines the storage contract behind the CIB. Resources are keyed by ResourceName and each holds
 * named string attributes. Resources can be selected by a constraint within a namespace, and every
 * operation reports failure as CibBackEndException.
 */
package org.ixvivik.exehda.services.cib.backend;

import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;

public interface CibBackEnd {
	public void init(CibBackEndConf configuration) throws CibBackEndException ;
	/**
	 * In HashtableBackEnd, a maxResults of zero yields nothing, and a negative value means no
	 * limit.
	 */
	public ResourceName[] select(ResourceConstraint rc,
			                    ResourceName.NameSpace nameSpace,
			                    int maxResults) throws CibBackEndException;
	public String getAttribute(ResourceName resourceName, String attribute) 
			 throws CibBackEndException ;
	public String setAttribute(ResourceName resourceName, String attribute, String value)  
	         throws CibBackEndException ;
	public String[] getAttributes(ResourceName resourceName) 
		     throws CibBackEndException ;
	public void addResource(ResourceName resourceName) 
			 throws CibBackEndException ;
	public void removeResource(ResourceName resourceName)
		     throws CibBackEndException ;
}
