/*
 * Loads classes and resources from a single JAR that is downloaded from a code base URL on first
 * use and then kept in memory as a byte array. Loaders are shared by thread group: a lookup walks
 * from a group up through its parents, and a loader found on an ancestor is also registered under
 * the starting group. Classes are first looked up through the normal delegation path and only then
 * defined from the JAR, with each defined class cached. Resource URLs use the "isamcl" scheme with
 * the loader's hash code as host, and the static getResourceAsStream(URL) maps them back to a
 * registered loader.
 */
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

/**
 * This <code>ClassLoader</code> implementation
 * knows how to load classes from a URL to a JAR file.
 **/
public class IsamClassLoader extends ClassLoader {

	/*
	 * NDEBUG is static final so the compiler will
	 * drop the output branch of debug().
	 */
	static final boolean NDEBUG = true;

	/**
	 * Maps each ThreadGroup to its loader; several groups can map to the same loader instance.
	 */
	private static Hashtable clInstanceByGrp = new Hashtable();
	private static ClassLoader sysClassLoader	= null;

	/**
	 * The scratch buffer starts at 65536 bytes (32768 shifted left once) and grows in steps of
	 * this size.
	 */
	private final int						BUFFER_INC	= 32768;
	private byte[]							buffer;

	private String							codeBaseURL;
	private byte[]							jarData;
	private Hashtable						classCache;

	private static final void debug(Object msg) {
		if (NDEBUG)
			return;
		else
			System.out.println(msg);
	}

	protected IsamClassLoader(String codeBaseURL) {

		this.codeBaseURL	= codeBaseURL;
		jarData		= null;
		buffer		= new byte[BUFFER_INC << 1];
		classCache	= new Hashtable();

	}

	public String toString() {

		return ("" + hashCode() + '[' + codeBaseURL + ']');
	}

	/**
	 * If tg or any ancestor already has a loader, that loader is returned and codeBase is ignored;
	 * e.g. if tg's parent maps to L, then tg is also mapped to L and L is returned.
	 */
	public static ClassLoader newInstance(String codeBase, ThreadGroup tg) {

		Object cl = null;

		for (ThreadGroup g = tg; g != null; g = g.getParent()) {

			if ((cl = clInstanceByGrp.get(g)) != null) {

				if (tg != g) {

					clInstanceByGrp.put(tg, cl);
				}

				return ((ClassLoader) cl);
			}
		}

		cl = new IsamClassLoader(codeBase);
		clInstanceByGrp.put(tg, cl);

		return ((ClassLoader) cl);
	}

	/**
	 * Unlike newInstance, a group with no registered loader on its chain gets the default loader,
	 * and nothing is registered for it.
	 */
	public static ClassLoader getInstance() {

		Object cl = null;
		ThreadGroup g, tg;

		for (g = tg = Thread.currentThread().getThreadGroup(); g != null; g = g.getParent()) {

			if ((cl = clInstanceByGrp.get(g)) != null) {

				if (tg != g) {

					clInstanceByGrp.put(tg, cl);
				}

				return ((ClassLoader) cl);
			}
		}

		return (getDefaultClassLoader());
	}

	/**
	 * Finds the class with the specified binary name in the JAR
	 * fetched from the code base URL, caching the defined classes.
	 * 
	 * @param className
	 *            The binary name of the class
	 * @return The resulting <tt>Class</tt> object.
	 * @throws ClassNotFoundException
	 *             If the class could not be found.
	 */
	protected synchronized Class findClass(String className) throws ClassNotFoundException {

		// Checking the cache first avoids a second defineClass for the same name, which the JVM
		// would reject.
		Class theClass = (Class) classCache.get(className);

		if (theClass != null)
			return theClass;

		try {

			if (jarData == null)
				jarData = fetchJar(codeBaseURL);

			// A binary name such as "a.b.C" becomes the entry name "a/b/C.class".
			byte[] classData = getResourceData(className.replace('.', '/') + ".class", jarData);

			if (classData == null)
				throw new ClassNotFoundException(className);

			theClass = defineClass(className, classData, 0, classData.length);
			classCache.put(className, theClass);

			return theClass;

		} catch (ClassNotFoundException cnfe) {

			throw cnfe;

		} catch (Exception e) {

			e.printStackTrace();
			// Failures other than a missing entry, such as download or JAR read errors, are
			// reported as ClassNotFoundException with the cause appended to the message.
			throw new ClassNotFoundException(className + "\nNested Exception is:" + e);
		}
	}

