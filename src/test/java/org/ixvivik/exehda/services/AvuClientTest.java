/*
 * Boots a "client" profile whose avu service uses AvuImplClient, aimed at a local ServerSocket.
 * The test opens an avu: URL and checks the request that socket received. A helper thread accepts
 * one connection, records header lines up to the blank line, and answers with a fixed HTTP/1.0
 * response whose body is "ok". The request line carries the URL's path, and the user@cell part
 * becomes the Isam-User header.
 */
package org.ixvivik.exehda.services;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.util.xml.XmlElement;
import org.junit.Test;

// the "client" profile's avu entry on a second host: avu: URLs go to the server it names
public class AvuClientTest {

    @Test
    public void clientNodeSendsAvuUrlsToTheConfiguredServer() throws Exception {
        // Port 0 picks a free port on loopback with a backlog of one. That port is written into
        // the profile as avuPort.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            XmlElement doc = XmlElement.parse(new StringReader("<PROFILE name=\"client\">"
                    + "<PROP name=\"localhost.id\" value=\"2130706434\"/>"
                    + "<PROP name=\"localhost.inetaddr\" value=\"127.0.0.1\"/>"
                    + "<SERVICE name=\"logger\" impl=\"org.ixvivik.exehda.services.logging.BasicLogger\" loadPolicy=\"boot\"/>"
                    + "<SERVICE name=\"avu\" impl=\"org.ixvivik.exehda.services.avu.AvuImplClient\" loadPolicy=\"boot\">"
                    + "<PROP name=\"avuHost\" value=\"127.0.0.1\"/>"
                    + "<PROP name=\"avuPort\" value=\"" + server.getLocalPort() + "\"/></SERVICE></PROFILE>"));
            Exehda.addProfile((XmlElement)doc.getChildren().nextElement());
            Exehda.bootstrap("client");

            Vector request = new Vector();
            // The thread is started before the URL is opened, and accept blocks until the client
            // connects. The Vector is shared with the test thread, and any exception is stored in
            // it so it shows up in the assertion messages.
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reading stops at the empty line that ends the headers, or at end of stream,
                    // so the loop never waits for a body.
                    for (String line; (line = in.readLine()) != null && line.length() > 0; )
                        request.add(line);
                    // Content-Length 2 matches the two bytes "ok", so the client reads the whole
                    // body.
                    s.getOutputStream().write("HTTP/1.0 200\r\nContent-Length: 2\r\n\r\nok".getBytes());
                } catch (Exception e) {
                    request.add(e.toString());
                }
            });
            answer.start();
            // The URL's host is localcell, yet the request is expected at the server named by
            // avuHost and avuPort.
            try (InputStream in = new URL("avu://u@localcell/dir/a.txt").openStream()) {
                assertEquals("ok", new String(in.readAllBytes()));
            }
            // join waits until every header has been recorded before the Vector is checked.
            answer.join();
            // The first recorded line is the request line: the path without user or cell, sent as
            // HTTP/1.1.
            assertEquals("GET /dir/a.txt HTTP/1.1", request.get(0));
            assertTrue(request.toString(), request.contains("Isam-User: u@localcell"));
            assertTrue(request.toString(), request.contains("Isam-Avu-Operation: read"));
        }
    }
}
