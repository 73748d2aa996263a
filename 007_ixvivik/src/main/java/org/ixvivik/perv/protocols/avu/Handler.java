/*
 * Turns each avu URL into an HTTP connection on port 1977 of the host named by the isam.avuHost
 * property, marked as a read operation and carrying the user in a header. The static block sets a
 * default host only when the property is unset, and it runs before any constructor reads the
 * property. main writes, then reads, a sample file by hand.
 */
package org.ixvivik.perv.protocols.avu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	
	private String isamAvuHost;
	
	static {
		if (System.getProperty("isam.avuHost") == null)
			System.getProperties().put("isam.avuHost", "avu-host.example");
	}

	public Handler() {
		isamAvuHost = System.getProperty("isam.avuHost");
	}

	protected URLConnection openConnection(URL url) throws IOException {
		// FIXME: Caching should be made per server.
		URLConnection avuConn = new URL("http", isamAvuHost, 1977, "/" + url.getFile()).openConnection();
		// Output is enabled so callers such as main can send a request body.
		avuConn.setDoOutput(true);
		avuConn.setRequestProperty("Isam-Avu-Operation", "read");
		System.out.println("------------" + url.getHost());
		String user = url.toString().substring(6, Math.max(6, url.toString().indexOf("@")));
		avuConn.setRequestProperty("Isam-User", user + "@" + url.getHost().substring(url.getHost().indexOf('@') + 1) );
		return avuConn;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");
		URLConnection bdaConn = new URL("avu://isam@lab.example/WalkEd4.txt").openConnection();
		bdaConn.setRequestProperty("Isam-Avu-Operation", "write");
		System.out.println(bdaConn);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bdaConn.getOutputStream()));
		bw.write("Teste teste");
		bw.newLine();
		bw.write("Agora foi\nFero\n");
		bw.write("Agora foi\nFero mesmo\n");
		bw.flush();
		bw.close();
		BufferedReader br = new BufferedReader(new InputStreamReader(bdaConn.getInputStream()));
		int read;
		while ((read = br.read()) != -1)
			System.out.println(read);
		br.close();
		if (args.length != 0)
			System.out.println(new URL(args[0]).openConnection());
	}

}
