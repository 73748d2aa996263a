/*
 * Runs in a child JVM started by LdapCibTest. It boots the profile named by args[0] and takes its
 * "cib" service. It adds a printer and a spool service under the local host's namespace, sets
 * attributes on them and reads them back, runs selections by type, by name and by attribute
 * constraint, then removes the printer. Each result is printed as one name=value line in a fixed
 * order, because the parent test matches runs of these lines as whole substrings.
 */
package org.ixvivik.exehda.services.cib;

import java.util.Arrays;

import org.ixvivik.exehda.AttributeSimpleMatchConstraint;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.CellInformationBase;

/**
 * Second node of LdapCibTest (also run from the README): boots the given profile, works on its
 * cib under its own host and prints each result as name=value.
 */
public class CibExercise {

    public static void main(String[] args) throws Exception {
        Exehda.bootstrap(args[0]);
        CellInformationBase cib = (CellInformationBase)Exehda.getService("cib");
        ResourceName.NameSpace host = HostId.getLocalHost().toNameSpace();
        ResourceName printer = new ResourceName("printer", "lp0", host);
        ResourceName spool = new ResourceName("service", "spool", host);
        cib.addResource(printer);
        cib.addResource(spool);
        cib.setAttribute(printer, "color", "blue");
        cib.setAttribute(printer, "dpi", "600");
        cib.setAttribute(spool, "contactAddress", "tcp://127.0.0.1:6310");
        System.out.println("color=" + cib.getAttribute(printer, "color"));
        System.out.println("dpi=" + cib.getAttribute(printer, "dpi"));
        System.out.println("contactAddress=" + cib.getAttribute(spool, "contactAddress"));
        System.out.println("attributes=" + Arrays.toString(cib.getAttributes(printer)));
        // A null namespace and a maximum of -1 are used in every selection here;
        // HashtableBackEndSelectTest shows that -1 lets every match through, while 0 or 1 cap the
        // count.
        System.out.println("byType=" + Arrays.toString(cib.selectByType("printer", null, -1)));
        System.out.println("byName=" + Arrays.toString(cib.selectByName("spool", host, -1)));
        // "300|600" lists alternatives, so the printer's "600" matches and the spool, which has no
        // dpi, does not.
        System.out.println("byConstraint=" + Arrays.toString(
                cib.select(new AttributeSimpleMatchConstraint("dpi", "300|600"), null, -1)));
        cib.removeResource(printer);
        // Once the printer is removed, the type selection prints as "[]" and the removed attribute
        // prints as "null", which are the texts the parent expects.
        System.out.println("afterRemove=" + Arrays.toString(cib.selectByType("printer", null, -1))
                + " color=" + cib.getAttribute(printer, "color"));
        // The parent waits at most 60 seconds for this process to end, so the JVM is exited as
        // soon as the last line is printed.
        System.exit(0);
    }
}
