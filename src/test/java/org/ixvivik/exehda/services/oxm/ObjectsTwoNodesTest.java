/*
 * Checks that objects keep their identity and state as they are created on one node, moved between
 * nodes, deactivated and activated again. The two nodes are this JVM and a child JVM started by
 * SecondNode. The static fields set in startTwoNodes are shared by every test. Where an activation
 * happens on the child, the test can only see it in the child's log, so assertions read
 * client.log(). The handle test stops the child and starts a new one, so the tests after it still
 * have a second node.
 */
package org.ixvivik.exehda.services.oxm;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.ObjectSeed;
import org.ixvivik.exehda.services.Worb;
import org.ixvivik.exehda.services.primos.exec.SecondNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM boots the shipped profile "node" (OXManagerCell, the cell's manager); a child JVM runs
 * the shipped profile "client" (OXManagerNode). Objects are created, moved, deactivated and
 * activated through the executors; their location is read through OX handles.
 */
public class ObjectsTwoNodesTest {

    /**
     * Shared by all tests; handleWhoseManagerCallFailedStillSendsItsWrites replaces it with a new
     * child node.
     */
    static SecondNode client;
    static Executor exec;
    static OXManager oxm;
    static HostId HERE;

    @BeforeClass
    public static void startTwoNodes() throws Exception {
        // Must come before new SecondNode, because SecondNode's constructor reads this node's cib
        // to wait for the child's worb contact.
        Exehda.bootstrap("node");
        exec = (Executor)Exehda.getService("executor");
        oxm = (OXManager)Exehda.getService("oxmanager");
        HERE = HostId.getLocalHost();
        // Returns once the child logs that it is ready and its worb contactAddress shows up in
        // this node's cib, or after about 10 s of polling.
        client = new SecondNode(Files.createTempDirectory("ox-test").toFile());
    }

    @AfterClass
    public static void stopClient() throws Exception {
        // The check is needed because client stays null if setup failed before the child was
        // started.
        if (client != null)
            client.stop();
    }

    /**
     * Asks the oxmanager for a handle on every call, so each assertion reads the location the
     * manager reports at that point.
     */
    static HostId location(ObjectId oid) {
        return oxm.createHandle(oid).getLocation();
    }

    @Test(timeout = 30000)
    public void objectCreatedOnTheOtherNodeMovesHereAndBack() throws Exception {
        // The object is created on the child node, and its ObjectId records that node as its host.
        ObjectId oid = exec.createObject(Box.class, new Object[] { "b" }, new Box.Counting(), SecondNode.HOST);
        assertEquals(SecondNode.HOST, oid.getHost());
        assertEquals(SecondNode.HOST, location(oid));

        exec.moveObject(oid, HERE);
        assertEquals(HERE, location(oid));

        exec.moveObject(oid, SecondNode.HOST);
        assertEquals(SecondNode.HOST, location(oid));
        // activated there, here, and there again: the same counter travelled
        assertTrue(client.log(), client.log().contains("Box activated on hostid:7f000002.localcell activations=3"));
    }

    @Test(timeout = 30000)
    public void deactivatedObjectIsActivatedAgainWithItsState() throws Exception {
        // Box.Counting counts the first activation here, at creation, so activations is 1 before
        // deactivation.
        ObjectId oid = exec.createObject(Box.class, new Object[] { "c" }, new Box.Counting(), HERE);
        // The returned MarshaledOX carries the object under "ox.state" and its id under "ox.id".
        ObjectSeed.MarshaledOX mox = exec.deactivateObject(oid);
        Box box = (Box)mox.getAttribute("ox.state");
        assertEquals(1, box.activations);
        assertEquals(oid, mox.getAttribute("ox.id"));

        exec.activateObject(mox);
        // Activating here works on the same Box instance the test holds, so the count goes from 1
        // to 2 and "ox.state" is cleared from mox afterwards.
        assertEquals(2, box.activations);
        assertNull(mox.getAttribute("ox.state"));
        assertEquals(HERE, location(oid));

        // deactivated here, activated by the other node's executor: it gets the state and the handle
        mox = exec.deactivateObject(oid);
        // The child's executor is reached through a worb lookup. The state it gets carries
        // activations=2, and its activation prints 3 in the child log, while the handle now
        // reports the child as the location.
        Worb worb = (Worb)Exehda.getService("worb");
        ((Executor)worb.lookupService("worb://hostid:7f000002.localcell/executor", Executor.class)).activateObject(mox);
        assertEquals(SecondNode.HOST, location(oid));
        assertTrue(client.log(), client.log().contains("Box activated on hostid:7f000002.localcell activations=3"));
    }

    @Test(timeout = 30000)
    public void stateOfAFailedActivationIsActivatedAgain() throws Exception {
        // FailingOnce lets the activation at creation through (count 1) and refuses the first
        // activation that comes with a saved state.
        ObjectId oid = exec.createObject(Box.class, new Object[] { "d" }, new Box.FailingOnce(), HERE);
        ObjectSeed.MarshaledOX mox = exec.deactivateObject(oid);
        Box box = (Box)mox.getAttribute("ox.state");
        try {
            // This throws before super.activate runs, so the count stays at 1 and mox has to keep
            // its state for the second try.
            exec.activateObject(mox);
            fail("the activator refused");
        } catch (ObjectSeed.OXActivationException e) {
        }
        // The second attempt passes, so the count is 2: one for creation and one for this
        // activation.
        exec.activateObject(mox);
        assertEquals(2, box.activations);
        assertEquals(HERE, location(oid));
    }

    /**
     * Has a longer timeout than the other tests because it stops the child and starts a new one.
     */
    @Test(timeout = 60000)
    public void handleWhoseManagerCallFailedStillSendsItsWrites() throws Exception {
        ObjectId oid = exec.createObject(Box.class, new Object[] { "e" }, new Box.Counting(), SecondNode.HOST);
        OXManager.OXHandle h = oxm.createHandle(oid);
        assertEquals(SecondNode.HOST, h.getLocation());
        // Once the child is gone, the handle still names a host that nothing answers on.
        client.stop();
        try {
            try {
                h.getAttribute("ox.note");
                fail("the node holding the object is gone");
            } catch (RuntimeException expected) {
            }
            try {
                // This must fail as well: the handle keeps passing the write on after its earlier
                // failed call, instead of only updating its cache.
                h.setLocation(HERE);
                fail("the write was kept in the handle's cache only");
            } catch (RuntimeException expected) {
            }
        } finally {
            // Runs in finally so the later tests, and stopClient, always have a live second node.
            client = new SecondNode(Files.createTempDirectory("ox-test").toFile());
        }
    }
}
