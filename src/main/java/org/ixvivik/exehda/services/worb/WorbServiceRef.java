package org.ixvivik.exehda.services.worb;

import java.lang.reflect.Method;
import java.security.MessageDigest;

import org.ixvivik.util.codegen.proxy.InvocationHandler;

/**
 *  A reference to a service reachable through Worb: WSServerRef holds
 *  the exported object, WSClientRef calls it from another node.
 */
abstract class WorbServiceRef implements InvocationHandler {

    /**
     *  The service interface.
     */

    protected Class iface;


    WorbServiceRef(Class iface)
    {
	this.iface = iface;
    }


    /**
     *  Server side: opnumOrProxy is the Long opnum and m is null.
     *  Client side: the proxy, the called method and its arguments.
     */

    public abstract Object
    invoke(Object opnumOrProxy, Method m, Object[] params) throws Exception;


    /**
     *  The operation number of a method: the first 8 bytes (big-endian)
     *  of the SHA-1 of "name(type1,type2,...)". Both ends compute it
     *  from the method alone, never from its position.
     */

    static long
    getOpnum(Method m)
    {
	StringBuffer sig = new StringBuffer(m.getName()).append('(');
	Class[] params = m.getParameterTypes();
	for(int i = 0; i < params.length; i++) {
	    if(i > 0)
		sig.append(',');
	    // Class.getName gives names like "int", "java.lang.String" or "[Ljava.lang.String;", so
	    // the signature reads "add(int,java.lang.String)". The return type is not part of it.
	    sig.append(params[i].getName());
	}
	sig.append(')');
	try {
	    byte[] h = MessageDigest.getInstance("SHA-1").digest(sig.toString().getBytes("UTF-8"));
	    long opnum = 0;
	    for(int i = 0; i < 8; i++)
		opnum = (opnum << 8) | (h[i] & 0xff);
	    return opnum;
	} catch(Exception e) {
	    // SHA-1 and UTF-8 are required on every Java platform.
	    throw new IllegalStateException("Cannot compute opnum: " + e);
	}
    }

}
