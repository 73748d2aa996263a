/*
 * Boots the "node" profile once and tests the context manager. Each context is declared in XML
 * with named states and a filter that maps a sensor variable to a state through CASE bounds,
 * falling back to a default state. Listeners record each change as "old->new" and wake waiters so
 * the test can poll for a given count of changes. One test feeds a monitor added to the collector
 * through several values. The other uses Environment and ContextChain directly before the sensor
 * has sent any data.
 */
package org.ixvivik.exehda.services.ctxm;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.ContextManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class CtxManagerTest {

    // a monitor with one double sensor "test.level" whose value the test sets
    static class LevelMonitor implements Collector.Monitor {
        /**
         * The level is volatile because the test thread writes it while probeSensor reads it on
         * the collector's side.
         */
        volatile double level = 5;
        boolean enabled;
        final ResourceName name = new ResourceName("monitor", "level", HostId.getLocalHost().toNameSpace());
        final Collector.Sensor sensor = new Collector.Sensor(
                new ResourceName("sensor", "test.level", HostId.getLocalHost().toNameSpace()), double.class, "level");
        public ResourceName getName() { return name; }
        public Collector.Sensor[] getSensors() { return new Collector.Sensor[] { sensor }; }
        /**
         * The sensor is returned whatever name is asked for, since this monitor has just the one.
         */
        public Collector.Sensor getSensor(String n) { return sensor; }
        public Collector.SensorParameter[] getSensorParameters(Collector.Sensor s) { return new Collector.SensorParameter[0]; }
        public Object getSensorParameter(Collector.SensorParameter p) { return null; }
        public void setSensorParameter(Collector.SensorParameter p, Object v) {}
        public void setSensorEnabled(Collector.Sensor s, boolean e) { enabled = e; }
        public boolean isSensorEnabled(Collector.Sensor s) { return enabled; }
        public Collector.MonitoringData probeSensor(Collector.Sensor s, Collector.MonitoringData d) {
            // On the first probe there is no data object, so one is made; later probes overwrite
            // the one passed in.
            if (d == null) d = new Collector.MonitoringData(s.getName());
            d.setDouble(level);
            return d;
        }
        public void installSensor(String n, String i, Hashtable p) {}
        public void quantumExpired() {}
    }

    static class Transitions implements ContextManager.ContextListener {
        final Vector seen = new Vector();
        public synchronized void contextChanged(ContextManager.ContextState o, ContextManager.ContextState n) {
            // The first change has no previous state, so it is recorded as "null->state".
            seen.add((o == null ? null : o.getValue()) + "->" + n.getValue());
            notifyAll();
        }
        /**
         * Waits until n changes have been seen or 6 seconds have passed. It returns quietly when
         * the time runs out, so the assertion that follows is what fails. The wait(100) call
         * rechecks the count even when no notifyAll arrives.
         */
        synchronized void await(int n) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 6000;
            while (seen.size() < n && System.currentTimeMillis() < deadline)
                wait(100);
        }
    }

    @BeforeClass
    public static void boot() {
        Exehda.bootstrap("node");
    }

    @Test
    public void contextStateFollowsSensorAcrossFilterBounds() throws Exception {
        LevelMonitor m = new LevelMonitor();
        ((Collector)Exehda.getService("collector")).addMonitor(m);
        ContextManager cm = (ContextManager)Exehda.getService("ctxmanager");

        // The CASE compares runtime.os.name with this JVM's own os.name property, so the first
        // state must be "this".
        ContextManager.Context os = cm.createContext(
                "<CONTEXT n=\"os\"><STATES><STATE n=\"this\"/><STATE n=\"other\"/></STATES>"
                + "<FILTER var=\"sensor:runtime.os.name\" default=\"other\">"
                + "<CASE eq=\"" + System.getProperty("os.name") + "\" state=\"this\"/></FILTER></CONTEXT>");
        Transitions to = new Transitions();
        cm.addContextListener(to, os);
        to.await(1);
        assertEquals("[null->this]", to.seen.toString());

        // a bound that is not a number matches nothing: the default, and the update thread goes on
        ContextManager.Context odd = cm.createContext(
                "<CONTEXT n=\"odd\"><STATES><STATE n=\"none\"/><STATE n=\"a\"/></STATES>"
                + "<FILTER var=\"sensor:runtime.freeMemory\" default=\"none\"><CASE min=\"lots\" state=\"a\"/></FILTER></CONTEXT>");
        Transitions tn = new Transitions();
        cm.addContextListener(tn, odd);
        tn.await(1);
        assertEquals("[null->none]", tn.seen.toString());

        // Level starts at 5, inside 0 to 10, so the state is mid. The change to 10 is expected to
        // give high, so at 10 the second case wins. The change to -1 matches neither case and
        // falls back to the default, low.
        ContextManager.Context level = cm.createContext(
                "<CONTEXT n=\"level\"><STATES><STATE n=\"low\"/><STATE n=\"mid\"/><STATE n=\"high\"/></STATES>"
                + "<FILTER var=\"sensor:test.level\" default=\"low\">"
                + "<CASE min=\"0\" max=\"10\" state=\"mid\"/><CASE min=\"10\" state=\"high\"/></FILTER></CONTEXT>");
        Transitions tl = new Transitions();
        cm.addContextListener(tl, level);
        tl.await(1);
        m.level = 10;
        tl.await(2);
        m.level = -1;
        tl.await(3);
        assertEquals("[null->mid, mid->high, high->low]", tl.seen.toString());
        // The os context still has exactly one change, so changes of the level reach only the
        // listener of their own context.
        assertEquals(1, to.seen.size());
    }

    @Test
    public void variableAndContextBeforeTheSensorSentData() throws Exception {
        // The service is fetched so that the context manager is running before an Environment is
        // created directly.
        Exehda.getService("ctxmanager");
        Environment env = new Environment();
        try {
            // the read enables the sensor, whose first value comes with a later quantum
            env.getString("sensor:runtime.java.version", null, true);
            // Right after that first read, the variable counts as not yet defined.
            assertFalse(env.isDefined("sensor:runtime.java.version"));

            ContextChain cc = new ContextChain(null,
                    "<CONTEXT n=\"fresh\"><STATES><STATE n=\"a\"/><STATE n=\"b\"/></STATES>"
                    + "<FILTER var=\"sensor:runtime.java.vendor\" default=\"a\"></FILTER></CONTEXT>", env);
            // The filter has no CASE, so before any value arrives the state is the default, a.
            assertEquals("a", cc.getCurrentState().getValue());
            // The chain's modification time is the environment snapshot's time stamp.
            assertEquals(env.getSnapshotTimeStamp(), cc.getLastModified());
        } finally {
            // finalize is called explicitly in finally, so it also runs when an assertion fails.
            env.finalize();
        }
    }
}
