package org.ixvivik.perv;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;

/**
 * <code>URLHelper</code> URL creation utility.
 * <p>
 * <em>Protocols unknown to the VM are looked up as <tt>org.ixvivik.perv.protocols.[proto].Handler</tt>.</em>
 * 
 **/
public class URLHelper {
	
	static final Hashtable handlerCache;
	
	static {
		
		String ISAM_PROTS_PKG="org.ixvivik.perv.protocols";
		String JAVA_PROTS_PKG="java.protocol.handler.pkgs";
		
		String pv = System.getProperty(JAVA_PROTS_PKG);
		
		// Adds the package to the handler search path once, keeping any packages already listed.
		// The JVM separates entries with '|'.
		if(null==pv)
			System.getProperties().setProperty(JAVA_PROTS_PKG,ISAM_PROTS_PKG);
		else if(pv.indexOf(ISAM_PROTS_PKG)<0) {
			
			pv=pv+"|"+ISAM_PROTS_PKG;
			System.getProperties().setProperty(JAVA_PROTS_PKG,pv);
		}
		
		handlerCache = new Hashtable();
	}
	
	/**
	 * @param proto a URL protocol
	 * @param location a host
	 * @param port a port, or -1
	 * @param res a resource
	 * @return a <tt>URL</tt> locating <tt>proto:[location[:port]]/res</tt>
	 * @throws MalformedURLException if proto could not be resolved
	 **/
	public static URL createURL(String proto,String location,int port,String res) throws MalformedURLException {
		
		System.out.println(Thread.currentThread());
		System.out.println(Thread.currentThread().getContextClassLoader());
		
		// A handler found by the fallback below is reused for later URLs of that protocol.
		if(handlerCache.containsKey(proto))
			return (new URL(proto,location,port,res,(URLStreamHandler)handlerCache.get(proto)));
		
		try {
			
			return (new URL(proto,location,port,res));
			
		} catch(MalformedURLException e) {
			
			String cname = "org.ixvivik.perv.protocols."+proto+".Handler";
			
			try {
				
				// Loaded through URLHelper's own class loader. Any failure here ends in the
				// MalformedURLException below.
				Object h = Class.forName(cname).newInstance();
				
				if (h instanceof URLStreamHandler) {
					
					URL url = new URL(proto,location,port,res,(URLStreamHandler)h);
					
					handlerCache.put(proto,h);
					
					return (url);
				}
				
			} catch(Throwable t) {
				
				t.printStackTrace();
			}
		}
		
		throw (new MalformedURLException("unknown protocol "+proto));
	}
	
	/**
	 * Creates a <tt>URL</tt> for the given specification.
	 * 
	 * @param url a URL specification.
	 * @return a URL for <tt>url</tt>
	 * @throws MalformedURLException if the URL specification is malformed.
	 **/
	public static URL createURL(String url) throws MalformedURLException {
		
		try {
			
			int idx0=0,idx1= url.indexOf(':');
			
			// With no colon, or a colon at index 0, there is no protocol, and the call ends in
			// MalformedURLException.
			if(idx1>0) {
				
				String proto	= url.substring(idx0,idx1);
				String location	= "";
				int port		= -1;
				String res		= "";
				
				if ((url.regionMatches((idx0 = (idx1+1)),"//",0,2))) {
					
					if ((idx1=url.indexOf('/',(idx0+=2)))>0) {
						
						res			= url.substring(idx1);
						location	= url.substring(idx0,idx1);
						
					} else location	= url.substring(idx0);
					
					if ((idx1=location.indexOf(':'))>0) {
						
						// A non-numeric port throws NumberFormatException, which is caught below
						// and reported as a MalformedURLException with no message.
						port			= Integer.parseInt(location.substring(idx1+1));
						location		= location.substring(0,idx1);
					}
					
				} else res=url.substring(idx0);
				
				System.out.println("proto    ="+proto);
				System.out.println("location ="+location);
				System.out.println("port     ="+port);
				System.out.println("file     ="+res);
					
				return (createURL(proto,location,port,res));
			}
			
		} catch(MalformedURLException mue) {
			
			throw mue;
			
		} catch(Exception e) {
			
		}
		
		throw (new MalformedURLException());
	}
}
