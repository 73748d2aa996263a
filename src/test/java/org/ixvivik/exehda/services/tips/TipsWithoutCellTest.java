/*
 * Boots a node whose profile has a TIPS node scheduler but no cell-side service, with a
 * TipsMonitor that has no data manager among the collector's monitors. It checks that creation and
 * migration both choose the local host. System.err is captured during bootstrap and for one
 * quantum, then restored in finally even when an assertion fails. The captured text must contain
 * the ready message and must not name TipsMonitor.quantumExpired.
 */
package org.ixvivik.exehda.services.tips;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.services.Scheduler;
import org.ixvivik.util.xml.XmlElement;
import org.junit.Test;

public class TipsWithoutCellTest {

    // no cell side; a TipsMonitor of its own (without data manager) among the collector's monitors
    static final String PROFILE = "<PROFILE name=\"lone\">"
            + "<PROP name=\"localhost.id\" value=\"2130706433\"/><PROP name=\"localhost.inetaddr\" value=\"127.0.0.1\"/>"
            + "<PROP name=\"localhost.cell\" value=\"localcell\"/>"
            + "<SERVICE name=\"logger\" impl=\"org.ixvivik.exehda.services.logging.BasicLogger\" loadPolicy=\"boot\"/>"
            + "<SERVICE name=\"worb\" impl=\"org.ixvivik.exehda.services.worb.WorbImpl\" loadPolicy=\"boot\"/>"
            + "<SERVICE name=\"cib\" impl=\"org.ixvivik.exehda.services.cib.CibImpl\" loadPolicy=\"boot\">"
            + "<PROP name=\"backEnd.impl\" value=\"org.ixvivik.exehda.services.cib.backend.hashtable.HashtableBackEnd\"/></SERVICE>"
            + "<SERVICE name=\"executor\" impl=\"org.ixvivik.exehda.services.primos.exec.ExecutorImpl\" loadPolicy=\"boot\"/>"
            + "<SERVICE name=\"collector\" impl=\"org.ixvivik.exehda.services.primos.CollectorImplNode\">"
            + "<PROP name=\"monitor.0\" value=\"org.ixvivik.exehda.services.primos.CpuIdleMonitor\"/>"
            + "<PROP name=\"monitor.1\" value=\"org.ixvivik.exehda.services.tips.TipsMonitor\"/></SERVICE>"
            + "<SERVICE name=\"scheduler\" impl=\"org.ixvivik.exehda.services.tips.TipsNodeScheduler\" loadPolicy=\"boot\"/>"
            + "</PROFILE>";

    @Test
    public void schedulerWithoutCellKeepsObjectsHere() throws Exception {
        XmlElement doc = XmlElement.parse(new StringReader(PROFILE));
        Exehda.addProfile((XmlElement)doc.getChildren().nextElement());
        // The old stream is kept so that finally can put it back; without that, later output would
        // go into buf.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes printed text reach buf before toString reads it.
        System.setErr(new PrintStream(buf, true));
        try {
            Exehda.bootstrap("lone");
            Scheduler scheduler = (Scheduler)Exehda.getService("scheduler");
            assertNotNull(scheduler);

            // The null argument passes no constraint; with no cell to ask, the scheduler answers
            // with this node.
            assertEquals(HostId.getLocalHost(), scheduler.chooseCreationHost(null));
            assertEquals(HostId.getLocalHost(), scheduler.chooseMigrationHost(null));
            Thread.sleep(2500);   // a quantum: the TipsMonitor without data manager is asked for its value
        } finally {
            System.setErr(err);
        }
        // Read only after System.err is restored, so nothing more is written into buf.
        String out = buf.toString();
        assertTrue(out, out.contains("EXEHDA is ready."));
        assertFalse(out, out.contains("TipsMonitor.quantumExpired"));
    }
}
