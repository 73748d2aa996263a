/*
 * Boots EXEHDA profiles in one JVM: the shipped "node" profile, a "props" profile and a "broken"
 * profile, the last two built from inline XML. Exehda keeps its state between tests, so the
 * methods run in ascending name order to make the sequence of boots fixed. Each test reads its
 * results through static Exehda calls: services, properties and the local HostId.
 */
package org.ixvivik.exehda;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.ixvivik.exehda.services.Logger;
import org.ixvivik.util.xml.XmlElement;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the local host is fixed by the first boot that asks for it: the node profile's boots first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExehdaTest {

    /**
     * The element returned by parse wraps the PROFILE element as its first child, and only that
     * child is registered.
     */
    static void addProfile(String xml) throws Exception {
        XmlElement doc = XmlElement.parse(new StringReader(xml));
        Exehda.addProfile((XmlElement)doc.getChildren().nextElement());
    }

    @Test
    public void bootsShippedNodeProfileAndLogsThroughLogger() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Boot and logger messages go to System.err, so it is redirected into the buffer. The
        // finally block restores it even when boot throws.
        System.setErr(new PrintStream(buf, true));
        try {
            Exehda.bootstrap("node");
            Logger logger = (Logger)Exehda.getService("logger");
            // The argument array fills the {0} slot, giving "hello node" in the logged line.
            logger.info("ExehdaTest", "boot", "hello {0}", new Object[] { "node" });
        } finally {
            System.setErr(err);
        }
        String out = buf.toString();
        assertTrue(out, out.contains("EXEHDA is ready."));
        assertTrue(out, out.contains("INFO] at ExehdaTest.boot:"));
        assertTrue(out, out.contains("hello node"));
        // The local host's external form has the "hostid:" prefix, the id in hex, and the cell
        // name after the dot.
        assertEquals("hostid:7f000001.localcell", HostId.getLocalHost().toExternalForm());
        // hosts named by ipv6 addresses that share their first four bytes keep apart
        assertFalse(HostId.getByName("fe80::1").equals(HostId.getByName("fe80::2")));
    }

    @Test
    public void propertyLookupGoesProfileThenGlobalThenDefault() throws Exception {
        // Lookup order, traced: "a" is set in the profile and globally and gives "profile"; "b" is
        // set only globally and gives "global"; "c" is set nowhere and falls back to "default".
        addProfile("<PROFILE name=\"props\"><PROP name=\"a\" value=\"profile\"/>"
                + "<SERVICE name=\"s\" impl=\"x.Y\"><PROP name=\"port\" value=\"12\"/></SERVICE></PROFILE>");
        Exehda.setProperty("a", "global");
        Exehda.setProperty("b", "global");
        Exehda.bootstrap("props");
        assertEquals("props", Exehda.getActiveProfile());
        assertEquals("profile", Exehda.getProperty("a", "default"));
        assertEquals("global", Exehda.getProperty("b", "default"));
        assertEquals("default", Exehda.getProperty("c", "default"));
        // The int overload parses the service PROP "12" as 12, and returns the default 5 for a
        // missing name. The SERVICE's impl attribute can also be read as a service property.
        assertEquals(12, Exehda.getServiceProperty("s", "port", 5));
        assertEquals(5, Exehda.getServiceProperty("s", "other", 5));
        assertEquals("x.Y", Exehda.getServiceProperty("s", "impl", null));
    }

    @Test
    public void bootReportsServiceWhoseClassIsMissing() throws Exception {
        // loadPolicy "boot" loads the service during bootstrap. A missing class must abort the
        // boot with a RuntimeException whose message holds "Aborting", and leave no service under
        // that name.
        addProfile("<PROFILE name=\"broken\">"
                + "<SERVICE name=\"ghost\" impl=\"org.ixvivik.NoSuchService\" loadPolicy=\"boot\"/></PROFILE>");
        try {
            Exehda.bootstrap("broken");
            fail("boot of a missing service class succeeded");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Aborting"));
        }
        assertNull(Exehda.getService("ghost"));
    }
}
