/*
 * Tests HashtableBackEnd.select on its own, without booting a node. backEnd() fills a fresh back
 * end with a cell, a host in it, two services and a third service whose host id equals the local
 * one but which lies in another cell. The tests select by type constraint, by attribute match and
 * with a result limit, each within a given namespace. The test checks that entries outside that
 * namespace are left out and that the resource naming the namespace is counted in it.
 */
package org.ixvivik.exehda.services.cib.backend.hashtable;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.ixvivik.exehda.AttributeSimpleMatchConstraint;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.ResourceName.NameSpace;
import org.ixvivik.exehda.ResourceTypeConstraint;
import org.junit.Test;

public class HashtableBackEndSelectTest {

    static final NameSpace CELL = new NameSpace("cell", "localcell", null);
    static final NameSpace HOST = new NameSpace("host", "7f000001", CELL);
    /**
     * OTHER_HOST repeats HOST's id under cell "far", so FAR_WORB has the same type, id and
     * contactAddress as WORB and only its namespace keeps it out of CELL selections.
     */
    static final NameSpace OTHER_HOST = new NameSpace("host", "7f000001", new NameSpace("cell", "far", null));

    static final ResourceName CELL_RN = new ResourceName("cell", "localcell", null);
    static final ResourceName HOST_RN = new ResourceName("host", "7f000001", CELL);
    static final ResourceName WORB = new ResourceName("service", "worb", HOST);
    static final ResourceName DISCOVERER = new ResourceName("service", "discoverer", CELL);
    static final ResourceName FAR_WORB = new ResourceName("service", "worb", OTHER_HOST);

    /**
     * Each test calls this to get a new back end, so one test's changes cannot reach another.
     */
    static HashtableBackEnd backEnd() {
        HashtableBackEnd b = new HashtableBackEnd();
        ResourceName[] all = { CELL_RN, HOST_RN, WORB, DISCOVERER, FAR_WORB };
        for (int i = 0; i < all.length; i++)
            b.addResource(all[i]);
        b.setAttribute(WORB, "contactAddress", "tcp://127.0.0.1:1980");
        b.setAttribute(FAR_WORB, "contactAddress", "tcp://127.0.0.1:1980");
        b.setAttribute(DISCOVERER, "contactAddress", "worb://hostid:7f000001.localcell/discoverer");
        return b;
    }

    /**
     * These helpers compare results as sets, because select gives no order.
     */
    static HashSet set(ResourceName[] r) {
        return new HashSet(Arrays.asList(r));
    }

    static HashSet set(ResourceName a, ResourceName b) {
        return new HashSet(Arrays.asList(new ResourceName[] { a, b }));
    }

    @Test
    public void selectsByTypeNameAndAttributeWithinTheNameSpace() {
        HashtableBackEnd b = backEnd();
        // WORB is found in CELL although it lies one level deeper, under HOST. DISCOVERER lies
        // directly in CELL. FAR_WORB is left out. The search therefore covers the whole subtree,
        // and for two results this is the right count.
        assertEquals(set(WORB, DISCOVERER), set(b.select(new ResourceTypeConstraint("service"), CELL, -1)));
        // ID holds the name's second part, here "worb"; within HOST only WORB has it.
        assertEquals(set(new ResourceName[] { WORB }), set(b.select(new AttributeSimpleMatchConstraint("ID", "worb"), HOST, -1)));
        // The value splits on '|' into alternatives. WORB matches the first and DISCOVERER the
        // second, while FAR_WORB is again left out by its cell.
        assertEquals(set(WORB, DISCOVERER), set(b.select(
                new AttributeSimpleMatchConstraint("contactAddress", "tcp://127.0.0.1:1980|worb://hostid:7f000001.localcell/discoverer"), CELL, -1)));
        // the resource that names the namespace belongs to it, as in a subtree search
        assertEquals(set(new ResourceName[] { CELL_RN }), set(b.select(new ResourceTypeConstraint("cell"), CELL, -1)));
        // HOST_RN is declared with namespace CELL, yet it is returned for HOST because it names
        // that namespace.
        assertEquals(set(new ResourceName[] { HOST_RN }), set(b.select(new ResourceTypeConstraint("host"), HOST, -1)));
    }

    @Test
    public void maxResultsLimitsTheSelection() {
        HashtableBackEnd b = backEnd();
        // There are two services in CELL: a limit of 1 returns one of them and a limit of 0
        // returns none.
        assertEquals(1, b.select(new ResourceTypeConstraint("service"), CELL, 1).length);
        assertEquals(0, b.select(new ResourceTypeConstraint("service"), CELL, 0).length);
        // undefined attribute: not selected
        assertEquals(0, b.select(new AttributeSimpleMatchConstraint("owner", "x"), CELL, -1).length);
    }
}
