/*
 * Boots the runtime, registers one resource, changes its my_name value and renews it, then finds
 * resources by the new value at scope 2 and prints how many came back.
 */
package org.ixvivik.exehda.services.discoverer;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Discoverer;
import org.ixvivik.exehda.services.Worb;

public class DiscovererTester {

	public static void main(String[] args) {
		Exehda.bootstrap("teste-discoverer");
		Worb worb = (Worb) Exehda.getService("worb");
		Discoverer cellDiscoverer = (Discoverer) Exehda.getService("discoverer");
		
		// Test Register
		Discoverer.ResourceDescriptor r = cellDiscoverer.register("<RESOURCE name=\"computer\" type=\"good_one\"><ATT name=\"my_name\" value="+"\"my_value\""+" /></RESOURCE>");
		//Test Renew
		r.setAttribute("my_name", "new_one");
		// my_name is in the registered attribute list, so renew writes "new_one" to the cib.
		cellDiscoverer.renew(r);
		// Test Find
		Discoverer.Query q = new Discoverer.Query ("<RESOURCE scope=\"2\"><ATT name=\"my_name\" value="+"\"new_one\""+" /></RESOURCE>" );
		// Scope 2 searches the whole cell information base.
		Discoverer.ResourceDescriptor[]rds = cellDiscoverer.find(q);		
		System.out.println("fjfhfhfhfh="+rds.length);
	}

}
