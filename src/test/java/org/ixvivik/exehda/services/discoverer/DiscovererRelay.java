/*
 * A test service booted on other nodes. On start it exports itself on worb as "relay" and then
 * passes each Discoverer call on to its own node's "discoverer" service, returning that service's
 * result. A test JVM can thereby register, renew, remove and find resources through a remote
 * node's discoverer.
 */
package org.ixvivik.exehda.services.discoverer;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Discoverer;
import org.ixvivik.exehda.services.Service;
import org.ixvivik.exehda.services.Worb;

/** Test service booted on another node: exports that node's "discoverer" on worb as "relay". */
public class DiscovererRelay implements Service, Discoverer {

    public void start() {
        ((Worb)Exehda.getService("worb")).exportService(this, Discoverer.class, "relay");
    }

    public void stop() {
    }

    /**
     * Every forwarding method looks up the service again through this helper instead of keeping a
     * reference.
     */
    static Discoverer discoverer() {
        return (Discoverer)Exehda.getService("discoverer");
    }

    public ResourceDescriptor register(String xml) {
        return discoverer().register(xml);
    }

    public void remove(ResourceDescriptor rd) {
        discoverer().remove(rd);
    }

    public void renew(ResourceDescriptor rd) {
        discoverer().renew(rd);
    }

    public ResourceDescriptor[] find(Query q) {
        return discoverer().find(q);
    }
}
