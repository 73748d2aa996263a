/*
 * Starts the indexer through its main, looks it up in the RMI registry under the indexer
 * interface's name, and checks that three calls to getNext return 0, 1 and 2 in that order.
 */
package dimi;

import static org.junit.Assert.*;

import dimi.util.indexer.Indexer;
import dimi.util.indexer.IndexerImpl;

import java.net.InetAddress;
import java.rmi.Naming;

import org.junit.Test;

// the indexer started by its main (security manager with the shipped policy) counts from 0
public class DimiIndexerTest {

    @Test
    public void indexerAnswersZeroOneTwo() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // The lookup comes straight after main returns, so the test needs the indexer bound by
        // then.
        IndexerImpl.main(new String[0]);
        Indexer indexer = (Indexer) Naming.lookup("//" + InetAddress.getLocalHost().getHostName()
                + "/dimi.util.indexer.Indexer");
        assertEquals(0, indexer.getNext());
        assertEquals(1, indexer.getNext());
        assertEquals(2, indexer.getNext());
    }
}
