/*
 * Runs LRTHTest.main against an in-memory LDAP server on port 389 with suffix dc=primos, captures
 * everything it prints, and checks for three entries with their attributes. The server is shut
 * down in finally, so a failing run still frees the port.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import static org.junit.Assert.*;

import org.ixvivik.TestOutput;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** LRTHTest.main as written: LDAP on localhost:389, suffix dc=primos, no node. */
public class LRTHTestTest {

    @Test
    public void setsAndPrintsThreeAttributes() throws Exception {
        InMemoryDirectoryServer server = LdapServer.start(389, "dc=primos", "cn=admin,dc=primos", "<ldap-password>");
        String out;
        try {
            out = TestOutput.printedBy(() -> LRTHTest.main(new String[0]));
        } finally {
            server.shutDown(true);
        }
        assertTrue(out, out.contains("{cn=NC{cell:acell}, ns=NC{DEFAULT:DEFAULT}}\n description:Sample cell\n"));
        assertTrue(out, out.contains(" description:Sample cell service\n"));
        // In the printed names the namespace chain ends in the DEFAULT namespace, both for the
        // cell and for the host-scoped instance.
        assertTrue(out, out.contains("{cn=NC{tipo:instancia}, ns=NC{host:1},NC{cell:acell},NC{DEFAULT:DEFAULT}}\n owner:nobody\n"));
    }
}