	/**
	 * Class.forName uses this class's own defining loader, so a class visible there wins over the
	 * copy in the JAR.
	 */
	protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException {

		Class theClass = findLoadedClass(className);

		if (theClass == null) {

			try {

				theClass = Class.forName(className);

			} catch (ClassNotFoundException cnfe) {

				theClass = findClass(className);
			}
		}

		if (resolve)
			resolveClass(theClass);

		return theClass;
	}

	public InputStream getResourceAsStream(String resourceName) {

		try {

			if (jarData == null)
				jarData = fetchJar(codeBaseURL);

			byte[] resData = getResourceData(resourceName, jarData);

			return ((resData == null) ? null : new ByteArrayInputStream(resData));

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	public static InputStream getResourceAsStream(URL resourceURL) {

		if ("isamcl".equals(resourceURL.getProtocol())) {

			String clName	= resourceURL.getHost();
			String file		= resourceURL.getFile();

			if ('?' == file.charAt(0))
				file = file.substring(1);

			// The same loader may be listed under several groups; the first whose name matches
			// answers.
			for (Enumeration e = clInstanceByGrp.elements(); e.hasMoreElements();) {

				IsamClassLoader cl = (IsamClassLoader) e.nextElement();

				if (clName.equals(cl.getUniqueName()))
					return (cl.getResourceAsStream(file));
			}
		}

		return null;
	}

	public Manifest getAppManifest() {

		try {

			if (jarData == null)
				jarData = fetchJar(codeBaseURL);

			JarInputStream jins = new JarInputStream(new ByteArrayInputStream(jarData));

			return (jins.getManifest());

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	public URL getResource(String resourceName) {

		try {

			if (jarData == null)
				jarData = fetchJar(codeBaseURL);

			JarInputStream jins	= new JarInputStream(new ByteArrayInputStream(jarData));

			// Lets a request for "dir" match a directory entry stored as "dir/".
			String rnDir = (resourceName.endsWith("/") ? resourceName : resourceName + "/");
			JarEntry je = null;

			while ((je = jins.getNextJarEntry()) != null) {

				debug(resourceName + " <-> " + je);

				String jeName = je.getName();

				// If no handler for the isamcl scheme is installed, new URL throws
				// MalformedURLException, and the empty catch turns that into a null result.
				if (jeName.equals(resourceName) || (jeName.endsWith("/") && jeName.equals(rnDir)))
					return (new URL("isamcl://" + getUniqueName() + '?' + resourceName));
				else {
					jins.closeEntry();
				}
			}

		} catch (Exception e) {

		}

		debug("Resource " + resourceName + " not found in classpath");

		return null;
	}

	private String getUniqueName() {

		return ("" + hashCode());
	}

	/**
	 * When the content length is known, exactly that many bytes are read into a new array;
	 * otherwise readBuffer reads until the stream ends.
	 */
	private final byte[] fetchJar(String jarURL) throws IOException {

		debug("jarURL=" + jarURL);
		debug("java.protocol.handler.pkgs=" + System.getProperty("java.protocol.handler.pkgs"));

		URLConnection	uc		= (new URL(jarURL)).openConnection();

		InputStream		ins		= uc.getInputStream();

		try {

			// a server that sends no length (e.g. chunked) is read to the end of the stream
			if (uc.getContentLength() < 0)
				return readBuffer(-1, ins);

			byte[]			buff	= new byte[uc.getContentLength()];

			fillBuffer(buff, 0, buff.length, ins);

			return buff;

		} finally {

			ins.close();
		}
	}

	/**
	 * Loops because read may return fewer bytes than requested, and throws if the stream ends
	 * before len bytes have arrived.
	 */
	private final void fillBuffer(byte[] buff, int offs, int len, InputStream dataStream) throws IOException {

		int nread = 0;

		while ((nread = dataStream.read(buff, offs, len)) != -1) {

			offs += nread;

			if ((len -= nread) == 0)
				return;
		}

		throw (new IOException("Reached EOS before completing read"));
	}

	/**
	 * Keeps the bytes read so far; e.g. 65536 bytes become 98304.
	 */
	private final void growBuffer() {

		byte[] tmp = new byte[buffer.length + BUFFER_INC];
		System.arraycopy(buffer, 0, tmp, 0, buffer.length);
		buffer = tmp;
	}

	/**
	 * A negative len reads to the end of the stream into the shared, growing buffer and returns a
	 * trimmed copy, because the buffer is reused by later calls. A len of zero or more fills a new
	 * array of that exact size; for zero the first read returns 0, offs equals the length 0, and
	 * the empty array is returned.
	 */
	private final synchronized byte[] readBuffer(int len, InputStream dataStream) throws IOException {

		byte[] buff = ((len < 0) ? buffer : new byte[len]);

		int nread = 0;
		int offs = 0;

		while ((nread = dataStream.read(buff, offs, (buff.length - offs))) != -1) {

			if ((offs += nread) == buff.length) {

				if (len < 0) {

					growBuffer();
					buff = buffer;

				} else
					return buff;
			}
		}

		if (len < 0) {

			byte[] tmp = new byte[offs];
			System.arraycopy(buff, 0, tmp, 0, tmp.length);
			return tmp;
		}

		throw (new IOException("Reached EOS before completing read"));
	}

	private byte[] getResourceData(String resourceName, byte[] jarData) throws IOException {

		JarInputStream jins	= new JarInputStream(new ByteArrayInputStream(jarData));

		JarEntry je = null;

		while ((je = jins.getNextJarEntry()) != null) {

			if (resourceName.equals(je.getName())) {

				// getSize() is -1 when the entry header carries no size, and then the entry is
				// read to its end.
				return readBuffer((int) je.getSize(), jins);

			} else {

				// Skips the rest of the current entry so the next getNextJarEntry starts at a
				// header.
				jins.closeEntry();
			}
		}

		debug("Resource " + resourceName + " not found in classpath");

		return null;
	}

	/**
	 * The default is created lazily; when this class's loader is null (bootstrap), an anonymous
	 * loader delegating to the system loader is used instead.
	 */
	private static ClassLoader getDefaultClassLoader() {

		if (sysClassLoader == null) {

			sysClassLoader = (IsamClassLoader.class.getClassLoader());

			if (sysClassLoader == null) {

				sysClassLoader
						= (
							new ClassLoader() {

								public InputStream getResourceAsStream(String rn) {

									return (ClassLoader.getSystemResourceAsStream(rn));
								}

								public URL getResource(String rn) {

									return (ClassLoader.getSystemResource(rn));
								}

								public Class loadClass(String n, boolean resolve) throws ClassNotFoundException {

									return (Class.forName(n));
								}
							}
						);
			}
		}

		return sysClassLoader;
	}

	public static void main(String[] args) throws Exception {

		// Registers a handler package so that the code base in args[0] may use custom URL schemes.
		System.getProperties().put("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");

		IsamClassLoader cl = new IsamClassLoader(args[0]);

		Class cls = cl.loadClass(args[1]);

		System.out.println("" + cls + " loaded.");
	}
}
