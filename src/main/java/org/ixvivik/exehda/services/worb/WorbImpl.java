package org.ixvivik.exehda.services.worb;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;

import org.ixvivik.exehda.ApplicationId;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.HttpService;
import org.ixvivik.exehda.services.Worb;
import org.ixvivik.util.codegen.proxy.Proxy;

/**
 *  An implementation of a Worb service compliant with Isam Worb Protocol,
 *  built on top of the Isam Http service.
 */
public class WorbImpl extends HttpService implements Worb, WorbProtocolConstants {


    static final String PROP_WORB_PORT = "port";

    /**
     * Used when the "worb" service gives no "port" property.
     */
    static final int DFLT_WORB_PORT = 1980;
    

    /**
     *  Attribute used to advertise WORB contact address for this Exehda
     *  instance.
     */

    static final String CIB_ATT_CONTACT_ADDR = "contactAddress";

    static final String URI_PROTO_TCP = "tcp://";
    static final String URI_PROTO_WORB = "worb://";
    
    /**
     *  Maps names to services.
     */

    private Hashtable servicesByName = new Hashtable();

    /**
     *  Maps threads to actions they are currently servicing.
     */

    private Hashtable actionsByThread = new Hashtable();

    /**
     * Set once publishing of the contact address has been started, and never reset.
     */
    private boolean registeredToCib = false;

    /**
     *  Creates a new instance of WorbImpl.
     **/

    public WorbImpl() throws Exception
    {

    }

    /**
     *  Starts listening for incoming WORB requests.
     */

    public void
    start() throws IOException {

	int pPort = Exehda.getServiceProperty("worb", PROP_WORB_PORT, DFLT_WORB_PORT);

	// setPort comes first because registerWorbResource later publishes getPort() as the contact
	// port.
	setPort(pPort);

	// Installing the WorbServerSocket before super.start makes every accepted connection a
	// WorbSocket. getClientHost relies on that to name the caller.
	setServerSocket(new WorbServerSocket(pPort));

	super.start();

    }


    /**
     *  Exports a service to be accessed through Worb.
     */

    public String
    exportService(Object obj, Class iface, String name) 
    {
	log(6000, "exportService", "entering for \"{0}\"", name);
	try {

	    // Checked here so a mismatched object fails at export time instead of on the first remote
	    // call.
	    if(!iface.isAssignableFrom(obj.getClass())) {
		throw new ClassCastException("Object does not support the provided interface");
	    }

	    // Exporting again under the same name replaces the earlier service.
	    servicesByName.put(name, new WSServerRef(obj, iface));

	    String uri = new StringBuffer()
		.append(URI_PROTO_WORB)
		.append(HostId.getLocalHost().toExternalForm())
		.append("/")
		.append(name)
		.toString();

	    log(4000, "exportService", "exported \"{0}\" iface={1}", uri, iface);

	    // Only the first export publishes the contact address; later exports return from it at
	    // once.
	    registerWorbResource();

	    return uri;

	} finally {
	    log(6000, "exportService", "leaving");
	}

    }


    /**
     *  Unexports a service that was previously exported with
     *  <code>exportService</code>.  Not implemented.
     */

    public void
    unexportService(Object obj, String name) 
    {
	throw new NullPointerException("Not yet implemented.");

    }


    /**
     *  Associates an exception handler with a proxy.  Not implemented.
     *
     *  @param  proxy  the instance of the proxy
     *  @param  ehandler  the exception handler
     */

    public void
    setExceptionHandler(Object proxy, WorbExceptionHandler ehandler)
    {
	throw new NullPointerException("Not yet implemented.");
    }


    /**
     *  If currently servicing a client call from a remote WORB, returns its Id.
     *  If not servicing a remote call, return null.
     */

    public HostId
    getClientHost() 
    {
	// Null outside a call served through handleRequest, because only InvokeAction.run binds a
	// thread.
	InvokeAction action = currentAction();
	if(action == null) 
	    return null;
	HttpService.ServiceRequest req = action.getServiceRequest();
	Socket sock = req.getClientSocket();
	// A plain Socket carries no preamble, so no host is known for it.
	if(sock instanceof WorbSocket) 
	    return ((WorbSocket) sock).getRemoteHost();
	return null;

    }


    /**
     *  Looks up for a specified Worb service and returns a proxy for it,
     *  or null if the lookup fails.
     *
     *  @param  service  the URI of the service. Use worb://hostid:<hostid>/<service-name>
     *                   for Worb services advertised in the CIB, or
     *                   worb:tcp://<address>/<service-name> for direct addressing
     *  @param  iface class object describing the remote service Java interface
     */

    public Object
    lookupService(String service, Class iface) 
    {
	try {

	    // Other schemes throw IllegalArgumentException. Like any failure below, it is logged and
	    // turns into a null return.
	    String serviceURL = toWorbURL(service);

	    synchronized(this) {

		return Proxy.getInstance(iface, new WSClientRef(serviceURL, iface));

	    }

	} catch(Exception e) {
	    log(5000, "lookupService", e);
	    return null;
	}

    }


