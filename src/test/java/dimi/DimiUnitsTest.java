/*
 * Starts a DBase and a DNode through their mains in this JVM, then checks the RMI names both
 * report and that the DNode's stub also implements DisseminationService. It also checks that
 * NeighbourPointers built on the same DBase with different numbers count as equal in a set, and
 * that creating a DNode under a DBase that was never started fails.
 */
package dimi;

import static org.junit.Assert.*;

import dimi.channel.neighbour.NeighbourPointer;
import dimi.exception.CantFindDBaseException;
import dimi.name.DNodeName;

import java.net.InetAddress;
import java.rmi.Naming;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// a DBase and a DNode started by their mains (headless: no window), registry in this JVM
public class DimiUnitsTest {

    @Test
    public void dbaseAndDNodeBindUnderTheirNamesAndANodeNeedsItsDBase() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("java.awt.headless", "true");
        String host = "//" + InetAddress.getLocalHost().getHostName();
        DBaseImpl.main(new String[] { "1" });
        DNodeImpl.main(new String[] { "1", "1" });

        DBase dbase = (DBase) Naming.lookup(host + "/dbase1");
        assertEquals(host + "/dbase1", dbase.getName().toString());
        Set pointers = new HashSet();
        pointers.add(new NeighbourPointer(dbase, 1));
        // A set holding the pointer built with 1 is expected to contain the one built with 2, so
        // equals and hashCode must not depend on that number.
        assertTrue(pointers.contains(new NeighbourPointer(dbase, 2)));
        Disseminator dnode = (Disseminator) Naming.lookup(host + "/dbase1/dnode1");
        assertTrue(dnode instanceof DisseminationService);
        assertEquals(host + "/dbase1/dnode1", dnode.getName().toString());

        try {
            // Only dbase1 was started, so a node named under dbase2 must fail with
            // CantFindDBaseException.
            new DNodeImpl(new DNodeName(host + "/dbase2/dnode1"));
            fail("a DNode without its DBase");
        } catch (CantFindDBaseException expected) {
        }
    }
}
