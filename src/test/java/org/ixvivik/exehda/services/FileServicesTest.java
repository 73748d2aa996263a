/*
 * Boots a "files" profile with avu on port 1977 and bda on 1978, each serving a docroot in a
 * temporary folder set up once before the tests. The avu root holds user folders by cell, the bda
 * root holds lab, and a jar built by TestJars is copied into both. The tests use avu:, bda: and
 * http URLs, raw sockets and a child JVM. They check writes and reads, refusals to leave a user's
 * folder, requests that break off or fail, concurrent requests, and IsamClassLoader reading the
 * jar over several schemes. All tests share the one booted node and its folders, so files written
 * by one test stay for the others.
 */
package org.ixvivik.exehda.services;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.ixvivik.TestJars;
import org.ixvivik.TestOutput;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.perv.IsamClassLoader;
import org.ixvivik.perv.URLHelper;
import org.ixvivik.util.xml.XmlElement;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// a node with the avu and bda services of profile "node", docroots in a temp folder
public class FileServicesTest {

    /**
     * Set once in bootNodeWithFileServices: the two docroots and the built jar.
     */
    static File avu, bda, jar;

    @BeforeClass
    public static void bootNodeWithFileServices() throws Exception {
        File root = Files.createTempDirectory("files").toFile();
        avu = new File(root, "avu");
        bda = new File(root, "bda");
        new File(avu, "localcell/u").mkdirs();
        new File(avu, "localcell/v").mkdirs();
        new File(avu, "cell.example/isam").mkdirs();
        new File(bda, "lab").mkdirs();
        Files.writeString(new File(avu, "localcell/v/secret.txt").toPath(), "secret");
        Files.writeString(new File(bda, "lab/app.txt").toPath(), "bda text");
        // The jar holds demo/Hello.class and res.txt with the text "from the jar".
        jar = TestJars.build(new File(root, "jar"), "demo.Hello", "package demo; public class Hello {}",
                "res.txt", "from the jar");
        Files.copy(jar.toPath(), new File(avu, "localcell/u/app.jar").toPath());
        Files.copy(jar.toPath(), new File(bda, "lab/app.jar").toPath());
        XmlElement doc = XmlElement.parse(new StringReader("<PROFILE name=\"files\">"
                + "<PROP name=\"localhost.inetaddr\" value=\"127.0.0.1\"/>"
                + "<SERVICE name=\"logger\" impl=\"org.ixvivik.exehda.services.logging.BasicLogger\" loadPolicy=\"boot\">"
                + "<PROP name=\"logLevel\" value=\"1000\"/></SERVICE>"
                + "<SERVICE name=\"avu\" impl=\"org.ixvivik.exehda.services.avu.AvuImpl\" loadPolicy=\"boot\">"
                + "<PROP name=\"docroot\" value=\"" + avu + "\"/><PROP name=\"port\" value=\"1977\"/></SERVICE>"
                + "<SERVICE name=\"bda\" impl=\"org.ixvivik.exehda.services.bda.BdaImpl\" loadPolicy=\"boot\">"
                + "<PROP name=\"docroot\" value=\"" + bda + "/\"/><PROP name=\"port\" value=\"1978\"/></SERVICE>"
                + "</PROFILE>"));
        Exehda.addProfile((XmlElement)doc.getChildren().nextElement());
        Exehda.bootstrap("files");
    }

