/*
 * Tests the cib service on the LDAP back end. Before the "ldapnode" profile boots, an in-memory
 * directory is started once for the class, and every test then shares that one directory and cib.
 * The first two tests add, read, select and remove resources from this JVM. The third starts a
 * second JVM that runs CibExercise with the "client" profile, checks its printed output, and reads
 * an entry that the child left in the same directory. The server is shut down only after all tests
 * have run.
 */
package org.ixvivik.exehda.services.cib;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.ixvivik.exehda.AttributeSimpleMatchConstraint;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.ResourceName.NameSpace;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.cib.backend.ldap.LdapServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * Boots the shipped profile "ldapnode" (cib on LdapBackEnd) against an in-memory LDAP server on
 * 127.0.0.1:3890; a second JVM boots the shipped profile "client" and uses the same cib through
 * CibImplClient (CibExercise).
 */
public class LdapCibTest {

    /**
     * CELL has no parent namespace, and HOST nests inside it; ResourceName.toString prints such a
     * chain innermost first, as the expected output in the third test shows.
     */
    static final NameSpace CELL = new NameSpace("cell", "localcell", null);
    static final NameSpace HOST = new NameSpace("host", "7f000001", CELL);

    static InMemoryDirectoryServer server;
    static CellInformationBase cib;

    @BeforeClass
    public static void bootLdapCell() throws Exception {
        // The directory is started before bootstrap so that it is already listening when the
        // ldapnode cib comes up; its suffix is dc=localcell, the same name as the cell.
        server = LdapServer.start(3890, "dc=localcell", "cn=Manager,dc=localcell", "secret");
        Exehda.bootstrap("ldapnode");
        cib = (CellInformationBase)Exehda.getService("cib");
    }

    @AfterClass
    public static void stopServer() {
        // With true, UnboundID's shutDown also closes connections that are still open, such as the
        // ones held by the booted cib.
        server.shutDown(true);
    }

    @Test
    public void attributesAreSetReadAndListedPerName() {
        ResourceName sensor = new ResourceName("sensor", "temp", HOST);
        cib.addResource(sensor);
        // Adding the same name a second time is expected to pass without error and to leave a
        // single entry.
        cib.addResource(sensor);
        cib.setAttribute(sensor, "x", "3");
        cib.setAttribute(sensor, "y", "2");
        // Setting "x" again replaces its value instead of adding a second one, so getAttributes
        // lists x only once, beside TYPE and ID.
        cib.setAttribute(sensor, "x", "4");
        assertEquals("4", cib.getAttribute(sensor, "x"));
        assertEquals("2", cib.getAttribute(sensor, "y"));
        assertNull(cib.getAttribute(sensor, "nope"));
        assertEquals(new HashSet(Arrays.asList("TYPE", "ID", "x", "y")), new HashSet(Arrays.asList(cib.getAttributes(sensor))));

        ResourceName spool = new ResourceName("service", "spool", CELL);
        cib.addResource(spool);
        // No contactAddress is ever set on the spool service, yet one is expected. The cib fills
        // it in when the service is added, and getAttributes lists it after TYPE and ID.
        assertEquals("/spool", cib.getAttribute(spool, "contactAddress"));
        assertEquals(Arrays.asList("TYPE", "ID", "contactAddress"), Arrays.asList(cib.getAttributes(spool)));

        // the local cell itself is served here, not looked up among the neighbours
        ResourceName cell = new ResourceName("cell", "localcell", null);
        // setAttribute is expected to return the value that was just set.
        assertEquals("lab", cib.setAttribute(cell, "room", "lab"));
        assertEquals("lab", cib.getAttribute(cell, "room"));
        assertArrayEquals(new ResourceName[] { cell }, cib.selectByType("cell", null, -1));
    }

    @Test
    public void selectsByTypeNameAndConstraintAndRemovesWithSubtree() {
        NameSpace hood = new NameSpace("neighborhood", "static", CELL);
        ResourceName neighbor = new ResourceName("neighbor", "static#0", hood);
        cib.addResource(neighbor);
        cib.setAttribute(neighbor, "contactAddress", "worb:tcp://127.0.0.1:1990/cib");
        ResourceName pump = new ResourceName("pump", "p1", HOST);
        cib.addResource(pump);
        cib.setAttribute(pump, "state", "on");

        assertArrayEquals(new ResourceName[] { neighbor }, cib.selectByType("neighbor", null, -1));
        // alternatives: either type matches
        assertEquals(new HashSet(Arrays.asList(neighbor, pump)), new HashSet(Arrays.asList(cib.selectByType("neighbor|pump", null, -1))));
        // A name selection within CELL finds the neighbour, which sits one level down in the
        // "static" neighbourhood, so name selection searches the subtree too.
        assertArrayEquals(new ResourceName[] { neighbor }, cib.selectByName("static#0", CELL, -1));
        // a constraint on a stored attribute reads every entry, most without any
        assertArrayEquals(new ResourceName[] { pump }, cib.select(new AttributeSimpleMatchConstraint("state", "off|on"), null, -1));
        // A host namespace that holds no entries yields an empty array rather than null, so
        // calling length on it is safe.
        assertEquals(0, cib.selectByType("service", new NameSpace("host", "7f0000aa", CELL), -1).length);

        // Removing the resource that names the neighbourhood also removes the neighbour beneath
        // it; after that, both the type selection and the attribute read come back empty.
        cib.removeResource(new ResourceName("neighborhood", "static", CELL));
        assertEquals(0, cib.selectByType("neighbor", null, -1).length);
        assertNull(cib.getAttribute(neighbor, "contactAddress"));
        cib.removeResource(pump);
        // A second removal of a name that is already gone must not throw.
        cib.removeResource(pump);
        assertEquals(0, cib.selectByType("pump", HOST, -1).length);
    }

    @Test
    public void secondNodeUsesTheCibThroughCibImplClient() throws Exception {
        // The child gets this temporary directory as its home, and its output and errors go to
        // files kept there.
        File dir = Files.createTempDirectory("ldapcib-test").toFile();
        File out = new File(dir, "out.txt");
        // The classpath is built from the build's compiled main and test classes, so CibExercise
        // and everything it boots are loaded from there.
        String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + dir, "-cp", cp, CibExercise.class.getName(), "client")
                .redirectOutput(out).redirectError(new File(dir, "err.txt")).start();
        // waitFor returns false when the 60 seconds pass, which fails the test here instead of
        // leaving it blocked on the output.
        assertTrue(client.waitFor(60, TimeUnit.SECONDS));
        String o = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The child's host is 7f000002 in localcell. The expected printer name is built with
        // toString, so the match follows whatever format ResourceName prints.
        String lp0 = new ResourceName("printer", "lp0", new NameSpace("host", "7f000002", CELL)).toString();
        // The whole output is the assertion message, so a failure shows what the child printed.
        assertTrue(o, o.contains("color=blue\ndpi=600\ncontactAddress=tcp://127.0.0.1:6310\n"
                + "attributes=[TYPE, ID, color, dpi]\nbyType=[" + lp0 + "]\n"));
        assertTrue(o, o.contains("byName=[{cn=NC{service:spool}, ns=NC{host:7f000002},NC{cell:localcell}}]\n"
                + "byConstraint=[" + lp0 + "]\nafterRemove=[] color=null\n"));
        // the second node's worb contact went into the directory too
        assertEquals("tcp://127.0.0.1:1981", cib.getAttribute(
                new ResourceName("service", "worb", new NameSpace("host", "7f000002", CELL)), "contactAddress"));
    }
}
