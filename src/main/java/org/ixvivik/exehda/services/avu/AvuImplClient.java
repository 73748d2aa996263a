/*
 * A client-side service that points the shared AVU URL handler at a server. start reads avuHost
 * and avuPort for the "avu" service, falling back to localhost and 1977, passes them to
 * Handler.config and logs the host.
 */
package org.ixvivik.exehda.services.avu;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Logger;
import org.ixvivik.exehda.services.Service;
import org.ixvivik.perv.protocols.avu.Handler;

public class AvuImplClient implements Service
{
   static final String SERVICE_NAME = "avu";
   static final int DEFAULT_PORT = 1977;
   static final String DEFAULT_HOST = "localhost";

   public void start()
   {
      final String CLS = getClass().getName();
      final String MTD = "start()";

      String avuHost = Exehda.getServiceProperty(SERVICE_NAME, "avuHost", DEFAULT_HOST);
      int avuPort = Exehda.getServiceProperty(SERVICE_NAME, "avuPort", DEFAULT_PORT);
      // Only the first config call in the JVM takes effect.
      Handler.config(avuHost, avuPort);

      ((Logger) Exehda.getService("logger")).info(CLS, MTD, "Set avuHost to \"{0}\"", new Object[] {avuHost});
   }

   public void stop()
   {
   }
}
