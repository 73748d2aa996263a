package org.ixvivik.exehda.services.discoverer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DiscovererTesterTest {

    // boots the shipped profile "teste-discoverer", registers, renews and finds one resource
    @Test
    public void printsTheOneResourceItFinds() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DiscovererTester.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().endsWith("=1" + System.lineSeparator()));
    }
}
