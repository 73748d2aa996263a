package org.ixvivik.exehda.services.tips;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixvivik.TestOutput;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.Scheduler;
import org.ixvivik.exehda.services.primos.exec.SecondNode;
import org.ixvivik.util.xml.XmlElement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM boots a copy of the shipped profile "node" (cell side "tipscell" and "scheduler") whose
 * executor uses TipsSchedulingHeuristic; a child JVM runs "Exehda --profile client", whose
 * scheduler's utility function is the stand-in FixedUtilityGen (always 1000).
 */
public class TipsSchedulerTest {

    static SecondNode client;
    static Scheduler scheduler;
    static HostId CLIENT = HostId.parseId("hostid:7f000002.localcell");

    @BeforeClass
    public static void startTwoNodes() throws Exception {
        String xml;
        try (InputStream in = TipsSchedulerTest.class.getResourceAsStream("/org/ixvivik/exehda/exehda-services.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // profile node, its executor with TipsSchedulingHeuristic
        String node = xml.substring(xml.indexOf("<PROFILE name=\"node\">"), xml.indexOf("</PROFILE>") + 10)
                .replace("<PROFILE name=\"node\">", "<PROFILE name=\"tipsnode\">");
        // Matches only a self-closing executor element. Replacing its "/>" opens the element so
        // the heuristic PROP can go inside, and the added </SERVICE> closes it.
        Matcher m = Pattern.compile("<SERVICE name=\"executor\"[^>]*?/>").matcher(node);
        // Fails when the executor element in the shipped file has children, because the pattern
        // only matches the "/>" form.
        assertTrue(m.find());
        node = node.substring(0, m.start()) + m.group().replace("/>", "><PROP name=\"defaultHeuristic\" value=\""
                + TipsSchedulingHeuristic.class.getName() + "\"/></SERVICE>") + node.substring(m.end());
        // The copy is renamed so it is registered beside the shipped node profile, not under the
        // same name.
        Exehda.addProfile((XmlElement)XmlElement.parse(new StringReader(node)).getChildren().nextElement());
        // Set before bootstrap so that RMI stubs exported during boot carry the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Exehda.bootstrap("tipsnode");
        scheduler = (Scheduler)Exehda.getService("scheduler");

        File dir = Files.createTempDirectory("tips-test").toFile();
        // Starts at the first "utilitygen" after the client profile opens. replaceFirst then swaps
        // only the next value attribute, which must belong to that PROP.
        int at = xml.indexOf("\"utilitygen\"", xml.indexOf("<PROFILE name=\"client\">"));
        xml = xml.substring(0, at) + xml.substring(at).replaceFirst("value=\"[^\"]*\"",
                "value=\"" + FixedUtilityGen.class.getName() + "\"");
        File cfg = new File(dir, "exehda-services.xml");
        Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The child reads only this copy, which has just the utilitygen change; the tipsnode
        // profile exists only in this JVM. There is no waitReady here because the cell test polls
        // until the client's reports arrive.
        client = new SecondNode(dir, cfg, "client");
    }

    @AfterClass
    public static void stopClient() throws Exception {
        if (client != null)
            client.stop();
    }

    // keeps the values of "utility" and "CPU_OCCUP_IDLE" pushed to it; a sensor pushes only a changed
    // value, so on a host that is already fully busy the low values may come before the spinning
    static class Values implements Collector.MonitoringConsumer {
        final Vector utility = new Vector(), idle = new Vector();
        public synchronized void update(long ts, Collector.MonitoringData[] data) {
            // Reads up to the first null slot. Any sensor not named "utility" is stored as an idle
            // value.
            for (int i = 0; data[i] != null; i++)
                (data[i].getSensor().getSimpleName().equals("utility") ? utility : idle)
                        .add(new Double(data[i].getDouble()));
        }
        synchronized double min(Vector v) {
            // An empty vector gives Double.MAX_VALUE, so the wait loop keeps waiting and the
            // asserts fail until a value has arrived.
            double m = Double.MAX_VALUE;
            for (int i = 0; i < v.size(); i++)
                m = Math.min(m, ((Double)v.get(i)).doubleValue());
            return m;
        }
    }

    @Test
    public void utilityDropsBelowZeroUnderFullCpuLoad() throws Exception {
        Collector collector = (Collector)Exehda.getService("collector");
        Values v = new Values();
        Collector.ConsumerId id = collector.addConsumer(v);
        collector.setSensorEnabled(id, collector.getSensor("utility"), true);
        collector.setSensorEnabled(id, collector.getSensor("CPU_OCCUP_IDLE"), true);

        // A one-element array lets the anonymous threads read the flag that the finally block
        // sets.
        final boolean[] stop = { false };
        // One busy thread per processor, so the idle share drops toward zero.
        Thread[] spin = new Thread[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < spin.length; i++) {
            spin[i] = new Thread() {
                public void run() { long x = 0; while (!stop[0]) x++; }
            };
            spin[i].start();
        }
        try {
            long deadline = System.currentTimeMillis() + 20000;
            // Polls every 200 ms, for at most 20 s, until both a negative utility and an idle
            // value under 25 have been seen.
            while ((v.min(v.utility) >= 0 || v.min(v.idle) >= 25) && System.currentTimeMillis() < deadline)
                Thread.sleep(200);
        } finally {
            // Set in finally so the spinning threads end even if the sleep is interrupted.
            stop[0] = true;
        }
        collector.removeConsumer(id);
        // all CPUs busy: idle share of a quantum under 25 %, level "over", utility negative
        assertTrue("idle " + v.idle, v.min(v.idle) < 25);
        assertTrue("utility " + v.utility, v.min(v.utility) < 0);
        // Idle is a percentage share, so it never goes below zero.
        assertTrue(v.min(v.idle) >= 0);
    }

    @Test
    public void cellChoosesTheHostWithTheBestLastUtility() throws Exception {
        // the second node reports 1000, above this node's utility (at most 100)
        HostId best = null;
        // Allows up to 150 × 200 ms = 30 s for the client's first report to reach the cell, and
        // stops as soon as the client is chosen.
        for (int i = 0; i < 150 && !CLIENT.equals(best = scheduler.chooseCreationHost(null)); i++) {
            // Stops early, printing the child's log, if the child JVM has died.
            assertTrue(client.log(), client.process.isAlive());
            Thread.sleep(200);
        }
        assertEquals(client.log(), CLIENT, best);
        assertEquals(CLIENT, scheduler.chooseMigrationHost(null));

        // the executor creates an object without a hint there
        ObjectId oid = ((Executor)Exehda.getService("executor")).createObject(Vector.class, null, null, null);
        assertEquals(client.log(), CLIENT, oid.getHost());

        // The printed line must name the same best host the scheduler chose.
        assertEquals("best host = " + CLIENT, TestOutput.printedBy(() -> TtestClient.main(new String[0])).trim());

        // a lower last report of the second node (it repeats only changed values) puts this node first
        ((CollectUtility)Exehda.getService("tipscell")).collectUtility(CLIENT, -1000);
        assertEquals(HostId.getLocalHost(), scheduler.chooseCreationHost(null));
    }
}
