package org.ixvivik.perv.protocols.avu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
    /**
     * These are static and shared by every Handler instance; a null host means config was never
     * called.
     */
    static transient String avuHost = null;
    static transient int avuPort;

    public static void config(String host, int port)
    {
	// Only the first call takes effect, and later calls with other values are ignored.
	if (avuHost == null){
	    avuHost = host;
	    avuPort = port;
	}
    }

    protected URLConnection openConnection(URL url) throws IOException 
    {
	// user part between "avu://" and "@" (empty without one)
	String user = 
	    url.toString().substring(6, Math.max(6, url.toString().indexOf("@")));

	// without config (no node in this JVM): host from isam.avuHost, port 1977
	String host = avuHost != null ? avuHost : System.getProperty("isam.avuHost");
	int port = avuHost != null ? avuPort : 1977;

	URL httpurl = new URL("http", host, port, 
	    (url.getFile().startsWith("/") ? "" : "/") + url.getFile());

	URLConnection avuConn = httpurl.openConnection();
	// Enabling output lets the caller send a body for writes.
	avuConn.setDoOutput(true);
	avuConn.setRequestProperty("Isam-Avu-Operation","read");
	// a URL built from parts (URLHelper) keeps "user@" in its host
	avuConn.setRequestProperty("Isam-User", user + "@" + url.getHost().substring(url.getHost().indexOf('@') + 1));

	return avuConn;
    }

    public static void main(String[] args) throws Exception
    {
	// Makes URL resolve the avu scheme to this class through the <package>.<protocol>.Handler
	// naming rule.
	System.setProperty("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");

	URLConnection avuConn = new URL("avu://isam@cell.example/WalkEd4.txt").openConnection();
	avuConn.setRequestProperty("Isam-Avu-Operation","write");
	System.out.println(avuConn);

	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(avuConn.getOutputStream()));
	bw.write("Teste teste");
	bw.newLine();
	bw.flush();
	bw.close();

	BufferedReader br = 
	    new BufferedReader(new InputStreamReader(avuConn.getInputStream()));
	int ch;
	while( (ch = br.read()) != -1){
	    System.out.println(ch);
	}
	br.close();

	if (args.length != 0){
	    System.out.println(new URL(args[0]).openConnection());
	}
    }
}
