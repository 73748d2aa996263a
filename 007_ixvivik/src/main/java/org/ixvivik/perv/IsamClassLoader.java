package org.ixvivik.perv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class IsamClassLoader extends ClassLoader {
	
	/**
	 * Because this is true, debug returns at once and prints nothing.
	 */
	final static boolean NDEBUG = true;
	/**
	 * Maps ThreadGroup to loader and is shared by every instance; only IsamClassLoader instances
	 * are put here, which the cast in getResourceAsStream(URL) relies on.
	 */
	private static Hashtable clInstanceByGrp = new Hashtable();
	private static ClassLoader sysClassLoader = null;
	
	private String codeBaseURL;
	/**
	 * Null until the first call to findClass, getResourceAsStream or getAppManifest, which fetches
	 * the whole jar.
	 */
	private byte[] jarData;
	private final int BUFFER_INC = 32768;
	/**
	 * Shared scratch space for reads of unknown length; it starts at 65536 bytes and grows by
	 * 32768 at a time.
	 */
	private byte[] buffer;
	private Hashtable classCache;
	
//	-----------------------------------------------------------------------------------------------//
	
	private final static void debug(Object msg) {
		if (NDEBUG)
			return;
		System.out.println("DEBUG [IsamClassLoader]: " + msg);
	}
	
	protected IsamClassLoader(String codeBaseURL) {
		super();
		this.codeBaseURL = codeBaseURL;
		jarData          = null;
		buffer           = new byte[2 * BUFFER_INC];
		classCache       = new Hashtable();
	}
	
	public String toString() {
		return "" + this.hashCode() + '[' + codeBaseURL + ']';
	}
	
	/**
	 * If tg or any ancestor already has a loader, that loader is returned and codeBase is ignored;
	 * a new loader is created and registered only when none is found.
	 */
	public static ClassLoader newInstance(String codeBase, ThreadGroup tg) {
		Object cl = null;
		ThreadGroup g = tg;
		while (g != null) {
			cl = clInstanceByGrp.get(g);
			if (cl != null) {
				if (tg != g)
					clInstanceByGrp.put(tg, cl);
				return (ClassLoader)cl;
			}
			g = g.getParent();
		}
		cl = new IsamClassLoader(codeBase);
		clInstanceByGrp.put(tg, cl);
		return (ClassLoader)cl;
	}
	
	/**
	 * Same parent walk as newInstance, starting from the current thread's group, falling back to a
	 * default loader instead of creating one.
	 */
	public static ClassLoader getInstance() {
		ThreadGroup tg, g;
		tg = g = Thread.currentThread().getThreadGroup();
		while (g != null) {
			Object cl = clInstanceByGrp.get(g);
			if (cl != null) {
				if (tg != g)
					clInstanceByGrp.put(tg, cl);
				return (ClassLoader)cl;
			}
			g = g.getParent();
		}
		return getDefaultClassLoader();
	}
	
	/**
	 * Synchronized so the jar is fetched once and the cache and defineClass calls do not race;
	 * every failure, including a class absent from the jar (null data), surfaces as
	 * ClassNotFoundException.
	 */
	protected synchronized Class findClass(String className) throws ClassNotFoundException {
		Class theClass = (Class)classCache.get(className);
		if (null != theClass)
			return theClass;
		try {
			if (null == jarData)
				jarData = fetchJar(codeBaseURL);
			// For example, a.b.C becomes the entry name a/b/C.class.
			byte[] classData = getResourceData(className.replace('.', '/') + ".class", jarData);
		    theClass         = defineClass(className, classData, 0, classData.length);
		    classCache.put(className, theClass);
			return theClass;
		} catch (Exception e) {
			// FIXME use a log interface
			e.printStackTrace();
			throw new ClassNotFoundException(className + "\nNested Exception is:" + e);
		}
	}
	
	/**
	 * Class.forName resolves through the loader that loaded this class, so any class visible there
	 * wins and the jar is consulted only for names it cannot find.
	 */
	protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
		Class theClass = findLoadedClass(className);
		if (theClass == null)
//				This loadClass method is called by the VM while recursively resolving superclasses, so,
//				classes from java.lang.* or gui classes loaded within jul application should NOT be
//				fetched remotelly!
			try {
    			theClass = Class.forName(className);
    		} catch (ClassNotFoundException cnfe) {
		    	theClass = findClass(className);
    		}
		if (resolve)
			resolveClass(theClass);
		return (theClass);
	}
	
	/**
	 * A missing resource gives null data, the stream constructor then throws, and the catch turns
	 * that into a null return.
	 */
	public InputStream getResourceAsStream(String resourceName) {
		try {
			if (null == jarData)
				jarData = fetchJar(codeBaseURL);
			return new ByteArrayInputStream(getResourceData(resourceName, jarData));
		} catch (Exception e) {
//			 FIXME use a log interface
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Only isamcl URLs are handled; a loader not stored in clInstanceByGrp, such as the one main
     * creates, is never matched.
     */
    public static InputStream getResourceAsStream(URL resourceURL) {
		if ("isamcl".equals(resourceURL.getProtocol())) {
			String clName = resourceURL.getHost();
			String file = resourceURL.getFile();
			if (63 == file.charAt(0))
				file = file.substring(1);
			Enumeration e = clInstanceByGrp.elements();
			IsamClassLoader cl;
			while (e.hasMoreElements()) {
				cl = (IsamClassLoader)e.nextElement();
				if (clName.equals(cl.getUniqueName())) {
					return cl.getResourceAsStream(file);
				}
			}
		}
		return null;
	}

    /**
     * Gets the manifest for the Jar.
     */
    public Manifest getAppManifest() {
        // Parses the jar from its start each call; returns null on failure or when the jar has no
        // manifest.
        try {
            if (null == jarData)
                jarData = fetchJar(codeBaseURL);
            JarInputStream jins = new JarInputStream(new ByteArrayInputStream(jarData));
            return jins.getManifest();
        } catch (Exception e) {
//            FIXME use a log interface
            e.printStackTrace();
        }
        return null;
    }

	public URL getResource(String resourceName) {
		try {
			// Does not check that the resource exists; without a registered isamcl handler, the
			// URL constructor throws and null is returned.
			return new URL("isamcl://" + getUniqueName() + '?' + resourceName);
		} catch (Exception e) {
		}
		return null;
	}
	
	private String getUniqueName() {
		return "" + this.hashCode(); 
	}

	private final byte[] fetchJar(String jarURL) throws IOException {
		debug("jarURL=" + jarURL);
		URLConnection uc = new URL(jarURL).openConnection();
		// When the length is known, an array of exactly that size is filled; otherwise the stream
		// is read to its end.
		InputStream ins  = uc.getInputStream();
		try {
			// a server that sends no length (e.g. chunked) is read to the end of the stream
			if (uc.getContentLength() < 0)
				return readBuffer(-1, ins);
			byte[] buff      = new byte[uc.getContentLength()];
			fillBuffer(buff, 0, buff.length, ins);
			return buff;
		} finally {
			ins.close();
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked; a zero length ends after one read that
	 * returns 0.
	 */
	private final void fillBuffer(byte[] buff, int offs, int len, InputStream dataStream) throws IOException {
		int nread = 0;
		do	{
			if ((nread = dataStream.read(buff, offs, len)) == -1)
				throw new IOException("Reached EOS before completing read");
			offs += nread;
		} while ((len -= nread) != 0);
	}

	/**
	 * For example, 65536 bytes become 98304, with the old contents copied to the front.
	 */
	private final void growBuffer() {
		byte[] tmp = new byte[buffer.length + BUFFER_INC];
		System.arraycopy(buffer, 0, tmp, 0, buffer.length);
		buffer = tmp;
	}

    // FIXME this method should be encapsulated on a java stream util class.
	private final synchronized byte[] readBuffer(int len, InputStream dataStream) throws IOException {
		byte[] buff = (len < 0) ? buffer : new byte[len];
		int nread   = 0;
		int offs    = 0;
		while ((nread = dataStream.read(buff, offs, buff.length - offs)) != -1) {
			offs += nread;
			if(offs == buff.length) {
				if (len < 0) {
					growBuffer();
					// Rebinds to the grown array so the next read continues at offs.
					buff = buffer;
				} else {
					return buff;
				}
			}
		}
		// A copy is returned so callers never hold the shared buffer, which the next call
		// overwrites.
		if (len < 0) {
			byte[] tmp = new byte[offs];
			System.arraycopy(buff, 0, tmp, 0, tmp.length);
			return tmp;
		}
		throw new IOException("Reached EOS before completing read");
	}

	/**
	 * Scans entries in order; a size of -1 (unknown) takes the read-to-end path, which stops at
	 * the end of the current entry.
	 */
	private byte[] getResourceData(String resourceName, byte[] jarData) throws IOException {
		JarInputStream jins = new JarInputStream(new ByteArrayInputStream(jarData));
		JarEntry      je    = null;
		while ((je = jins.getNextJarEntry()) != null) {
			if (resourceName.equals(je.getName())) {
				byte[] data = readBuffer((int)je.getSize(), jins);
				return data;
			} else {
				jins.closeEntry();
			}
		}
		debug("Resource " + resourceName + " not found in classpath");
		return null;
	}

	/**
	 * Uses the loader of this class; if that is null, it builds a loader that delegates to the
	 * system resources and Class.forName. It is set once and reused.
	 */
	private static ClassLoader getDefaultClassLoader() {
		if (sysClassLoader == null) {
			sysClassLoader = IsamClassLoader.class.getClassLoader();
			if (sysClassLoader == null)
				sysClassLoader = new ClassLoader() {
					public InputStream getResourceAsStream(String resourceName) {
						return ClassLoader.getSystemResourceAsStream(resourceName);
					}
					public URL getResource(String resourceName) {
						return ClassLoader.getSystemResource(resourceName);					}
					public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
						return Class.forName(name);
					}
				};
		}
		return sysClassLoader;
	}
	
	/**
	 * args[0] is the jar URL and args[1] is the class name; the handler package is registered
	 * first so isamcl URLs can be built.
	 */
	public static void main(String[] args) throws Exception {
		// Registers the protocol handler package
		System.getProperties().put("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");
		IsamClassLoader cl = new IsamClassLoader(args[0]);
		Class cls = cl.loadClass(args[1]);
		System.out.println(cls + " loaded.");
	}

}
