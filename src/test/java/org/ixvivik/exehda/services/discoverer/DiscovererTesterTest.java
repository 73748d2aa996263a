package org.ixvivik.exehda.services.discoverer;

import static org.junit.Assert.*;

import org.ixvivik.TestOutput;
import org.junit.Test;

public class DiscovererTesterTest {

    // boots the shipped profile "teste-discoverer", registers, renews and finds one resource
    @Test
    public void printsTheOneResourceItFinds() throws Exception {
        String out = TestOutput.printedBy(() -> DiscovererTester.main(new String[0]));
        // Only the last printed line is checked: it must end with "=1", one resource found,
        // followed by the platform line separator.
        assertTrue(out, out.endsWith("=1" + System.lineSeparator()));
    }
}
