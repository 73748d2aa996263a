/*
 * Sends System.out and System.err into one buffer and runs XmlElement.main, checking that its
 * printout holds two elements laid out with their text on its own line. It then starts
 * HttpService.main on a daemon thread, connects to port 1977, sends a GET, and polls the buffer
 * until the request's log line appears. Both streams are restored in finally before the final
 * checks.
 */
package org.ixvivik.exehda.services;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.ixvivik.util.xml.XmlElement;
import org.junit.Test;

// XmlElement.main (parse/print self test) and HttpService.main (logs requests, no node needed)
public class DiagnosticMainsTest {

    @Test
    public void xmlSelfTestPrintsAndHttpDiagnosticLogsRequests() throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        System.setErr(new PrintStream(buf, true));
        try {
            XmlElement.main(new String[0]);
            assertTrue(buf.toString(), buf.toString().contains("<E e1=\"1\">\nYYYY\n</E>"));
            assertTrue(buf.toString(), buf.toString().contains("<TYPE>\nprintern\n</TYPE>"));

            // main may block while it serves, so it runs on its own thread, and any exception it
            // throws is dropped.
            Thread main = new Thread(() -> {
                try {
                    HttpService.main(new String[0]);
                } catch (Exception e) {
                }
            });
            // As a daemon, the server thread does not keep the JVM alive after the tests end.
            main.setDaemon(true);
            main.start();
            Socket s = null;
            // Connecting is retried up to 100 times, 50 ms apart (about 5 seconds), while the
            // server starts. If it never connects, s stays null and the write below fails the
            // test.
            for (int i = 0; s == null && i < 100; i++) {
                try {
                    s = new Socket("127.0.0.1", 1977);
                } catch (java.io.IOException e) {
                    Thread.sleep(50);
                }
            }
            s.getOutputStream().write("GET /probe HTTP/1.0\r\nHost: x\r\n\r\n".getBytes());
            // The request is logged on the server's thread, so the buffer is polled up to 200
            // times at 50 ms (about 10 seconds) for the line.
            for (int i = 0; i < 200 && !buf.toString().contains("handleRequest(): req=GET: {"); i++)
                Thread.sleep(50);
            s.close();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The log entry names the method and also the requested resource.
        assertTrue(buf.toString(), buf.toString().contains("handleRequest(): req=GET: {"));
        assertTrue(buf.toString(), buf.toString().contains("Resource=/probe"));
    }
}
