/*
 * Publishes the avu service's configured host as system property isam.avuHost on start, defaulting
 * to localhost.
 */
package org.ixvivik.exehda.services.avu;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.AbstractService;

public class AvuImplClient extends AbstractService {

	static final String SERVICE_NAME = "avu";
	
	public void start() {
		String avuHost = Exehda.getServiceProperty(SERVICE_NAME, "avuHost", "localhost");
		// Stop never removes this system property, so it remains set afterwards.
		System.getProperties().put("isam.avuHost", avuHost);
	}

	public void stop() {
	}

}
