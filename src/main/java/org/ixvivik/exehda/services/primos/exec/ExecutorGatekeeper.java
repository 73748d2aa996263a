/*
 * Serves a single HTTP resource. A POST to RESOURCE carries an XML application descriptor, which
 * is read from the client socket, parsed and passed to the "executor" service's startApplication.
 * Any other request is answered NOT_FOUND, and a refused descriptor or a failed read is answered
 * BAD_REQUEST. Each answer carries a short text body with its own Content-Length.
 */
package org.ixvivik.exehda.services.primos.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.HttpService;
import org.ixvivik.util.xml.XmlElement;

/**
 * The gatekeeper ("gatekeeper"): takes the application descriptor that isam-run posts to
 * /executor/startApplication and hands it to the executor's startApplication.
 */
public class ExecutorGatekeeper
    extends HttpService
{
    static final String SERVICE_NAME = "gatekeeper";
    static final int DFLT_PORT = 29901;
    static final String RESOURCE = "/executor/startApplication";

    public void start()
      throws IOException
    {
        // The port comes from the "port" property of the "gatekeeper" service, 29901 when unset,
        // and must be set before super.start().
        setPort(Exehda.getServiceProperty(SERVICE_NAME, "port", DFLT_PORT));
        super.start();
        log(4000, "start()", "Listening at port {0}", String.valueOf(getPort()));
    }

    protected void handleRequest(ServiceRequest req)
      throws IOException
    {
        final String	MTD = "handleRequest()";

        if (req == null)
            return;

        // Starts as NOT_FOUND, so any request that is not a POST to RESOURCE gets that answer.
        int code = ServiceResponse.NOT_FOUND;
        try
        {
            if (req.getType() == ServiceRequest.POST && RESOURCE.equals(req.getProperty("Resource")))
            {
                String len = req.getProperty("Content-Length");
                if (len == null)
                    len = req.getProperty("Content-length");
                // Without either header spelling, the body is empty (length 0).
                byte[] body = new byte[(len == null) ? 0 : Integer.parseInt(len)];
                InputStream in = req.getClientSocket().getInputStream();
                // A read may return fewer bytes than asked, so n advances by each count r until
                // the body is full. For example, 300 bytes may arrive as 200 and then 100.
                for (int n = 0, r; n < body.length; n += r)
                    if ((r = in.read(body, n, body.length - n)) < 0)
                        throw new IOException("Descriptor ends before Content-Length");

                XmlElement doc = XmlElement.parse(new StringReader(new String(body, "UTF-8")));
                ((Executor) Exehda.getService("executor")).startApplication(doc);
                code = ServiceResponse.OK;
            }
        }
        catch (Executor.MalformedAppLaunchingDescriptorException e)
        {
            log(3000, MTD, "Refused descriptor: {0}", e.getMessage());
            code = ServiceResponse.BAD_REQUEST;
        }
        catch (IOException e)
        {
            log(3000, MTD, "Refused descriptor: {0}", e.toString());
            code = ServiceResponse.BAD_REQUEST;
        }

        ServiceResponse resp = new ServiceResponse(req, code);
        byte[] data = (code == ServiceResponse.OK ? "OK\n" : "Refused\n").getBytes();
        resp.putHeader("Content-Length", String.valueOf(data.length));
        resp.putData(data, 0, data.length);
        resp.close();
    }
}
