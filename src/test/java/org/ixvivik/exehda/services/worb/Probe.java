package org.ixvivik.exehda.services.worb;

import java.io.IOException;

/** Interface of the service the second node exports in WorbTwoNodesTest. */
public interface Probe {
    String call(String text, int n, long m);

    boolean store(String attr, String value);

    /**
     * ProbeService always throws here, so the caller must receive a remote IOException with the
     * same message.
     */
    long fail(String message) throws IOException;
}
