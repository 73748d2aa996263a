/*
 * Gives path-based access to virtual resources through VERD handles. A resource can be used whole
 * through its streams, or piecewise by offset with read, skip and write, with prefetch and release
 * around that access.
 */
package org.ixvivik.exehda.services;

import java.io.InputStream;
import java.io.OutputStream;

public interface VirtualEnvironment {


	// get access to a virtual resource
	public VERD getResource(String path, int flags);
	public void remove(VERD verd);
    public void move(VERD src, String path);
	public String[] list(String path, int flags);

	public static interface VERD {
		public String getName();
		public int getAccessMode();
		public Object getKey();
		public InputStream getInputStream();
		public OutputStream getOutputStream();
	}

	// fine-grained access
	public VERD prefetch(VERD vresource);
	public void release(VERD vresource);
	public byte[] read(VERD vresource, byte[] buf, int offset, int quantum);
	public int skip(VERD vresource, int offset);
	public void write(VERD vresource, byte[] buf, int offset, int quantum);



}
