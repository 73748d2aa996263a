/*
 * Boots this JVM as the cell host of localcell from a patched "node" profile, then starts three
 * child JVMs from a rewritten copy of the shipped services XML. startNodes reads that XML, adds a
 * neighbourhood to this node's cib, exports a stub cib named "nocell", and derives the "far" and
 * "third" profiles from "node" by text replacement. It then adds the relay service to client, far
 * and third, writes the result to a temporary file, and waits until each child is ready. The tests
 * share these nodes and use relays or this node's discoverer to register resources and find them
 * at several scopes; stopNodes stops whichever children were created.
 */
package org.ixvivik.exehda.services.discoverer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Discoverer;
import org.ixvivik.exehda.services.Worb;
import org.ixvivik.exehda.services.primos.exec.SecondNode;
import org.ixvivik.util.xml.XmlElement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM boots the shipped profile "node" (cell host of localcell, discoverer = DiscovererImpl)
 * with a neighbour cell and a neighbour candidate that names no cell; child JVMs run "client"
 * (second host of localcell, discoverer = DiscovererClientImpl), "far" (host of the neighbour cell
 * othercell) and "third" (host of thirdcell, neighbour of othercell, with localcell as its
 * neighbour), each exporting its discoverer as "relay".
 */
public class DiscovererTest {

    /**
     * RELAY is the boot-loaded service element appended to each child profile, so that every child
     * exports its discoverer as "relay".
     */
    static final String RELAY = "<SERVICE name=\"relay\" impl=\"" + DiscovererRelay.class.getName()
            + "\" loadPolicy=\"boot\"/>";
    static SecondNode client, far, third;
    static Discoverer discoverer;
    static CellInformationBase cib;
    static Worb worb;

