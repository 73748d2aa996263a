package org.ixvivik.exehda.services.discoverer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
 * with a neighbour cell; child JVMs run "client" (second host of localcell, discoverer =
 * DiscovererClientImpl) and "far" (host of the neighbour cell othercell), each exporting its
 * discoverer as "relay".
 */
public class DiscovererTest {

    static final String RELAY = "<SERVICE name=\"relay\" impl=\"" + DiscovererRelay.class.getName()
            + "\" loadPolicy=\"boot\"/>";
    static SecondNode client, far;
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
        String cellNode = node.replace("HashtableBackEnd\"/>",
                "HashtableBackEnd\"/><PROP name=\"neighborhood\" value=\"worb:tcp://127.0.0.1:1990/cib\"/>");
        Exehda.addProfile((XmlElement)XmlElement.parse(new StringReader(cellNode)).getChildren().nextElement());
        Exehda.bootstrap("node");
        discoverer = (Discoverer)Exehda.getService("discoverer");
        cib = (CellInformationBase)Exehda.getService("cib");
        worb = (Worb)Exehda.getService("worb");

        String farNode = node.replace("name=\"node\"", "name=\"far\"").replace("2130706433", "2130706435")
                .replace("localcell", "othercell").replace("\"1980\"", "\"1990\"")
                .replace("\"1977\"", "\"1987\"").replace("\"1978\"", "\"1988\"")  // avu, bda
                .replace("\"29901\"", "\"29911\"");  // gatekeeper
        String clientNode = profile(xml, "client");
        xml = xml.replace(clientNode, withRelay(clientNode)).replace("</EXEHDA>", withRelay(farNode) + "</EXEHDA>");
        File dir = Files.createTempDirectory("discoverer-test").toFile();
        File cfg = new File(dir, "exehda-services.xml");
        Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        client = new SecondNode(dir, cfg, "client");
        far = new SecondNode(dir, cfg, "far");
        client.waitReady();
        far.waitReady();
    }

    static String profile(String xml, String name) {
        int from = xml.indexOf("<PROFILE name=\"" + name + "\">");
        return xml.substring(from, xml.indexOf("</PROFILE>", from) + "</PROFILE>".length());
    }

    static String withRelay(String profile) {
        return profile.replace("</PROFILE>", RELAY + "</PROFILE>");
    }

    @AfterClass
    public static void stopNodes() throws Exception {
        for (SecondNode n : new SecondNode[] { client, far }) {
            if (n != null)
                n.stop();
        }
    }

    static Discoverer.ResourceDescriptor[] find(Discoverer d, int scope, String att, String value) {
        return d.find(new Discoverer.Query("<RESOURCE scope=\"" + scope + "\"><ATT name=\"" + att
                + "\" value=\"" + value + "\"/></RESOURCE>"));
    }

    @Test
    public void resourceFromSecondNodeIsFoundRenewedAndRemoved() throws Exception {
        Discoverer second = (Discoverer)worb.lookupService("worb://hostid:7f000002.localcell/relay", Discoverer.class);
        Discoverer.ResourceDescriptor rd = second.register(
                "<RESOURCE name=\"printer\" type=\"laser\"><ATT name=\"room\" value=\"b12\"/></RESOURCE>");

        Discoverer.ResourceDescriptor[] found = find(discoverer, 2, "room", "b12");
        assertEquals(1, found.length);
        assertEquals(rd.getName(), found[0].getName());
        assertEquals("laser", cib.getAttribute(rd.getName(), "type"));
        assertEquals(1, find(discoverer, 0, "room", "b12").length); // stored under the cell host
        assertEquals(0, find(discoverer, 1, "room", "b12").length);
        long expires = found[0].getLease().getExpirationTime();

        // a renew from the second node extends the lease the sweeper looks at
        Thread.sleep(20);
        second.renew(rd);
        assertTrue(find(discoverer, 2, "room", "b12")[0].getLease().getExpirationTime() > expires);

        second.remove(rd);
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
        for (int i = 0; i < 150 && cib.getAttribute(rd.getName(), "floor") != null; i++)
            Thread.sleep(100);
        assertNull(cib.getAttribute(rd.getName(), "floor"));
        assertEquals(0, find(discoverer, 2, "floor", "3").length);
    }

    @Test
    public void neighbourCellIsAskedThroughItsDiscoverer() throws Exception {
        Discoverer other = (Discoverer)worb.lookupService("worb:tcp://127.0.0.1:1990/relay", Discoverer.class);
        Discoverer.ResourceDescriptor rd = other.register(
                "<RESOURCE name=\"plotter\"><ATT name=\"paper\" value=\"a0\"/></RESOURCE>");
        assertEquals(0, find(discoverer, 2, "paper", "a0").length);
        Discoverer.ResourceDescriptor[] found = find(discoverer, 3, "paper", "a0");
        assertEquals(1, found.length);
        assertEquals(rd.getName(), found[0].getName());
        assertEquals(HostId.parseId("hostid:7f000003.othercell").toNameSpace(), found[0].getName().getNameSpace());
    }
}
