package org.ixvivik.perv.protocols.isamcl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.ixvivik.perv.IsamClassLoader;

/**
 * isamcl URL handler.
 * 
 */
public class Handler extends URLStreamHandler {

    // PRE: none
    // POST: opens the connection
    //
    protected URLConnection openConnection(URL u) throws IOException {
        // Each open builds a new connection bound to this handler; nothing is read until
        // getInputStream is called.
        return new ClassLoaderURLConnection(this, u);
    }

    public static void main(String[] args) throws Exception{
        // This is to allow the usage of the URLs in the IsamClassLoader.
        System.setProperty("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");
        if (args.length == 0) return;
        URL url = new URL(args[0]);
        System.out.println(url.openConnection());
    }


    /**
     * Return the connection to the resource. It will actually return a stream
     * to the resource itself.
     */
    static class ClassLoaderURLConnection extends URLConnection {

        ClassLoaderURLConnection(Handler h, URL u) {
            super(u);
            handler = h;
        }


        // PRE: none
        // POST: the conection has been established
        public void connect() throws IOException {
            connected = true;
        }


        // PRE: none
        // POST: returns a stream reading the resource
        public InputStream getInputStream() throws IOException {
            if (!connected) {
                connect();
            }
            // The stream comes from IsamClassLoader for the full URL; connect only sets the flag,
            // so a missing resource shows up here.
            return IsamClassLoader.getResourceAsStream(getURL());
        }

        private final Handler handler;

    }

}
