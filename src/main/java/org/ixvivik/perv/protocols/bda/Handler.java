/*
 * Turns each bda URL into an HTTP connection on port 1978 of the host named by the isam.bdaHost
 * property, marked as a read operation. The constructor reads the property only once, so it has to
 * be set before the first bda URL creates this handler, as main does. There is no default host.
 */
package org.ixvivik.perv.protocols.bda;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	
	private String isamBdaHost;

	public Handler() {
		isamBdaHost = System.getProperty("isam.bdaHost");
	}

	protected URLConnection openConnection(URL url) throws IOException {
		//	FIXME: Caching should be made.
		String resourcePath = url.getHost().equals("") ? url.getFile() : "/" + url.getHost() + "/" + url.getFile(); 
		URLConnection bdaConn = new URL("http", isamBdaHost, 1978, resourcePath).openConnection();
		bdaConn.setDoOutput(true);
		bdaConn.setRequestProperty("Isam-Bda-Operation", "read");
		return bdaConn;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");
		System.getProperties().put("isam.bdaHost", "localhost");
		URLConnection bdaConn = new URL("bda://lab.example/WalkEd?version=32").openConnection();
		bdaConn.setDoOutput(true);
		// Unlike the avu handler, this one sets no user header, so the caller supplies it.
		bdaConn.setRequestProperty("Isam-User", "user@lab.example");
		bdaConn.setRequestProperty("Isam-Bda-Operation", "read");
		System.out.println(bdaConn);
		BufferedReader br = new BufferedReader(new InputStreamReader(bdaConn.getInputStream()));
		String s;
		while ((s = br.readLine()) != null)
			System.out.println(s);
		br.close();
		System.out.println(bdaConn);
		if (args.length != 0)
			System.out.println(new URL(args[0]).openConnection());
	}

}
