package org.ixvivik.exehda.services.worb;

import java.io.IOException;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Service;
import org.ixvivik.exehda.services.Worb;

/** Test service booted on the second node: exports itself on worb as "probe". */
public class ProbeService implements Service, Probe {

    public void start() {
        ((Worb)Exehda.getService("worb")).exportService(this, Probe.class, "probe");
    }

    public void stop() {
    }

    public String call(String text, int n, long m) {
        // Returns the sum and the caller's host id, so the test can check which host worb reports
        // as the client.
        return text + " " + (n + m) + " from " + ((Worb)Exehda.getService("worb")).getClientHost().toExternalForm();
    }

    // writes and reads back through this node's cib (the client of the first node's cib)
    public boolean store(String attr, String value) {
        CellInformationBase cib = (CellInformationBase)Exehda.getService("cib");
        // Named in this node's own namespace, so the first node reads it under the client's host
        // id.
        ResourceName rn = new ResourceName("probe", "store", HostId.getLocalHost().toNameSpace());
        cib.addResource(rn);
        cib.setAttribute(rn, attr, value);
        // False when the value did not come back unchanged from the cib.
        return value.equals(cib.getAttribute(rn, attr));
    }

    public long fail(String message) throws IOException {
        throw new IOException(message);
    }
}
