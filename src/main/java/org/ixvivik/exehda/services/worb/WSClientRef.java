package org.ixvivik.exehda.services.worb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.ixvivik.exehda.ApplicationId;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Executor;

/**
 *  The client side of a Worb service: the invocation handler of the
 *  proxy returned by lookupService. Each call opens one connection to
 *  the service's Worb, sends the preamble, a POST request and the
 *  serialized (calling application id, arguments), and reads back the
 *  serialized (exception, result).
 */
class WSClientRef extends WorbServiceRef implements WorbProtocolConstants {

    private String host;

    private int port;

    private String name;


    /**
     *  @param  url  worb:tcp://host:port/name
     */

    WSClientRef(String url, Class iface)
    {
	super(iface);
	if(url == null || !url.startsWith(WORB_URL_PREFIX))
	    throw new IllegalArgumentException("Not a Worb service URL: " + url);
	String rest = url.substring(WORB_URL_PREFIX.length());
	int idxSlash = rest.indexOf('/');
	// Takes the last colon before the slash. Example: rest "h:9000/svc" gives idxSlash 6, idxColon
	// 1, host "h", port 9000, name "svc".
	int idxColon = rest.lastIndexOf(':', idxSlash);
	// Rejects a missing slash, an empty host and an empty name. An empty port fails in parseInt.
	if(idxSlash < 0 || idxColon < 1 || idxSlash == rest.length() - 1)
	    throw new IllegalArgumentException("Not a Worb service URL: " + url);
	try {
	    port = Integer.parseInt(rest.substring(idxColon + 1, idxSlash));
	} catch(NumberFormatException e) {
	    throw new IllegalArgumentException("Not a Worb service URL: " + url);
	}
	host = rest.substring(0, idxColon);
	name = rest.substring(idxSlash + 1);
    }


    /**
     *  Calls the remote method. Returns its result (the proxy unboxes
     *  primitives), throws the exception it threw; transport and
     *  protocol failures become RuntimeExceptions.
     */

    public Object
    invoke(Object proxy, Method m, Object[] params) throws Exception
    {
	// The body is built in full first because its length goes into the Content-Length header.
	ByteArrayOutputStream body = new ByteArrayOutputStream(1024);
	ObjectOutputStream oout = new ObjectOutputStream(body);
	oout.writeObject(currentApplication());
	oout.writeObject(params);
	oout.close();

	// One connection per call, closed in the finally block whatever the outcome.
	WorbSocket sock;
	try {
	    sock = new WorbSocket(host, port);
	} catch(IOException e) {
	    throw new RuntimeException("Worb call to " + host + ":" + port + "/" + name + " failed: " + e, e);
	}

	Exception exc;
	Object result;
	try {
	    OutputStream out = new BufferedOutputStream(sock.getOutputStream());
	    String head = "POST /" + name + "/" + m.getName() + " " + WORB_HTTP_VERSION + WORB_CRLF
		+ HDR_WORB_OPNUM + ": " + getOpnum(m) + WORB_CRLF
		+ HDR_CONTENT_TYPE + ": " + WORB_CONTENT_TYPE + WORB_CRLF
		+ HDR_CONTENT_LENGTH + ": " + body.size() + WORB_CRLF
		+ WORB_CRLF;
	    out.write(head.getBytes("US-ASCII"));
	    body.writeTo(out);
	    out.flush();

	    InputStream in = new BufferedInputStream(sock.getInputStream());
	    String status = readLine(in);
	    if(status == null || !status.startsWith("HTTP/") || status.indexOf(' ') < 0)
		throw new RuntimeException("Worb call to " + name + "." + m.getName() + " got no answer");
	    String code = status.substring(status.indexOf(' ') + 1).trim();
	    // Only a status code starting with 200 counts as success.
	    if(!code.startsWith("200"))
		throw new RuntimeException("Worb call to " + name + "." + m.getName() + " failed with status " + code);
	    String line;
	    // Skips the response headers up to the blank line; the body length is not taken from them.
	    while((line = readLine(in)) != null && line.length() > 0)
		;

	    WorbObjectInputStream oin = new WorbObjectInputStream(in);
	    // The exception comes first, then the result. A non-null exception is rethrown only after
	    // the socket is closed.
	    exc = (Exception) oin.readObject();
	    result = oin.readObject();

	} catch(IOException e) {
	    throw new RuntimeException("Worb call to " + name + "." + m.getName() + " failed: " + e, e);
	} catch(ClassNotFoundException e) {
	    throw new RuntimeException("Worb call to " + name + "." + m.getName() + " failed: " + e, e);
	} finally {
	    try {
		sock.close();
	    } catch(IOException e) {
	    }
	}
	if(exc != null)
	    throw exc;
	return result;
    }


    /**
     *  The application the calling thread belongs to, sent along so that
     *  the call is served in its context.
     */

    private ApplicationId
    currentApplication()
    {
	// Without an executor impl property, no application id is sent and the executor is not looked
	// up.
	if(Exehda.getServiceProperty("executor", "impl", null) == null)
	    return null;
	Executor executor = (Executor) Exehda.getService("executor");
	return executor == null ? null : executor.currentApplication();
    }


    /**
     *  A line without its CRLF, or null at the end of the stream.
     */

    private static String
    readLine(InputStream in) throws IOException
    {
	StringBuffer sb = new StringBuffer();
	int c;
	// Reads one byte at a time, so no byte past the header line is consumed before the object
	// stream reads the body.
	while((c = in.read()) != '\n') {
	    if(c == -1)
		return sb.length() == 0 ? null : sb.toString();
	    // Drops a CR anywhere in the line, not only before the LF.
	    if(c != '\r')
		sb.append((char) c);
	}
	return sb.toString();
    }

}