    //////////////////////////////////////////////////////////////
    // HttpService Methods
    //////////////////////////////////////////////////////////////

    /**
     *  Figures out which object/method was requested,
     *  invokes it, serializes the response and returns it to the client.
     */

    protected void
    handleRequest(HttpService.ServiceRequest req) 
    {

	String resource = req.getProperty("Resource");

	//
	// Obtain the remote method call opnum
	//

	Long opnum = Long.valueOf(req.getProperty("Isam-Worb-Opnum"));


	// Worked example: "/svc/mtd" and "/svc/mtd/" both give idxSlash2 = 8 and idxSlash1 = 4, so svc
	// = "svc" and mtd = "mtd".
	int idxSlash2 = resource.endsWith("/") 
	    ? resource.length() - 1 
	    : resource.length();
	
	int idxSlash1 = resource.lastIndexOf("/", idxSlash2 - 1);

	// Below 2 the service part is empty, as in "/mtd" (0) or "//mtd" (1).
	if(idxSlash1 < 2) {
	    log(2000, "handleRequest", "Malformed URL {0}", resource);

	    try {
		HttpService.ServiceResponse resp = new HttpService.ServiceResponse(this, req, HttpService.ServiceResponse.BAD_REQUEST);
		resp.close();
	    } catch(Exception e) {
		log(3000, "handleRequest", e);
	    }

	} else {

	    //
	    // Find out what service was requested
	    //

	    String svc = resource.substring(1, idxSlash1);
	    // The method name is only logged; the call is dispatched by the opnum header.
	    String mtd = resource.substring(idxSlash1 + 1, idxSlash2);

	    log(5000, "handleRequest", "Incoming call to {0}.{1}(...)", svc, mtd);

	    //
	    // Obtain the service reference and execute the action.
	    //

	    WorbServiceRef wsref = (WorbServiceRef) servicesByName.get(svc);

	    try {

		// Lingering lets close wait up to two seconds for the response to go out.
		req.getClientSocket().setSoLinger(true, 2);
		req.getClientSocket().setReuseAddress(true);

		BufferedInputStream rawin = new BufferedInputStream(req.getClientSocket().getInputStream(), 1024);

		//
		// Peek at the calling application id, then rewind so the
		// action reads the whole stream again.
		//

		rawin.mark(512);

		ObjectInputStream in = new ObjectInputStream(rawin);

		//
		// Create a InvokeAction and have it run by the executor.
		//

		ApplicationId aid = (ApplicationId) in.readObject();

		// Rewinds so the action's own stream reads the serialization header and the id again. The
		// mark allows this only while no more than 512 bytes have been read past it.
		rawin.reset();

		InvokeAction action = new InvokeAction(wsref, opnum, rawin, req);

		// The action reads its arguments from rawin and stores the serialized outcome.
		getExecutor().runAction(aid, action);

		//
		// Writes the response back to the client
		//

		byte[] resultData = action.getResult();

		// A failure inside the called method is already serialized into resultData. getResult
		// throws only when reading or serializing failed.
		HttpService.ServiceResponse resp = new HttpService.ServiceResponse(this, req, HttpService.ServiceResponse.OK);

		// The length of the serialized (exception, result) pair.
		resp.putHeader("Content-Length", Long.toString(resultData.length));
		resp.putData(resultData, 0, resultData.length);

		resp.close();

	    } catch(Exception e) {

		//
		// Fallback handler, answering with a server error.
		// IO problems and problems with the server itself
		// are grouped together here.
		//
		log(4000, "handleRequest", e);

		try {
		    HttpService.ServiceResponse resp = new HttpService.ServiceResponse(this, req, HttpService.ServiceResponse.INTERNAL_ERROR);
		    resp.close();
		} catch(Exception e2) {
		    log(3000, "handleRequest", e2);
		}

	    }

	}

    }


    //////////////////////////////////////////////////////////////
    // Auxiliary Methods
    //////////////////////////////////////////////////////////////

    /**
     *  Registers Worb service into the CIB, provided that not previously
     *  invoked.
     */

    private final synchronized void
    registerWorbResource()
    {

	// Together with synchronized, this flag makes concurrent first exports publish only once.
	if(registeredToCib) {
	    return;
	}

	final ResourceName worbRN = new ResourceName("service", "worb", HostId.getLocalHost().toNameSpace());

	final String contactAddress = URI_PROTO_TCP
	    + HostId.getLocalHost().getInetAddress().getHostAddress()
	    + ":" + getPort();

	log(5000, "registerWorbService()", "Registering service WORB in the CIB with contactAddress={0}", contactAddress);

	// Publishing runs on its own thread so exportService does not wait on the CIB.
	new Thread() {
	    public void run() {
		// publishes the contact address in the CIB
		getCib().addResource(worbRN);
		getCib().setAttribute(worbRN, CIB_ATT_CONTACT_ADDR, contactAddress);
	    }
	}.start();

	registeredToCib = true;

    }


