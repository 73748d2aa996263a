package org.ixvivik.exehda.services.worb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.ixvivik.exehda.HostId;

/**
 *  A connection between two Worbs. The client side opens it and sends
 *  the preamble, one line holding the external form of its HostId; the
 *  server side reads that line before the HTTP request, so that the
 *  calling host is known while the call is served.
 */
class WorbSocket extends Socket implements WorbProtocolConstants {

    private HostId remoteHost;

    /**
     *  Server side: an unconnected socket for ServerSocket.implAccept.
     */

    WorbSocket()
    {
	super();
    }


    /**
     *  Client side: connects and sends the preamble.
     */

    WorbSocket(String host, int port) throws IOException
    {
	super(host, port);
	OutputStream out = getOutputStream();
	// Sent before any HTTP data so that the server's readPreamble sees it first.
	out.write((HostId.getLocalHost().toExternalForm() + WORB_CRLF).getBytes("US-ASCII"));
	out.flush();
    }


    /**
     *  The host on the other end, as told by its preamble; null on the
     *  client side.
     */

    HostId
    getRemoteHost()
    {
	return remoteHost;
    }


    /**
     *  Reads the preamble byte by byte, so that nothing after it is
     *  consumed.
     */

    void
    readPreamble() throws IOException
    {
	InputStream in = getInputStream();
	ByteArrayOutputStream line = new ByteArrayOutputStream(64);
	int c;
	// A buffered read here would take bytes of the following HTTP request away from the HTTP
	// parser.
	while((c = in.read()) != '\n') {
	    if(c == -1) 
		throw new IOException("Connection closed before the Worb preamble");
	    // A '\r' is dropped and does not count toward the limit, so both CRLF and LF end the line.
	    if(c == '\r')
		continue;
	    // At most 511 bytes are kept. A 512th byte before the newline fails the connection.
	    if(line.size() >= MAX_LINE_LENGTH)
		throw new IOException("Worb preamble exceeds " + MAX_LINE_LENGTH + " bytes");
	    line.write(c);
	}
	String id = line.toString("US-ASCII");
	try {
	    remoteHost = HostId.parseId(id);
	} catch(RuntimeException e) {
	    // Turning this into an IOException lets WorbServerSocket.accept close the connection.
	    throw new IOException("Malformed Worb preamble: " + id);
	}
    }

}
