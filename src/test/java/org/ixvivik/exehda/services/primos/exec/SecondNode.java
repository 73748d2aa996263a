package org.ixvivik.exehda.services.primos.exec;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.CellInformationBase;

/**
 * Runs a node as a child JVM, with the test classes on its class path and its home in dir: by
 * default the shipped profile "client" (hostid:7f000002.localcell, worb 1981).
 */
public class SecondNode {

    public static final HostId HOST = HostId.parseId("hostid:7f000002.localcell");

    public final Process process;
    final File log;

    public SecondNode(File dir) throws Exception {
        this(dir, null, "client");
        // Waits for the ready line, then up to 10 s (100 × 100 ms) for the client's worb contact
        // to appear in this node's cib.
        waitReady();
        // its worb contact reaches this node's cib from a thread of its own
        CellInformationBase cib = (CellInformationBase)Exehda.getService("cib");
        ResourceName worb = new ResourceName("service", "worb", HOST.toNameSpace());
        for (int i = 0; i < 100 && cib.getAttribute(worb, "contactAddress") == null; i++)
            Thread.sleep(100);
    }

    /**
     * Starts profile from the profile file cfg (the shipped one when null), without waiting.
     */
    public SecondNode(File dir, File cfg, String profile) throws IOException {
        log = new File(dir, profile + ".log");
        String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + dir, "-cp", cp, "org.ixvivik.exehda.Exehda", "--profile", profile);
        if (cfg != null)
            pb.command().add(1, "-Dexehda.config.url=" + cfg.toURI());
        // stderr is merged into the log file that log() and waitReady read.
        process = pb.redirectErrorStream(true).redirectOutput(log).start();
    }

    public void waitReady() throws Exception {
        // Allows up to 30 s (300 × 100 ms), failing early with the log if the child exits.
        for (int i = 0; i < 300 && !log().contains("EXEHDA is ready."); i++) {
            assertTrue(log(), process.isAlive());
            Thread.sleep(100);
        }
        assertTrue(log(), log().contains("EXEHDA is ready."));
    }

    public String log() throws IOException {
        // Reads the whole file on each call, since the child may still be writing it.
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    public void stop() throws Exception {
        // waitFor makes sure the process has exited when stop returns.
        process.destroy();
        process.waitFor();
    }
}
