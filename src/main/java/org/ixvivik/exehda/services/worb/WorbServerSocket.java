package org.ixvivik.exehda.services.worb;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  Server socket of the Worb service. Each accepted connection is a
 *  WorbSocket whose preamble (the calling host's id) has been read.
 */
class WorbServerSocket extends ServerSocket {

    WorbServerSocket(int port) throws IOException
    {
	super(port);
    }


    /**
     *  Accepts a connection and reads its preamble; a connection with a
     *  bad preamble is closed and reported as an IOException.
     */

    public Socket
    accept() throws IOException
    {
	WorbSocket sock = new WorbSocket();
	// implAccept connects the prepared WorbSocket, so accept returns this subclass.
	implAccept(sock);
	try {
	    sock.readPreamble();
	} catch(IOException e) {
	    // Closed here because the caller never receives the socket and so cannot close it.
	    sock.close();
	    throw e;
	}
	return sock;
    }

}
