/*
 * Drives the collector service of the node booted from profile "node" with consumers that record
 * every push they get. Each consumer is registered with addConsumer and enables its own sensors.
 * The collector then calls update, and Recorder synchronizes because the test thread reads what it
 * recorded. The first test covers the time between pushes, filtering per consumer, pushing an
 * unchanged value only once, and the end of pushes after removeConsumer. The second test enables
 * every "runtime." sensor and compares the values with JVM system properties.
 */
package org.ixvivik.exehda.services.primos;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.util.Hashtable;
import java.util.Vector;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Collector;
import org.junit.BeforeClass;
import org.junit.Test;

public class CollectorTest {

    static Collector collector;

    @BeforeClass
    public static void boot() {
        Exehda.bootstrap("node");
        collector = (Collector)Exehda.getService("collector");
    }

    // records every datum pushed to it, by update call
    static class Recorder implements Collector.MonitoringConsumer {
        /**
         * Holds one inner Vector per update call, and each inner Vector holds copies of the data
         * pushed in that call.
         */
        final Vector calls = new Vector();
        public synchronized void update(long ts, Collector.MonitoringData[] data) {
            Vector call = new Vector();
            // The loop stops at the first null entry, so the collector is expected to end the data
            // it hands over with a null.
            for (int i = 0; data[i] != null; i++) {
                // Each datum is copied into a new MonitoringData, so the recorded values do not
                // depend on the objects passed in once update has returned.
                Collector.MonitoringData d = new Collector.MonitoringData(data[i].getSensor());
                d.copy(data[i]);
                call.add(d);
            }
            calls.add(call);
        }
        synchronized int count() { return calls.size(); }
        synchronized Vector call(int i) { return (Vector)calls.get(i); }
    }

    @Test
    public void pushesEnabledSensorEachQuantumUntilConsumerIsRemoved() throws Exception {
        // Pushes to the os consumer stamped before this time are ignored when they are counted
        // below.
        long start = System.currentTimeMillis();
        Recorder mem = new Recorder(), os = new Recorder();
        Collector.ConsumerId memId = collector.addConsumer(mem);
        Collector.ConsumerId osId = collector.addConsumer(os);
        Collector.Sensor free = collector.getSensor("runtime.freeMemory");
        // A newly added consumer starts with its sensors disabled.
        assertFalse(collector.isSensorEnabled(memId, free));
        collector.setSensorEnabled(memId, free, true);
        collector.setSensorEnabled(osId, collector.getSensor("runtime.os.name"), true);

        Vector garbage = new Vector();
        long deadline = System.currentTimeMillis() + 8000;
        while (mem.count() < 2 && System.currentTimeMillis() < deadline) {
            // Holding on to 1 MiB every 100 ms keeps free memory changing, so the collector has a
            // new value to push each time.
            garbage.add(new byte[1 << 20]);   // free memory changes between quanta
            Thread.sleep(100);
        }
        // Waits up to 8 s for at least two pushes.
        assertTrue("pushes: " + mem.count(), mem.count() >= 2);
        for (int i = 0; i < 2; i++) {
            Vector call = mem.call(i);
            // Only the one sensor mem enabled is in each push.
            assertEquals(1, call.size());
            Collector.MonitoringData d = (Collector.MonitoringData)call.get(0);
            assertEquals("runtime.freeMemory", d.getSensor().getSimpleName());
            assertEquals(long.class, d.getDataType());
            // The two pushes of the changing value must be at least 1900 ms apart.
            if (i > 0)
                assertTrue(d.getTimeStamp() - ((Collector.MonitoringData)mem.call(i - 1).get(0)).getTimeStamp() >= 1900);
        }
        // the other consumer gets only its own sensor, and an unchanged value only once; the quantum
        // that the test before ended in may still hand it the datum collected before it began
        int osPushes = 0;
        // Counts only the pushes made after this test started. The OS name never changes, so
        // exactly one is expected.
        for (int i = 0; i < os.count(); i++)
            if (((Collector.MonitoringData)os.call(i).get(0)).getTimeStamp() > start)
                osPushes++;
        assertEquals(1, osPushes);
        assertEquals(System.getProperty("os.name"), ((Collector.MonitoringData)os.call(0).get(0)).getString());

        // Enabled sensors belong to each consumer: removing mem does not enable freeMemory for os.
        collector.removeConsumer(memId);
        assertFalse(collector.isSensorEnabled(osId, free));
        int n = mem.count();
        // Another 2.5 s (25 × 100 ms) of changing memory must bring no new push to the removed
        // consumer.
        for (int i = 0; i < 25; i++) {
            garbage.add(new byte[1 << 20]);
            Thread.sleep(100);
        }
        assertEquals(n, mem.count());
        // Removed so the next test does not get this consumer's data mixed in.
        collector.removeConsumer(osId);
    }

    @Test
    public void javaRuntimeMonitorGivesJvmAndOsValues() throws Exception {
        Recorder r = new Recorder();
        Collector.ConsumerId id = collector.addConsumer(r);
        Collector.Sensor[] sensors = collector.getSensors();
        // Enables every sensor whose simple name begins with "runtime." for this consumer only.
        for (int i = 0; i < sensors.length; i++)
            if (sensors[i].getName().getSimpleName().startsWith("runtime."))
                collector.setSensorEnabled(id, sensors[i], true);
        long deadline = System.currentTimeMillis() + 5000;
        while (r.count() == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        // Removed before the data is read, because only the first push (call 0) is checked.
        collector.removeConsumer(id);

        Hashtable v = new Hashtable();
        Vector call = r.call(0);
        for (int i = 0; i < call.size(); i++) {
            Collector.MonitoringData d = (Collector.MonitoringData)call.get(i);
            // Keyed by simple name, so a sensor pushed twice in one call would keep only its last
            // datum.
            v.put(d.getSensor().getSimpleName(), d);
        }
        // 8 = the five property sensors below plus freeMemory, totalMemory and gui.awt.mode.
        assertEquals(8, v.size());
        String[] props = { "java.version", "java.vendor", "os.name", "os.version", "os.arch" };
        for (int i = 0; i < props.length; i++)
            assertEquals(System.getProperty(props[i]), ((Collector.MonitoringData)v.get("runtime." + props[i])).getString());
        long freeMem = ((Collector.MonitoringData)v.get("runtime.freeMemory")).getLong();
        long totalMem = ((Collector.MonitoringData)v.get("runtime.totalMemory")).getLong();
        assertTrue(freeMem > 0 && freeMem <= totalMem);
        String mode = ((Collector.MonitoringData)v.get("runtime.gui.awt.mode")).getString();
        // In a headless JVM the mode must be "none"; otherwise it must start with "swing-".
        assertTrue(mode, GraphicsEnvironment.isHeadless() ? mode.equals("none") : mode.startsWith("swing-"));
    }
}
