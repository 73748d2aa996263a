/*
 * Builds a profile from an XML string, registers it and boots it in this JVM. In this profile the
 * executor's default heuristic is AvoidingHeuristic and the oxmanager is DualOXManagerCell. The
 * first test checks that a failed host is avoided when the executor tries again, and that handles
 * resolve through the dual manager. The second test checks that an object implementing Remote is
 * exported over RMI only while it is active.
 */
package org.ixvivik.exehda.services.primos.exec;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.rmi.NoSuchObjectException;
import java.rmi.server.RemoteObject;
import java.util.Vector;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.ObjectSeed;
import org.ixvivik.exehda.services.oxm.Box;
import org.ixvivik.exehda.services.oxm.DualOXManagerCell;
import org.ixvivik.util.xml.XmlElement;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One node whose oxmanager is DualOXManagerCell and whose executor's default heuristic first
 * picks a host that runs no node.
 */
public class DualCellManagerTest {

    static Executor exec;
    static OXManager oxm;
    static HostId HERE;

    @BeforeClass
    public static void boot() throws Exception {
        // Set before boot so the RMI stubs exported here carry the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        XmlElement doc = XmlElement.parse(new StringReader(
                "<PROFILE name=\"dual\"><PROP name=\"localhost.id\" value=\"2130706433\"/>"
                + "<PROP name=\"localhost.inetaddr\" value=\"127.0.0.1\"/><PROP name=\"localhost.cell\" value=\"localcell\"/>"
                + "<SERVICE name=\"logger\" impl=\"org.ixvivik.exehda.services.logging.BasicLogger\" loadPolicy=\"boot\"><PROP name=\"logLevel\" value=\"1000\"/></SERVICE>"
                + "<SERVICE name=\"worb\" impl=\"org.ixvivik.exehda.services.worb.WorbImpl\" loadPolicy=\"boot\"/>"
                + "<SERVICE name=\"cib\" impl=\"org.ixvivik.exehda.services.cib.CibImpl\" loadPolicy=\"boot\">"
                + "<PROP name=\"backEnd.impl\" value=\"org.ixvivik.exehda.services.cib.backend.hashtable.HashtableBackEnd\"/></SERVICE>"
                + "<SERVICE name=\"executor\" impl=\"org.ixvivik.exehda.services.primos.exec.ExecutorImpl\" loadPolicy=\"boot\">"
                + "<PROP name=\"defaultHeuristic\" value=\"" + AvoidingHeuristic.class.getName() + "\"/></SERVICE>"
                + "<SERVICE name=\"objectseed\" impl=\"org.ixvivik.exehda.services.primos.objseed.ObjectSeedImpl\" loadPolicy=\"boot\"/>"
                + "<SERVICE name=\"oxmanager\" impl=\"org.ixvivik.exehda.services.oxm.DualOXManagerCell\" loadPolicy=\"boot\"/>"
                + "</PROFILE>"));
        // The first child of the parsed document is the PROFILE element. It must be registered
        // before bootstrap("dual") can find it.
        Exehda.addProfile((XmlElement)doc.getChildren().nextElement());
        Exehda.bootstrap("dual");
        exec = (Executor)Exehda.getService("executor");
        oxm = (OXManager)Exehda.getService("oxmanager");
        HERE = HostId.getLocalHost();
    }

    @Test
    public void failedHostsAreAvoidedOnRetryAndHandlesGoThroughTheDualManager() throws Exception {
        assertTrue(oxm instanceof DualOXManagerCell);
        AvoidingHeuristic.calls.clear();
        // With no host given, the heuristic chooses. Try 1 gets [] and picks NOWHERE, which fails.
        // Try 2 gets [NOWHERE] and picks HERE, so there are two calls and the second list is
        // exactly [NOWHERE].
        ObjectId oid = exec.createObject(Box.class, new Object[] { "d" }, new Box.Counting(), null);
        assertNotNull(oid);
        assertEquals(2, AvoidingHeuristic.calls.size());
        assertEquals(new Vector(java.util.List.of(AvoidingHeuristic.NOWHERE)), AvoidingHeuristic.calls.get(1));
        assertEquals(HERE, oxm.createHandle(oid).getLocation());

        AvoidingHeuristic.calls.clear();
        // Moving with a null target goes through the same two tries and ends here again.
        exec.moveObject(oid, null);
        assertEquals(2, AvoidingHeuristic.calls.size());
        assertEquals(HERE, oxm.createHandle(oid).getLocation());

        ObjectSeed.MarshaledOX mox = exec.deactivateObject(oid);
        // The count is 2: one activation at creation and one at the move.
        assertEquals(2, ((Box)mox.getAttribute("ox.state")).activations);
    }

    @Test
    public void remoteObjectsAreExportedWhileActive() throws Exception {
        // There are no constructor arguments and no activator; Pinger.Impl.last catches the
        // instance the executor made.
        ObjectId oid = exec.createObject(Pinger.Impl.class, null, null, HERE);
        assertNotNull(oid);
        Pinger.Impl obj = Pinger.Impl.last;
        // toStub finds a stub only while the object is exported.
        assertEquals("pong", ((Pinger)RemoteObject.toStub(obj)).ping());

        ObjectSeed.MarshaledOX mox = exec.deactivateObject(oid);
        try {
            // After deactivation the object is no longer exported, so toStub throws
            // NoSuchObjectException.
            RemoteObject.toStub(obj);
            fail("still exported");
        } catch (NoSuchObjectException e) {
        }
        // Activating it again exports the same instance once more.
        exec.activateObject(mox);
        assertEquals("pong", ((Pinger)RemoteObject.toStub(obj)).ping());
    }
}
