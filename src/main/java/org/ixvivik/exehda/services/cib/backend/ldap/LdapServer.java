package org.ixvivik.exehda.services.cib.backend.ldap;

import java.io.InputStream;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

/**
 * Run helper: an in-memory LDAP server (UnboundID) on 127.0.0.1 holding the CIB schema
 * (exehda-schema.ldif) and the base entry of the suffix, for LdapBackEnd and LRTHTest.
 * <p/>
 * Usage: <code>LdapServer port suffix bindDn password</code>
 */
public class LdapServer {
    /**
     * The listener binds only to the loopback address, so only local clients can connect.
     */
    public static InMemoryDirectoryServer start(int port, String suffix, String bindDn, String bindPw)
    throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(suffix);
        // Additional bind credentials let this DN bind even though no entry exists for it in the
        // directory.
        config.addAdditionalBindCredentials(bindDn, bindPw);
        // A null socket factory gives a plain LDAP listener with no StartTLS.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                java.net.InetAddress.getByName("127.0.0.1"), port, null));
        InputStream in = LdapServer.class.getResourceAsStream("exehda-schema.ldif");
        // The standard schema is merged in so the base entry's "top" and "domain" classes validate
        // alongside the CIB classes.
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(in)));
        in.close();
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // the base entry: dn: dc=CELL / objectClass: domain / dc: CELL
        String dc = suffix.substring(suffix.indexOf('=') + 1, (suffix + ",").indexOf(','));
        // The base entry is added before listening starts, so clients never see an empty suffix.
        server.add("dn: " + suffix, "objectClass: top", "objectClass: domain", "dc: " + dc);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // Arguments are port, suffix, bind DN and password, in that order. A missing one throws
        // ArrayIndexOutOfBoundsException.
        start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("LDAP server on ldap://127.0.0.1:" + args[0] + "/" + args[1]);
    }
}
