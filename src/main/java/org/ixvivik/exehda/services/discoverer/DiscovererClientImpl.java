/*
 * Forwards every Discoverer call to the cell's discoverer. That discoverer is located in start by
 * reading the contact address DiscovererImpl stores in the cib under the cell's service/discoverer
 * name. The start method must succeed before any other call, because cellDiscoverer is set only
 * there, and it throws when the cib holds no address.
 */
package org.ixvivik.exehda.services.discoverer;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Discoverer;
import org.ixvivik.exehda.services.Worb;

public class DiscovererClientImpl extends AbstractService implements Discoverer {
	final static String CIB_ATT_DISCOVERER_CONTACT="contactAddress";
	private Discoverer cellDiscoverer;

	public void start() throws Exception {
		ResourceName cdsname =
			new ResourceName("service", "discoverer", HostId.getLocalHost().getCell().toNameSpace());
		CellInformationBase cib = (CellInformationBase) Exehda.getService("cib");
	    String cdsuri = cib.getAttribute(cdsname, CIB_ATT_DISCOVERER_CONTACT);
	    if(cdsuri != null) {
	    	Worb worb = (Worb) Exehda.getService("worb");
	    	cellDiscoverer = (Discoverer) worb.lookupService(cdsuri, 
								      Discoverer.class);
	    }
	    else
	    	throw new NullPointerException("Cellular instance of the Discoverer service not found");
	}

	public void stop() throws Exception {
	}

	public ResourceDescriptor[] find(Query q) {
		return cellDiscoverer.find(q);
	}

	public ResourceDescriptor register(String xmlDesc) {
		return cellDiscoverer.register(xmlDesc);
	}

	public void remove(ResourceDescriptor r) {
		cellDiscoverer.remove(r);
	}

	public void renew(ResourceDescriptor r) {
		cellDiscoverer.renew(r);
	}
}