    @BeforeClass
    public static void startNodes() throws Exception {
        String xml;
        try (InputStream in = DiscovererTest.class.getResourceAsStream("/org/ixvivik/exehda/exehda-services.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String node = profile(xml, "node");
        // The neighbourhood lists two candidates separated by ';'. The first is the cib on port
        // 1990, which is far's worb (1980 + 10). The second is the "nocell" stub on this node's
        // own port 1980.
        String cellNode = node.replace("HashtableBackEnd\"/>",
                "HashtableBackEnd\"/><PROP name=\"neighborhood\" value=\"worb:tcp://127.0.0.1:1990/cib;worb:tcp://127.0.0.1:1980/nocell\"/>");
        // The patched profile is added before bootstrap("node"), so this node's cib starts with
        // the neighbourhood.
        Exehda.addProfile((XmlElement)XmlElement.parse(new StringReader(cellNode)).getChildren().nextElement());
        Exehda.bootstrap("node");
        discoverer = (Discoverer)Exehda.getService("discoverer");
        cib = (CellInformationBase)Exehda.getService("cib");
        worb = (Worb)Exehda.getService("worb");
        // every call of this candidate gives null, as a cib whose backend fails
        worb.exportService(Proxy.newProxyInstance(CellInformationBase.class.getClassLoader(), new Class[] { CellInformationBase.class },
                (p, m, a) -> m.getDeclaringClass() == Object.class ? m.invoke(DiscovererTest.class, a) : null), CellInformationBase.class, "nocell");

        // far moves its ports up by 10 and names third's worb, at 1980 + 20 = 2000, as its
        // neighbour. third moves its ports up by 20 and names this node's 1980. Together they form
        // the ring localcell, othercell, thirdcell, localcell.
        String farNode = otherCell(node, "far", "2130706435", "othercell", 10, "worb:tcp://127.0.0.1:2000/cib");
        String thirdNode = otherCell(node, "third", "2130706436", "thirdcell", 20, "worb:tcp://127.0.0.1:1980/cib");
        String clientNode = profile(xml, "client");
        // The client profile is replaced in place by its relay version; far and third are appended
        // before the closing tag, so they exist only in the written copy.
        xml = xml.replace(clientNode, withRelay(clientNode)).replace("</EXEHDA>", withRelay(farNode) + withRelay(thirdNode) + "</EXEHDA>");
        File dir = Files.createTempDirectory("discoverer-test").toFile();
        File cfg = new File(dir, "exehda-services.xml");
        Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // All three children are created before any waitReady call.
        client = new SecondNode(dir, cfg, "client");
        far = new SecondNode(dir, cfg, "far");
        third = new SecondNode(dir, cfg, "third");
        client.waitReady();
        far.waitReady();
        third.waitReady();
    }

    /** Profile "node" as host of another cell, with its own id, ports (shifted by off) and neighbour. */
    static String otherCell(String node, String name, String id, String cell, int off, String neighbor) {
        // Each port is matched with its quotes, so only an attribute value that is exactly that
        // number changes; with off 10, 1980 becomes 1990 and 29901 becomes 29911. Every
        // "localcell" in the profile becomes the new cell name.
        return node.replace("name=\"node\"", "name=\"" + name + "\"").replace("2130706433", id)
                .replace("localcell", cell).replace("\"1980\"", "\"" + (1980 + off) + "\"")
                .replace("\"1977\"", "\"" + (1977 + off) + "\"").replace("\"1978\"", "\"" + (1978 + off) + "\"")  // avu, bda
                .replace("\"29901\"", "\"" + (29901 + off) + "\"")  // gatekeeper
                .replace("HashtableBackEnd\"/>", "HashtableBackEnd\"/><PROP name=\"neighborhood\" value=\"" + neighbor + "\"/>");
    }

    static String profile(String xml, String name) {
        // Takes the text from the named PROFILE tag to the end of the first closing tag after it;
        // a missing profile gives -1 here and substring throws.
        int from = xml.indexOf("<PROFILE name=\"" + name + "\">");
        return xml.substring(from, xml.indexOf("</PROFILE>", from) + "</PROFILE>".length());
    }

    static String withRelay(String profile) {
        return profile.replace("</PROFILE>", RELAY + "</PROFILE>");
    }

    @AfterClass
    public static void stopNodes() throws Exception {
        for (SecondNode n : new SecondNode[] { client, far, third }) {
            // A child is null when startNodes failed before creating it, so only the nodes that
            // exist are stopped.
            if (n != null)
                n.stop();
        }
    }

    /**
     * Builds a query for one attribute value at the given scope.
     */
    static Discoverer.ResourceDescriptor[] find(Discoverer d, int scope, String att, String value) {
        return d.find(new Discoverer.Query("<RESOURCE scope=\"" + scope + "\"><ATT name=\"" + att
                + "\" value=\"" + value + "\"/></RESOURCE>"));
    }

    @Test
    public void resourceFromSecondNodeIsFoundRenewedAndRemoved() throws Exception {
        // The client is host 7f000002 of localcell, and its relay is reached by its host id name
        // instead of a port.
        Discoverer second = (Discoverer)worb.lookupService("worb://hostid:7f000002.localcell/relay", Discoverer.class);
        Discoverer.ResourceDescriptor rd = second.register(
                "<RESOURCE name=\"printer\" type=\"laser\"><ATT name=\"room\" value=\"b12\"/></RESOURCE>");

        Discoverer.ResourceDescriptor[] found = find(discoverer, 2, "room", "b12");
        assertEquals(1, found.length);
        assertEquals(rd.getName(), found[0].getName());
        // The type given in the register XML is stored in the cib as the attribute "type".
        assertEquals("laser", cib.getAttribute(rd.getName(), "type"));
        assertEquals(1, find(discoverer, 0, "room", "b12").length); // stored under the cell host
        assertEquals(0, find(discoverer, 1, "room", "b12").length);
        long expires = found[0].getLease().getExpirationTime();

        // a renew from the second node extends the lease the sweeper looks at
        Thread.sleep(20);
        second.renew(rd);
        assertTrue(find(discoverer, 2, "room", "b12")[0].getLease().getExpirationTime() > expires);

        second.remove(rd);
        // The removal is checked through the second node, and then in the cib, where the attribute
        // is gone.
        assertEquals(0, find(second, 2, "room", "b12").length);
        assertNull(cib.getAttribute(rd.getName(), "room"));
    }

    @Test
    public void leaseNotRenewedExpires() throws Exception {
        Discoverer.ResourceDescriptor rd = discoverer.register(
                "<RESOURCE name=\"scanner\"><ATT name=\"floor\" value=\"3\"/></RESOURCE>");
        assertEquals(1, find(discoverer, 2, "floor", "3").length);
        // let the lease run out now instead of in two minutes
        Field at = Discoverer.ResourceLease.class.getDeclaredField("expirationTime");
        at.setAccessible(true);
        at.setLong(rd.getLease(), System.currentTimeMillis() - 1);
        // Polls for up to 150 times 100 ms, 15 seconds, for the sweeper to drop the resource.
        for (int i = 0; i < 150 && cib.getAttribute(rd.getName(), "floor") != null; i++)
            Thread.sleep(100);
        assertNull(cib.getAttribute(rd.getName(), "floor"));
        assertEquals(0, find(discoverer, 2, "floor", "3").length);
    }

    @Test
    public void neighbourCellIsAskedThroughItsDiscoverer() throws Exception {
        // Port 1990 is far's worb, so this is othercell's relay.
        Discoverer other = (Discoverer)worb.lookupService("worb:tcp://127.0.0.1:1990/relay", Discoverer.class);
        Discoverer.ResourceDescriptor rd = other.register(
                "<RESOURCE name=\"plotter\"><ATT name=\"paper\" value=\"a0\"/></RESOURCE>");
        // Scope 2 stays within this cell; scope 3 also asks the neighbour cell and finds the
        // plotter there.
        assertEquals(0, find(discoverer, 2, "paper", "a0").length);
        Discoverer.ResourceDescriptor[] found = find(discoverer, 3, "paper", "a0");
        assertEquals(1, found.length);
        assertEquals(rd.getName(), found[0].getName());
        // The returned name keeps far's host namespace in othercell.
        assertEquals(HostId.parseId("hostid:7f000003.othercell").toNameSpace(), found[0].getName().getNameSpace());
        // this cib finds the neighbour past the candidate that names no cell
        assertEquals("a0", cib.getAttribute(rd.getName(), "paper"));
    }

    @Test
    public void widerScopesAskEachCellOnce() throws Exception {
        // localcell -> othercell -> thirdcell -> localcell, each naming its neighbour static#0; this
        // cib resolves hosts of its neighbour only, so thirdcell gives its neighbour list alone
        String globe = "<RESOURCE name=\"globe\"><ATT name=\"ring\" value=\"r1\"/></RESOURCE>";
        // The same globe is registered once in localcell and once in othercell; the set holds both
        // names.
        HashSet names = new HashSet(Arrays.asList(discoverer.register(globe).getName(),
                ((Discoverer)worb.lookupService("worb:tcp://127.0.0.1:1990/relay", Discoverer.class)).register(globe).getName()));
        Discoverer.ResourceDescriptor[] found = find(discoverer, 6, "ring", "r1");
        // Scope 6 follows the ring back to localcell, yet exactly two results come back, one per
        // cell, with no duplicate.
        assertEquals(2, found.length);
        assertEquals(names, new HashSet(Arrays.asList(found[0].getName(), found[1].getName())));
    }
}
