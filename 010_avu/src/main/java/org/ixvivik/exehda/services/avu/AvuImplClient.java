package org.ixvivik.exehda.services.avu;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Logger;
import org.ixvivik.exehda.services.Service;

/*****************************************************************************
 *  The AVU service only really does anything at the server - it implements
 *  AVU reads and writes.  On the client side, this service just configures
 *  the AVU host to use.
 *
 */

public class AvuImplClient implements Service {
    /**
     *  The name of service used to query the configuration manager
     */
    static final String SERVICE_NAME = "avu";

    /**
     *  Method for starting the service.  Sets the AVU host from the service
     *  properties, using localhost by default.
     */
    public void start() {
        final String CLS = this.getClass().getName();
        final String MTD = "start()";

        // publish the AVU host for clients
        String avuHost = Exehda.getServiceProperty(SERVICE_NAME, "avuHost",
            "localhost");
        // This uses the same system property that the server side sets to "localhost", so code
        // reading isam.avuHost sees whichever start ran last.
        System.getProperties().put("isam.avuHost", avuHost);

        // The cast throws ClassCastException if the service registered as "logger" is not a
        // Logger.
        Logger logger = (Logger) Exehda.getService("logger");
        logger.info(CLS, MTD, "Set avuHost to \"{0}\"", new Object [] { avuHost });
    }

    /**
     * Start only sets a system property, so there is nothing to release.
     */
    public void stop () { }
}
