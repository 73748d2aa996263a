/*
 * Setup points user.home at a temporary directory holding a .isam_config for the launcher. It
 * compiles the example sources against target/classes with the system compiler and packs the
 * classes into a jar that is not on any class path. It also copies System.out into a buffer, boots
 * "node", and starts the child node. The first test runs Launcher.main with a descriptor, then
 * checks the cib "app" resource and the printed lines. The second test checks that bad descriptors
 * are refused with a 400 and register no app. The cib and client fields are shared by both tests.
 */
package org.ixvivik.exehda.services.primos.exec;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.perv.desktop.Launcher;
import org.ixvivik.util.xml.XmlElement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * isam-run against the shipped profile "node" (gatekeeper on 29901) in this JVM, with the
 * profile "client" as a second node in a child JVM. The example application
 * (examples/moveapp) is compiled and packed into a jar that is on no class path.
 */
public class LaunchApplicationTest {

    static SecondNode client;
    static CellInformationBase cib;
    static File dir, jar;
    static ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void startNodesAndBuildTheExample() throws Exception {
        dir = Files.createTempDirectory("launch-test").toFile();
        // Must be set before the launcher reads its configuration. The child is also started with
        // this directory as its home.
        System.setProperty("user.home", dir.getPath());
        Files.write(new File(dir, ".isam_config").toPath(),
                "isam.gatekeeper.host=127.0.0.1\nisam.gatekeeper.port=29901\n".getBytes(StandardCharsets.US_ASCII));

        File classes = new File(dir, "classes");
        List<String> args = new ArrayList<>(List.of("-d", classes.getPath(), "-cp", "target/classes"));
        for (File f : new File("examples/moveapp/demo").listFiles())
            args.add(f.getPath());
        // The system compiler returns 0 on success, so any compile error fails setup here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        jar = new File(dir, "moveapp.jar");
        try (JarOutputStream j = new JarOutputStream(new java.io.FileOutputStream(jar))) {
            // Only the files directly under demo/ are packed, each under a "demo/" entry name, and
            // the jar has no manifest.
            for (File f : new File(classes, "demo").listFiles()) {
                j.putNextEntry(new JarEntry("demo/" + f.getName()));
                j.write(Files.readAllBytes(f.toPath()));
            }
        }

        PrintStream stdout = System.out;
        // Every byte goes both to the real stdout and to the buffer. Writes are synchronized on
        // out because application threads write while the test thread reads.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                stdout.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));
        // Booted after the copy of System.out is in place, so the node's own output is captured
        // too.
        Exehda.bootstrap("node");
        cib = (CellInformationBase)Exehda.getService("cib");
        // The child gets the same home directory, and its log is dir/client.log.
        client = new SecondNode(dir);
    }

    @AfterClass
    public static void stopClient() throws Exception {
        if (client != null)
            client.stop();
    }

    static String out() {
        synchronized (out) {
            return out.toString();
        }
    }

    static ResourceName[] apps() {
        // Lists the "app" resources in the local host's namespace of the cib.
        return cib.selectByType("app", HostId.getLocalHost().toNameSpace(), -1);
    }

    static String descriptor(String code) {
        return "<application><owner id=\"isam\"/><code>" + code + "</code></application>";
    }

    @Test(timeout = 30000)
    public void launcherRunsTheExampleWhichMovesItsObjectAndExits() throws Exception {
        File app = new File(dir, "app.isam");
        Files.write(app.toPath(), descriptor("<main class=\"demo.MoveApp\"/><jar href=\"" + jar.toURI() + "\"/>")
                .getBytes(StandardCharsets.US_ASCII));
        // The arguments after "--" reach the application's main, which the printed "main(a b
        // hostid:…)" line confirms.
        Launcher.main(new String[] { app.getPath(), "--", "a", "b", "hostid:7f000002.localcell" });

        ResourceName[] apps = apps();
        assertEquals(1, apps.length);
        // Right after launching, the app's cib entry reads "running", and its codeBase is the
        // jar's URI.
        assertEquals("running", cib.getAttribute(apps[0], "status"));
        assertEquals(jar.toURI().toString(), cib.getAttribute(apps[0], "codeBase"));

        // the output is copied byte by byte: wait for the whole line
        while (!out().matches("(?s).*MoveApp: object found at [^\\n]*\\n.*"))
            Thread.sleep(100);
        String out = out();
        assertTrue(out, out.contains("MoveApp: main(a b hostid:7f000002.localcell)"));
        // created and activated again here, then activated on the second node with its count
        assertTrue(out, out.contains("MoveApp: counter activated on hostid:7f000001.localcell, activations=2"));
        assertTrue(out, out.contains("MoveApp: object found at hostid:7f000002.localcell"));
        // The third activation happens on the child node, so it only shows up in the child's log.
        assertTrue(client.log(), client.log().contains("MoveApp: counter activated on hostid:7f000002.localcell, activations=3"));

        // Waits until the application finishes and its status becomes "done", within the test
        // timeout.
        while (!"done".equals(cib.getAttribute(apps[0], "status")))
            Thread.sleep(200);
    }

    @Test(timeout = 30000)
    public void malformedDescriptorIsRefused() throws Exception {
        // The count is taken first because the earlier test's app may still be listed.
        int before = apps().length;
        String[] bad = {
            descriptor("<jar href=\"" + jar.toURI() + "\"/>"),                           // no main
            descriptor("<main class=\"demo.MoveApp\"/><lib href=\"x.jar\"/>"),            // unknown tag in code
        };
        for (String d : bad) {
            try {
                // Unlike main, launch throws an IOException whose message carries the 400 status.
                Launcher.launch(XmlElement.parse(new StringReader(d)));
                fail("accepted " + d);
            } catch (IOException e) {
                assertTrue(e.toString(), e.getMessage().contains("400"));
            }
        }
        // A refused descriptor must not add an app resource.
        assertEquals(before, apps().length);
    }
}
