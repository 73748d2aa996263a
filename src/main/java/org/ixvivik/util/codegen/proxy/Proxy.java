/*
 * Creates proxy instances for an interface: getInstance gets a ProxyClassLoader (one is kept per
 * IsamClassLoader instance in a static table), has it load the proxy class with loadProxy, and
 * then calls that class's constructor that takes an InvocationHandler, which stores it in the
 * protected handler field.
 */
package org.ixvivik.util.codegen.proxy;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import org.ixvivik.perv.IsamClassLoader;

public class Proxy {

	protected InvocationHandler handler;

	private static Hashtable proxyClassLoaders = new Hashtable();

	public Proxy(InvocationHandler h) {
		handler = h;
	}

	public static Object getInstance(Class iface, InvocationHandler h) {
		try {
			Class pclass = getProxyClassLoader().loadProxy(iface);

			Constructor pcons =	pclass.getDeclaredConstructor(new Class[] { InvocationHandler.class });

			return pcons.newInstance(new Object[] { h });
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in loading or constructing is printed and rethrown as an error, so
			// callers never receive null.
			throw new InstantiationError(e.toString());
		}
	}

	private static ProxyClassLoader getProxyClassLoader() {
		ClassLoader appClassLoader = IsamClassLoader.getInstance();
		ProxyClassLoader proxyClassLoader = (ProxyClassLoader) proxyClassLoaders
				.get(appClassLoader);

		if (proxyClassLoader == null) {
			proxyClassLoader = new ProxyClassLoader();
			proxyClassLoaders.put(appClassLoader, proxyClassLoader);
		}

		return proxyClassLoader;
	}
}