    private void
    bindAction(InvokeAction action)
    {

	// Keyed by thread, so getClientHost, called from the service method on the same thread, finds
	// the call being served.
	actionsByThread.put(Thread.currentThread(), action);

    }


    private InvokeAction
    currentAction()
    {

	return (InvokeAction) actionsByThread.get(Thread.currentThread());

    }

    
    private void
    unbindAction(InvokeAction action)
    {

	actionsByThread.remove(Thread.currentThread());

    }
    

    /**
     *  Creates a string holding the Worb resource URL given its URI.
     *
     *  @param  uri the resource URI
     *
     *  @return  the Worb service URL for the provided URI
     */

    private String
    toWorbURL(String uri) 
    {

	if(uri.startsWith("worb:")) {

	    uri = uri.substring(5);

	    if(uri.startsWith(URI_PROTO_TCP)) {

		log(6000, "toWorbURL()", "internet addressing scheme url={0}", uri);
		return new StringBuffer()
		    .append("worb:")
		    .append(uri)
		    .toString();

	    } else if(uri.startsWith("//hostid:")) {

		// Searching from index 3 skips the leading "//". The host id is "hostid:<id>", and service
		// keeps its leading "/", as in "/svc".
		HostId hid = HostId.parseId(uri.substring(2, uri.indexOf('/', 3)));
		String service = uri.substring(uri.indexOf('/', 3));

		ResourceName wrn = new ResourceName("service", "worb", hid.toNameSpace());

		String ca = getCib().getAttribute(wrn, CIB_ATT_CONTACT_ADDR);
		
		return new StringBuffer()
		    .append("worb:")
		    .append(ca)
		    .append(service)
		    .toString();

	    } else {

		throw new IllegalArgumentException(
		    new StringBuffer()
		    .append("unknown addressing scheme url=")
		    .append(uri)
		    .toString());

	    }

	} else {

	    throw new IllegalArgumentException(new StringBuffer()
					       .append("Unsuported protocol: ")
					       .append(uri)
					       .toString());

	}

    }
    

    private final CellInformationBase
    getCib()
    {

	return (CellInformationBase) Exehda.getService("cib");

    }


    private final Executor
    getExecutor() 
    {

	return (Executor) Exehda.getService("executor");

    }


    //////////////////////////////////////////////////////////////
    // InvokeAction
    //////////////////////////////////////////////////////////////

    class InvokeAction implements Runnable {

	/**
	 * InvokeAction serves one incoming call. It reads the arguments, invokes wsref, and keeps
	 * either the serialized outcome or the exception that prevented producing it.
	 */
	private WorbServiceRef wsref;

	private InputStream rawin;

	private Long opnum;

	private byte[] resultData;

	private Exception e;

	private ServiceRequest req;


	public InvokeAction(WorbServiceRef wsref, Long opnum, InputStream rawin, ServiceRequest req) 
	{

	    this.wsref = wsref;

	    this.opnum = opnum;

	    this.rawin = rawin;

	    this.e = null;

	    this.req = req;

	} 


	public ServiceRequest
	getServiceRequest() {
	    return req;
	}


	public void
	run()
	{

	    try {

		WorbObjectInputStream in = new WorbObjectInputStream(rawin);

		//
		// skips the id of the calling application
		//

		in.readObject();

		// After the stream header, the order is the application id and then the argument array.
		Object[] params = (Object[]) in.readObject();

		if(params == null) {
		    //
		    // In case the array is null, make it
		    // a zero element array. 
		    //
		    params = new Object[0];
		}

		Object result = null;
		Exception exception = null;

		try {

		    // The thread is bound only around the invocation, so getClientHost answers while the
		    // service method runs.
		    bindAction(this);
		    result = wsref.invoke(opnum, null, params); 
		    unbindAction(this);

		} catch(Exception e) {

		    exception = e;
		    // Unbinding on both paths leaves the thread no longer mapped to this call.
		    unbindAction(this);

		    //
		    // The exception is serialized back to the caller.
		    //

		    log(5000, "InvokeAction.run", "Caugth exception");
		    log(5000, "InvokeAction.run", e);

		} finally {

		    // Written as the pair (exception, result). On success the exception is null; on
		    // failure the result is null.
		    ByteArrayOutputStream buf = new ByteArrayOutputStream(8192);
		    ObjectOutputStream out = new ObjectOutputStream(buf);
		    
		    out.writeObject(exception);
		    out.writeObject(result);

		    out.close();
		    resultData = buf.toByteArray();

		}

	    } catch(Exception e) {
		// getResult rethrows this, and handleRequest turns it into an internal error response.
		this.e = e;
		log(4000, "InvokeAction.run", e);
	    } 

	}


	public byte[]
	getResult()
	    throws Exception
	{
	    
	    if(e != null)
		throw e;
		
	    return resultData;

	}

    }

}
