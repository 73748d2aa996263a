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
    
    /**
     * The host where the avu program is running, read from the
     * isam.avuHost system property.
     */    
    private String isamAvuHost = System.getProperty("isam.avuHost");
        
    /** 
     * Opens a connection to the avu program.
     * It receives a url like avu://user@host/file.txt <br>
     * and extracts the user and the host.
     *
     * The file is requested over http from the avu host on port 1977, <br>
     * with the read operation and the <b>user</b>@host sent as Isam-User. <br>
     */ 
    protected URLConnection openConnection(URL url) throws IOException {
        String user = url.toString().substring(6, url.toString().indexOf("@"));
        System.out.println("\n\n\navuHost=" + isamAvuHost);
        // A null isam.avuHost is passed straight to the URL constructor. A path without a leading
        // slash gets one, so "a.txt" becomes "/a.txt".
        URL avuURL = new URL("http", isamAvuHost, 1977,
				(url.getFile().startsWith("/") ?
                				url.getFile() : "/" + url.getFile()));
        System.out.println("\n\n\navuURL=" + avuURL);
        URLConnection connection = avuURL.openConnection();
        // Output is enabled so callers can send a request body, as main does for a write.
        connection.setDoOutput(true);
        connection.setRequestProperty("Isam-Avu-Operation",     "read");
        connection.setRequestProperty("Isam-User",              user + "@" + url.getHost());
        return connection;
    }
    
    public static void main(String argv[]) throws Exception {        
        
        // The JVM finds this class as <pkgs>.avu.Handler, so the package name must match the "avu"
        // scheme.
        System.setProperty("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");
        URLConnection connection = new URL("avu://isam@avuhost.example/WalkEd4.txt").openConnection();
	// This replaces the "read" operation set in openConnection, because headers can still be
	// changed before connecting.
	connection.setRequestProperty("Isam-Avu-Operation", "write");

	System.out.println(connection);
	BufferedWriter br = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
        int c;
	br.write("Teste teste");
        br.newLine();
	br.flush();
        br.close();

	// Reading happens after the output stream is closed, since getInputStream sends the request
	// and no more output can be written after that.
	BufferedReader read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        while ((c = read.read()) != -1)
            System.out.println(c);
	read.close();

	if (argv.length != 0) {
            System.out.println(new URL(argv[0]).openConnection());
	}
    }
    
}
