/*
 * Runs two nodes: this JVM bootstraps profile "node", and a child JVM started through SecondNode
 * runs profile "client" from a temp copy of the shipped services file that has the "probe" service
 * added. The tests call that service over worb, check its cib write from this side and check that
 * exceptions come back to the caller. They also check that unresolvable addresses, unexported
 * services and a connection with no host id preamble fail without stopping the node.
 */
package org.ixvivik.exehda.services.worb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Worb;
import org.ixvivik.exehda.services.primos.exec.SecondNode;
import org.ixvivik.util.codegen.proxy.Proxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM boots the shipped profile "node" (worb 1980, cib); a child JVM runs
 * "Exehda --profile client" (worb 1981, cib client of this node) with the test service
 * "probe" added to that profile.
 */
public class WorbTwoNodesTest {

    static SecondNode client;
    static CellInformationBase cib;
    static Worb worb;
    /**
     * Set in setup; the host id the child registers under, used both in cib resource names and as
     * the worb address.
     */
    static HostId CLIENT;

    @BeforeClass
    public static void startTwoNodes() throws Exception {
        Exehda.bootstrap("node");
        cib = (CellInformationBase)Exehda.getService("cib");
        worb = (Worb)Exehda.getService("worb");
        CLIENT = HostId.parseId("hostid:7f000002.localcell");

        File dir = Files.createTempDirectory("worb-test").toFile();
        String xml;
        try (InputStream in = WorbTwoNodesTest.class.getResourceAsStream("/org/ixvivik/exehda/exehda-services.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first closing tag after the client profile's opening tag is the end of that profile,
        // so the probe service is added to it alone.
        int at = xml.indexOf("</PROFILE>", xml.indexOf("<PROFILE name=\"client\">"));
        xml = xml.substring(0, at) + "<SERVICE name=\"probe\" impl=\"" + ProbeService.class.getName()
                + "\" loadPolicy=\"boot\"/>" + xml.substring(at);
        File cfg = new File(dir, "exehda-services.xml");
        Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The child reads its configuration from cfg, not from the shipped resource.
        client = new SecondNode(dir, cfg, "client");
        client.waitReady();
    }

    @AfterClass
    public static void stopClient() throws Exception {
        // client stays null if setup failed before the child was started.
        if (client != null)
            client.stop();
    }

    @Test
    public void nodesCallEachOtherThroughCibAndWorb() throws Exception {
        // the client wrote its worb contact into this node's cib (through its CibImplClient)
        ResourceName clientWorb = new ResourceName("service", "worb", CLIENT.toNameSpace());
        String ca = null;
        // Polls at most 100 times, 100 ms apart (about ten seconds), because the entry appears
        // only after the child registers; on timeout ca stays null and the next assertion reports
        // it.
        for (int i = 0; i < 100 && (ca = cib.getAttribute(clientWorb, "contactAddress")) == null; i++)
            Thread.sleep(100);
        assertEquals("tcp://127.0.0.1:1981", ca);

        // its service, addressed by host id, is called from here
        Probe probe = (Probe)worb.lookupService("worb://" + CLIENT.toExternalForm() + "/probe", Probe.class);
        // ProbeService adds 40 and 2L and gets 42, then appends the caller's host as the callee's
        // worb sees it.
        assertEquals("hi 42 from hostid:7f000001.localcell", probe.call("hi", 40, 2L));

        // store runs in the child and writes through its cib client; the next line reads the same
        // attribute from this node's cib.
        assertTrue(probe.store("color", "blue"));
        assertEquals("blue", cib.getAttribute(new ResourceName("probe", "store", CLIENT.toNameSpace()), "color"));

        try {
            probe.fail("no way");
            fail("no exception came back");
        } catch (IOException e) {
            // The IOException thrown in the child comes back with its message intact.
            assertEquals("no way", e.getMessage());
        }
    }

    public interface SubProbe extends Probe {
    }

    @Test
    public void proxyOfAnExtendingInterfaceCallsInheritedMethods() {
        // The handler echoes the method name and first argument; call is declared only in Probe,
        // so a reply shows inherited methods are dispatched through the proxy.
        SubProbe p = (SubProbe)Proxy.getInstance(SubProbe.class, (proxy, m, a) -> m.getName() + " " + a[0]);
        assertEquals("call hi", p.call("hi", 1, 2L));
    }

    @Test
    public void unresolvableAddressesAndUnservedCallsFail() throws Exception {
        // No node registered this host id, so no contact resolves and lookup yields null.
        assertNull(worb.lookupService("worb://hostid:7f000009.localcell/probe", Probe.class));
        // An address whose scheme is not worb is not resolved either.
        assertNull(worb.lookupService("http://127.0.0.1:1981/probe", Probe.class));

        // Lookup of an unexported name still returns a proxy; the failure shows only at the call,
        // as a NullPointerException.
        Probe nobody = (Probe)worb.lookupService("worb:tcp://127.0.0.1:1981/nobody", Probe.class);
        try {
            nobody.call("x", 1, 1L);
            fail("call to an unexported service returned");
        } catch (NullPointerException e) {
        }

        // a connection without a host id preamble is dropped and the node keeps serving
        try (Socket s = new Socket("127.0.0.1", 1981)) {
            OutputStream out = s.getOutputStream();
            // A bare HTTP request with no host id preamble first; read returning -1 means the
            // server closed the connection.
            out.write("POST /probe/call HTTP/1.0\r\nIsam-Worb-Opnum: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            assertEquals(-1, s.getInputStream().read());
        }
        // A fresh lookup after the dropped connection shows the node still serves; 1 + 1 gives the
        // 2 in the reply.
        Probe probe = (Probe)worb.lookupService("worb:tcp://127.0.0.1:1981/probe", Probe.class);
        assertEquals("ok 2 from hostid:7f000001.localcell", probe.call("ok", 1, 1L));
    }
}
