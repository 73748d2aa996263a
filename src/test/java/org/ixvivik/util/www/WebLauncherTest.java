/*
 * Installs a demo application with WebLauncher into a temporary user home: its jar, a core module,
 * a local native library and one served over HTTP. It then installs again to see the served
 * library replaced, and finally launches the application. The launched main writes its
 * java.library.path to the file named by its first argument, which the test polls for.
 */
package org.ixvivik.util.www;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.ixvivik.TestJars;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class WebLauncherTest {

    @Test
    public void installsCoreModulesAndNativeLibsUpdatesThemThenLaunches() throws Exception {
        File root = Files.createTempDirectory("weblauncher").toFile();
        File app = new File(root, "app");
        // Install writes under this home; the folder name ".Demo App" comes from the first
        // constructor argument.
        System.setProperty("user.home", new File(root, "home").getPath());
        System.setProperty("weblauncher.debug", "true");  // else launch() exits this JVM
        // The launched class writes java.library.path to the file given as its first argument.
        File jar = TestJars.build(app, "demo.Launched", "package demo; public class Launched {"
                + " public static void main(String[] a) throws Exception {"
                + " java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), System.getProperty(\"java.library.path\")); } }",
                "res.txt", "x");
        Files.copy(jar.toPath(), new File(app, "mod.jar").toPath());
        Files.writeString(new File(app, "libdemo.so").toPath(), "native");
        // a server that sends no Last-Modified
        String[] served = { "v1" };
        // Port 0 lets the system pick a free port, read back when the library URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            // The body is ASCII, so its string length equals its byte count; served is an array so
            // the handler sees the change made before the second install.
            x.sendResponseHeaders(200, served[0].length());
            x.getResponseBody().write(served[0].getBytes());
            x.close();
        });
        http.start();

        WebLauncher w = new WebLauncher("Demo App", "demo", "demo.Launched");
        Vector status = new Vector();
        w.addObserver((o, s) -> status.add(s));
        w.setAppCodeBase(jar.toURI().toString());
        w.setModulesCodeBase(app.toURI().toString());
        w.addModule("mod.jar");
        w.addNatLibModule("libdemo.so");
        w.addNatLibModule("http://127.0.0.1:" + http.getAddress().getPort() + "/libweb.so");
        w.install();

        assertEquals(status.toString(), "PASS:Installation succeded!", status.lastElement());
        File home = new File(root, "home/.Demo App");
        assertTrue(new File(home, "demo.jar").isFile());
        assertTrue(new File(home, "lib/mod.jar").isFile());
        assertEquals("native", Files.readString(new File(home, "lib/libdemo.so").toPath()));
        // With no Last-Modified sent, the test still expects the second install to replace
        // libweb.so with the new body.
        served[0] = "v2";
        w.install();
        // Stopped only after the second install, the last time the server is needed.
        http.stop(0);
        assertEquals("v2", Files.readString(new File(home, "lib/libweb.so").toPath()));

        File out = new File(root, "launched.txt");
        w.launch(new String[] { out.getPath() });
        // Polls for up to 300 × 100 ms, about 30 seconds, until the launched program has written
        // its output.
        for (int i = 0; i < 300 && out.length() == 0; i++)
            Thread.sleep(100);
        // Native libraries are expected to be loaded from the install's lib folder.
        assertEquals(new File(home, "lib").getAbsolutePath(), Files.readString(out.toPath()));
    }
}
