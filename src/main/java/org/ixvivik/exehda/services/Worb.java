/*
 * Declares the service for exporting objects under a name, looking them up by name and interface,
 * and identifying the calling client host. Proxies carry a changeable contact address and an
 * exception handler, which can also be set through the service.
 */
package org.ixvivik.exehda.services;

import org.ixvivik.exehda.HostId;

public interface Worb {

    /** The name of the service, to be used with lookupService().
     */
    public static final String SERVICE_NAME = "worb";

    ///// BASIC INTERFACE ///////////////////////////

    public String exportService(Object target, Class iface, String name);

    public void unexportService(Object target, String name);

    public Object lookupService(String name, Class iface);


    public HostId getClientHost();


    ///// ADVANCED INTERFACE
    public abstract class AutoRetryHandler implements WorbExceptionHandler {
    }


    /**
     * Takes the proxy as a plain Object, while WorbProxy offers the same setting on the proxy
     * itself.
     */
    public void setExceptionHandler(Object proxy, WorbExceptionHandler handler);

    public interface WorbProxy {

	public String getServiceContactAddress();
	
	public void setServiceContactAddress(String address);

	public void setExceptionHandler(WorbExceptionHandler handler);

    }

    public interface WorbExceptionHandler {

	/**
	 * Receives the failing proxy and its WorbException and returns a Throwable.
	 */
	public Throwable handleException(WorbProxy proxy, WorbException cause);

    }

    public class WorbException {
    }

}
