package org.ixvivik.exehda.services;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

/** This service does the following:
 * 1) Setup the the stream redirection (e. g. stdin, stdout, stderr)
 *    for the application running in <b>this</b> node of the exehda
 *    system (it is not supposed to run through WORB I guess).
 * 2) Store the <i>user-side</i> endpoints of the streams. 
 *    This involves a limitation on the number of attachements:
 *    Currently only <b>one</b> endpoint is supported for each of
 *    the supported streams.
 *    
 */
public interface StdStreams {

    /**
     * Name this service is registered under. It keeps one user-side endpoint per stream, and
     * handles only the application on this node.
     */
    public static final String SERVICE_NAME = "stdstreams";


    ////
    //// Forward interface: Make the application use the streams provided
    ////

    /** Set the new endpoints. URLs are fully-qualified. 
     */
    public void redirectStreams(String stdInUrl, String stdOutUrl, String stdErrUrl);


    ////
    //// Backward interface: An application specifies the local endpoint address
    ////         so that exehda can reidrect into the processes correctly.
    ////
    
    /** Set the user-side endpoint. All provided addresses must be 
     * reachable from the machine currently running this service.
     */
    public void  setConsole(Console c);
    /** Set the user-side master endpoint.
     */
    public void  setMasterConsole(Console c);


    ////
    //// Service abstract datatype
    ////

    /** This is intended to become an wrapper around the streams of
     * the process in the endhost.
     */
    public interface Console {

	//////
	////// Local endpoints (e. g. where processes send to)
	//////
	public  InputStream  getStdIn();
	/**
	 * Output sides are PrintStreams, so write failures set checError() instead of throwing
	 * IOException.
	 */
	public  PrintStream  getStdOut();
	public  PrintStream  getStdErr();

	//////
	////// Contact endpoints (e. g. where processes redirect from)
	//////
	public URL getStdInContactAddress();
	/**
	 * Contact addresses are full URLs, matching what redirectStreams expects. They must be
	 * reachable from the machine running this service.
	 */
	public URL getStdOutContactAddress();
	public URL getStdErrContactAddress();
	
	////
	//// Names of the endpoints
	////
	public String getStdInName();
	public String getStdOutName();
	public String getStdErrName();
	
	public void close();
    }

}
