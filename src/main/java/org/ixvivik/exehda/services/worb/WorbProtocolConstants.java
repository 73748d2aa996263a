package org.ixvivik.exehda.services.worb;

/**
 *  Literals of the Isam Worb Protocol shared by the server (WorbImpl)
 *  and the client side (WSClientRef).
 */
interface WorbProtocolConstants {

    /**
     *  Header carrying the operation number of the called method.
     */

    static final String HDR_WORB_OPNUM = "Isam-Worb-Opnum";

    static final String HDR_CONTENT_TYPE = "Content-Type";

    /**
     * Server responses set this to the length of the serialized (exception, result) pair.
     */
    static final String HDR_CONTENT_LENGTH = "Content-Length";

    static final String WORB_CONTENT_TYPE = "application/x-java-serialized-object";

    static final String WORB_HTTP_VERSION = "HTTP/1.0";

    /**
     * Ends the preamble line. readPreamble also accepts a bare "\n".
     */
    static final String WORB_CRLF = "\r\n";

    /**
     *  Prefix of the service URLs a client reference connects to
     *  (worb:tcp://host:port/name).
     */

    static final String WORB_URL_PREFIX = "worb:tcp://";

    /**
     *  Longest line of the preamble, as for HTTP request lines.
     */

    static final int MAX_LINE_LENGTH = 511;

}
