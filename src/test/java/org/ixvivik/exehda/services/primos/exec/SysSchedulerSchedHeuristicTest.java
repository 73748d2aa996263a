/*
 * Tests how SysSchedulerSchedHeuristic picks creation and migration hosts, first on a node booted
 * with no scheduler service and then on one whose "scheduler" service is RecordingScheduler. Each
 * test builds and bootstraps its own profile through boot. Without a scheduler, a host hint is
 * returned unless it is in the avoid list, other hints fall back to the local host, and an avoided
 * result gives null. With a scheduler, constraint hints go to it unchanged, while a host hint is
 * still kept.
 */
package org.ixvivik.exehda.services.primos.exec;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Vector;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceTypeConstraint;
import org.ixvivik.util.xml.XmlElement;
import org.junit.Test;

public class SysSchedulerSchedHeuristicTest {

    /**
     * Local host id, address and cell that every profile built here starts with; the cell name
     * matches the cell part of the host ids parsed in the tests.
     */
    static final String HOST_PROPS = "<PROP name=\"localhost.id\" value=\"2130706433\"/>"
            + "<PROP name=\"localhost.inetaddr\" value=\"127.0.0.1\"/><PROP name=\"localhost.cell\" value=\"localcell\"/>";

    /**
     * The profile is registered and then bootstrapped under the same name; addProfile receives the
     * first child of the parsed document, which is the PROFILE element built here.
     */
    static void boot(String name, String services) throws Exception {
        XmlElement doc = XmlElement.parse(new StringReader(
                "<PROFILE name=\"" + name + "\">" + HOST_PROPS + services + "</PROFILE>"));
        Exehda.addProfile((XmlElement)doc.getChildren().nextElement());
        Exehda.bootstrap(name);
    }

    /**
     * Builds the one-element avoid list passed as the last argument of the choose methods.
     */
    static Vector avoid(HostId h) {
        Vector v = new Vector();
        v.addElement(h);
        return v;
    }

    @Test
    public void withoutSchedulerKeepsTheHostHintOrTakesTheLocalHost() throws Exception {
        boot("plain", "");
        SysSchedulerSchedHeuristic h = new SysSchedulerSchedHeuristic();
        HostId local = HostId.getLocalHost();
        HostId other = HostId.parseId("hostid:7f000002.localcell");

        assertEquals(other, h.chooseCreationHost("C", null, other, new Vector()));
        // The hinted host is itself avoided, so null comes back instead of a fallback to the local
        // host.
        assertNull(h.chooseCreationHost("C", null, other, avoid(other)));
        // A constraint that is not a HostId names no host, so with no scheduler the local host is
        // chosen.
        assertEquals(local, h.chooseCreationHost("C", null, new ResourceTypeConstraint("host"), new Vector()));
        // With no hint and no scheduler the local host is the only candidate; once it is avoided,
        // nothing is left.
        assertNull(h.chooseCreationHost("C", null, null, avoid(local)));
        assertEquals(other, h.chooseMigrationHost(new ObjectId(), other, new Vector()));
        assertEquals(local, h.chooseMigrationHost(new ObjectId(), null, new Vector()));
    }

    @Test
    public void withSchedulerAsksItWithTheConstraintHint() throws Exception {
        boot("sched", "<SERVICE name=\"scheduler\" impl=\"" + RecordingScheduler.class.getName() + "\"/>");
        SysSchedulerSchedHeuristic h = new SysSchedulerSchedHeuristic();
        HostId other = HostId.parseId("hostid:7f000002.localcell");
        ResourceConstraint rc = new ResourceTypeConstraint("host");

        assertEquals(RecordingScheduler.CHOSEN, h.chooseCreationHost("C", null, rc, new Vector()));
        // assertSame shows the constraint object reaches the scheduler as is.
        assertSame(rc, RecordingScheduler.lastConstraint);
        assertEquals(RecordingScheduler.CHOSEN, h.chooseMigrationHost(new ObjectId(), null, new Vector()));
        // Migration hands the scheduler no constraint, so the recorded one is reset to null.
        assertNull(RecordingScheduler.lastConstraint);
        // a host hint is a placement the scheduler does not override
        assertEquals(other, h.chooseCreationHost("C", null, other, new Vector()));
    }
}
