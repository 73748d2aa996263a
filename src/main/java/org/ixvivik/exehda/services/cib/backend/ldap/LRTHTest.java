/*
 * Exercises CompositeLRTH against a directory on localhost: it registers four handlers, creates a
 * small tree of cell, host and service resources, writes attributes on three of them and prints
 * those values read back through getNodeAttribute.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import org.ixvivik.exehda.ResourceName;

public class LRTHTest {
    public static void main(String[] args) throws Exception {
        LdapSession ldap = new LdapSession("localhost", "dc=primos", "cn=admin,dc=primos", "<ldap-password>");

        CompositeLRTH resourceHandler = new CompositeLRTH();
        // DefaultLRTH declares no types or prefixes, so it becomes the composite's default type
        // and prefix handler; each handler added after it claims its own types and prefixes.
        resourceHandler.addHandler(new DefaultLRTH());
        resourceHandler.addHandler(new CellLRTH());
        resourceHandler.addHandler(new HostLRTH());
        resourceHandler.addHandler(new ServiceLRTH());

        ResourceName.NameSpace nsRoot = ResourceName.NameSpace.DEFAULT_NS;
        ResourceName.NameSpace nsCell = new ResourceName.NameSpace("cell", "acell", nsRoot);
        ResourceName.NameSpace nsNode = new ResourceName.NameSpace("host", "1", nsCell);

        ResourceName aCell = new ResourceName("cell", "acell", nsRoot);
        ResourceName aCellService = new ResourceName("service", "aservice", nsCell);

        ResourceName aHost = new ResourceName("host", "1", nsCell);
        ResourceName aHostService = new ResourceName("service", "aservice", nsNode);
        // Any type that no added handler lists goes to DefaultLRTH, whose entries keep the type in
        // cn, here as "tipo:instancia".
        ResourceName aHostResource = new ResourceName("tipo", "instancia", nsNode);

        LdapResourceTypeHandler.setRootHandler(resourceHandler);
        ldap.open();
        // Resources are created in namespace order: the cell before what it contains, and the host
        // before its service and resource.
        resourceHandler.createNode(ldap, aCell);
        resourceHandler.createNode(ldap, aCellService);
        resourceHandler.createNode(ldap, aHost);
        resourceHandler.createNode(ldap, aHostService);
        resourceHandler.createNode(ldap, aHostResource);

        resourceHandler.setNodeAttribute(ldap, aCell, "description", "Sample cell");
        resourceHandler.setNodeAttribute(ldap, aCellService, "description", "Sample cell service");
        resourceHandler.setNodeAttribute(ldap, aHostResource, "owner", "nobody");

        System.out.println(aCell + "\n description:"
                + resourceHandler.getNodeAttribute(ldap, aCell, "description"));
        System.out.println(aCellService + "\n description:"
                + resourceHandler.getNodeAttribute(ldap, aCellService, "description"));
        System.out.println(aHostResource+"\n owner:"
                + resourceHandler.getNodeAttribute(ldap, aHostResource, "owner"));

        ldap.close();
    }
}