    /**
     * Reads the whole stream as text in the default charset and closes it.
     */
    static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * The avu: connection is used as an HttpURLConnection. Writing the body sends the request, and
     * getResponseCode returns the status, such as 200 or 400.
     */
    static int write(String avuUrl, String text) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(avuUrl).openConnection();
        c.setRequestProperty("Isam-Avu-Operation", "write");
        try (OutputStream out = c.getOutputStream()) {
            out.write(text.getBytes());
        }
        return c.getResponseCode();
    }

    @Test
    public void avuWritesReadsBackAndKeepsUsersInTheirFolder() throws Exception {
        // The write is checked three ways: the status, a read back through avu:, and the file
        // under the user's folder.
        assertEquals(200, write("avu://u@localcell/notes/a.txt", "hello avu"));
        assertEquals("hello avu", read(new URL("avu://u@localcell/notes/a.txt")));
        assertEquals("hello avu", Files.readString(new File(avu, "localcell/u/notes/a.txt").toPath()));

        // A ".." that would reach user v's folder is refused with 400, and no file is created
        // there.
        assertEquals(400, write("avu://u@localcell/../v/evil.txt", "x"));
        assertFalse(new File(avu, "localcell/v/evil.txt").exists());
        // A URL with no user@ part is refused with 400.
        assertEquals(400, write("avu://localcell/nouser.txt", "x"));
        try {
            // Reading v's file through ".." must fail with an IOException rather than return its
            // text.
            read(new URL("avu://u@localcell/../v/secret.txt"));
            fail("read outside the user's folder");
        } catch (IOException expected) {
        }

        // a body shorter than its Content-Length is not a successful write
        try (Socket s = new Socket("127.0.0.1", 1977)) {
            // The 5 second timeout turns a silent server into a SocketTimeoutException instead of
            // a hang.
            s.setSoTimeout(5000);
            s.getOutputStream().write(("POST /short.txt HTTP/1.0\r\nIsam-User: u@localcell\r\n"
                    + "Isam-Avu-Operation: write\r\nContent-Length: 10\r\n\r\nabc").getBytes());
            // shutdownOutput ends the stream after "abc", 3 of the 10 bytes announced, so the
            // server reads end of stream mid-body.
            s.shutdownOutput();
            // The whole answer, trimmed, must be exactly the 400 status line.
            assertEquals("HTTP/1.0 400", new String(s.getInputStream().readAllBytes()).trim());
        }
    }

    @Test
    public void avuHandlerMainWritesFromAJvmWithoutNode() throws Exception {
        // A separate JVM runs the avu Handler's main with only target/classes on its class path
        // and isam.avuHost set to localhost.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Disam.avuHost=localhost",
                "-cp", new File("target/classes").getAbsolutePath(), "org.ixvivik.perv.protocols.avu.Handler")
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child never blocks on a full pipe.
        // Errors are merged into it so a failure shows in the message.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(out, 0, p.exitValue());
        // The child's write is expected to land in cell.example/isam, ending with the platform
        // line separator.
        assertEquals("Teste teste" + System.lineSeparator(),
                Files.readString(new File(avu, "cell.example/isam/WalkEd4.txt").toPath()));
    }

    @Test
    public void bdaReadsFilesRefusesMissingOnesAndAnswersWrites() throws Exception {
        assertEquals("bda text", read(new URL("bda://lab/app.txt")));
        try {
            read(new URL("bda://lab/missing.txt"));
            fail("missing file was served");
        } catch (IOException expected) {
        }
        // The bda port also answers plain http. A write operation there is expected to get 400,
        // and the read timeout makes a silent server fail instead of hang.
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:1978/lab/new.txt").openConnection();
        c.setRequestProperty("Isam-Bda-Operation", "write");
        c.setReadTimeout(5000);
        assertEquals(400, c.getResponseCode());
    }

    /**
     * Sends a raw request and returns the first byte of the answer. The result is -1 if the server
     * closes without answering, and a SocketTimeoutException is thrown after 5 seconds of silence.
     */
    static int firstByteOfAnswer(int port, String request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(request.getBytes());
            return s.getInputStream().read();
        }
    }

    @Test
    public void requestWhoseHandlingThrowsStillEndsItsConnection() throws Exception {
        // AvuImpl fails without Isam-User; the request parser ends a HEAD (a method it does not
        // know) at its request line
        assertEquals(-1, firstByteOfAnswer(1977, "GET /a.txt HTTP/1.0\r\n\r\n"));
        // A HEAD request, with or without a Host header, must close the connection with no answer.
        assertEquals(-1, firstByteOfAnswer(1978, "HEAD /lab/app.txt HTTP/1.0\r\nHost: x\r\n\r\n"));
        assertEquals(-1, firstByteOfAnswer(1978, "HEAD /lab/app.txt HTTP/1.0\r\n\r\n"));
        // a request that ends before its blank line
        try (Socket s = new Socket("127.0.0.1", 1978)) {
            s.setSoTimeout(5000);
            // Output is shut down without the blank line that ends the headers. The server must
            // then close without answering.
            s.getOutputStream().write("GET /lab/app.txt HTTP/1.0\r\n".getBytes());
            s.shutdownOutput();
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void requestLineWithoutVersionIsAnswered() throws Exception {
        // A request line with no HTTP version still gets an answer starting with 'H'.
        assertEquals('H', firstByteOfAnswer(1978, "GET /lab/app.txt\r\n\r\n"));
    }

    @Test
    public void concurrentRequestsAreAllAnswered() throws Exception {
        // 30 rounds of 8 parallel requests. Each answer must start with 'H', and Future.get
        // rethrows any failure from a client thread.
        ExecutorService clients = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 30; round++) {
                Vector answers = new Vector();
                for (int i = 0; i < 8; i++)
                    answers.add(clients.submit(() -> firstByteOfAnswer(1978, "GET /lab/app.txt HTTP/1.0\r\n\r\n")));
                for (Object f : answers)
                    assertEquals(Integer.valueOf('H'), ((Future)f).get());
            }
        } finally {
            clients.shutdownNow();
        }
    }

    @Test
    public void isamClassLoaderMainLoadsAClassFromAJarOverFileHttpAvuAndBda() throws Exception {
        // a server that sends the jar chunked, without Content-Length
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A response length of 0 in sendResponseHeaders makes HttpServer use chunked encoding.
        chunked.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(Files.readAllBytes(jar.toPath()));
            x.close();
        });
        chunked.start();
        // Five sources for the same jar: a file URI, http to bda, avu, bda, and the chunked
        // server.
        String[] urls = { jar.toURI().toString(), "http://127.0.0.1:1978/lab/app.jar",
                "avu://u@localcell/app.jar", "bda://lab/app.jar",
                "http://127.0.0.1:" + chunked.getAddress().getPort() + "/app.jar" };
        try {
            String out = TestOutput.printedBy(() -> {
                for (String url : urls)
                    IsamClassLoader.main(new String[] { url, "demo.Hello" });
            });
            // main prints "class demo.Hello loaded." once per URL that works. Splitting with limit
            // -1 keeps trailing empty pieces, so pieces minus one counts the lines, and 5 means
            // every URL worked.
            assertEquals(out, 5, out.split("class demo.Hello loaded.", -1).length - 1);
        } finally {
            // The chunked server is stopped in finally, with no delay, even when an assertion
            // fails.
            chunked.stop(0);
        }
    }

    @Test
    public void twoThreadsReadEntriesOfOneLoaderIntact() throws Exception {
        File big = new File(jar.getParentFile(), "big.jar");
        // The two entries are filled with different bytes, so data mixed from the other entry
        // fails the comparison.
        byte[] a = new byte[300000], b = new byte[300000];
        Arrays.fill(a, (byte)'a');
        Arrays.fill(b, (byte)'b');
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(big))) {
            out.putNextEntry(new JarEntry("a.txt"));   // deflated: size unknown when read back
            out.write(a);
            out.putNextEntry(new JarEntry("b.txt"));
            out.write(b);
        }
        // One loader over the big jar is shared by both threads below.
        ClassLoader cl = IsamClassLoader.newInstance(big.toURI().toString(), new ThreadGroup("big"));
        boolean[] intact = { true, true };
        Thread[] t = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            t[i] = new Thread(() -> {
                // Each thread reads its entry 30 times. A null stream, any mismatch or an
                // IOException clears that thread's flag, and no read sets it back.
                for (int k = 0; k < 30; k++)
                    try (InputStream in = cl.getResourceAsStream(n == 0 ? "a.txt" : "b.txt")) {
                        intact[n] &= in != null && Arrays.equals(n == 0 ? a : b, in.readAllBytes());
                    } catch (IOException e) {
                        intact[n] = false;
                    }
            });
            t[i].start();
        }
        for (Thread th : t)
            th.join();
        // Both threads are joined first, which makes their writes to the flags visible here.
        assertTrue(intact[0] && intact[1]);
    }

    @Test
    public void isamclAndFactoryUrlsReachTheirResources() throws Exception {
        // A loader built from a bda: jar URL serves its resources as isamcl: URLs that can be
        // read. A name not in the jar gives null.
        ClassLoader cl = IsamClassLoader.newInstance("bda://lab/app.jar", new ThreadGroup("app"));
        URL res = cl.getResource("res.txt");
        assertEquals("isamcl", res.getProtocol());
        assertEquals("from the jar", read(res));
        assertNull(cl.getResource("none.txt"));
        // URLHelper.createURL builds readable URLs for http and file schemes, and for avu after
        // that.
        assertEquals("bda text", read(URLHelper.createURL("http://127.0.0.1:1978/lab/app.txt")));
        assertEquals("bda text", read(URLHelper.createURL("file://" + new File(bda, "lab/app.txt").getAbsolutePath())));
        Files.writeString(new File(avu, "cell.example/isam/acme.txt").toPath(), "acme");
        assertEquals("acme", read(URLHelper.createURL("avu://isam@cell.example/acme.txt")));
    }
}
