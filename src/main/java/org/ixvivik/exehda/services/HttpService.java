/*
 * Runs a minimal HTTP/1.0 server. start binds a ServerSocket and launches a daemon accept thread,
 * which reads each connection's request line and headers into a ServiceRequest and passes it to
 * handleRequest, the subclass hook, either directly or through a thread pool. ServiceResponse
 * writes the status line at once, holds headers until the first body bytes, and closes the socket
 * on close. With a pool, an idle worker is reused when one is available and a new thread is
 * started otherwise.
 */
package org.ixvivik.exehda.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class HttpService 
extends AbstractService
implements Runnable
{
	protected class ServiceRequest 
	{
		public static final int GET = 0;
		public static final int POST = 1;
		public static final int HEAD = 2;

		private int requestType;
		/**
		 * Maps header names to values, plus the "Resource" entry taken from the request line. A
		 * repeated header keeps its last value.
		 */
		private HashMap reqProps;
		private Socket reqSocket;

		public String getProperty(String propName) {
			return (String)reqProps.get(propName);
		}

		ServiceRequest(int type, Socket socket) {
			requestType = type;
			reqProps = new HashMap();
			reqSocket = socket;
			log(6000, "ServiceRequest()", "New request");
		}

		public int getType() {
			return requestType;
		}

		public Socket getClientSocket() {
			return reqSocket;
		}

		public void setProperty(String propName, String propValue) {
			log(6000, "ServiceRequest.setProperty()", "prop: {0}={1}",
				 propName, propValue);
			reqProps.put(propName, propValue);
		}

		public String toString() {
			String str = null;
			switch (requestType) {
			case GET: str = "GET: "; break;
			case POST: str = "POST: "; break;
			default: str = "Unknown: "; break;
			}

			return str + reqProps;
		}
	}


	protected class ServiceResponse 
	{
		/**
		 * OR-ing the small values onto these bases gives the usual numbers, e.g. 400 | 0x04 = 404,
		 * 200 | 0x02 = 202, 500 | 0x03 = 503.
		 */
		public static final int SUCCESS_MASK = 200;
		public static final int CLIENT_ERROR_MASK = 400;
		public static final int SERVER_ERROR_MASK = 500;

		public static final int OK = SUCCESS_MASK;
		public static final int CREATED = SUCCESS_MASK | 0x01;
		public static final int ACCEPTED = SUCCESS_MASK | 0x02;
		public static final int NO_CONTENT = SUCCESS_MASK | 0x04;

		public static final int BAD_REQUEST = CLIENT_ERROR_MASK;
		public static final int UNAUTHORIZED = CLIENT_ERROR_MASK | 0x01;
		public static final int FORBIDDEN = CLIENT_ERROR_MASK | 0x03;
		public static final int NOT_FOUND = CLIENT_ERROR_MASK | 0x04;

		public static final int INTERNAL_ERROR = SERVER_ERROR_MASK;
		public static final int NOT_IMPLEMENTED = SERVER_ERROR_MASK | 0x01;
		public static final int UNAVAILABLE = SERVER_ERROR_MASK | 0x03;

		private static final String CRLF = "\r\n";

		private ServiceRequest peerRequest;
		private OutputStream outs;
		private HashMap /* <String,String> */ headers;
		private boolean inHeader;

		public ServiceResponse(ServiceRequest req, int responseCode) throws IOException {
			peerRequest = req;
			outs = req.getClientSocket().getOutputStream();
			headers = null;
			inHeader = true;
			// The status line is sent at once, with the code and no reason phrase, e.g. "HTTP/1.0
			// 404".
			outs.write(("HTTP/1.0 "+ responseCode + CRLF).getBytes());
		}

		public ServiceResponse(HttpService service, ServiceRequest req, int responseCode) throws IOException {
			this(req, responseCode);
		}

		public void putHeader(String attrName, String attrValue) {
			if (inHeader) {
				if (headers == null) {
					headers = new HashMap();
				}
				headers.put(attrName, attrValue);
			}
		}

		/**
		 * Writes the held headers in HashMap order, then the blank line that ends the header
		 * block. This runs only once, since inHeader turns false, and putHeader calls after that
		 * are dropped.
		 */
		private void flushHeaders() throws IOException {
			if (inHeader) {
				String key, val;
				if (headers != null) {
					Iterator hi = headers.entrySet().iterator();
					while (hi.hasNext()) {
						Map.Entry entry = (Map.Entry)hi.next();
						key = (String)entry.getKey();
						val = (String)entry.getValue();
						outs.write((key + ": " + val + CRLF).getBytes());
					}
				}
				outs.write(CRLF.getBytes());
				inHeader = false;
			}
		}

		public void putData(byte[] data, int offset, int size) throws IOException {
			flushHeaders();
			outs.write(data, offset, size);
		}

		/**
		 * Headers and the blank line are written only by putData, so closing without data sends
		 * just the status line.
		 */
		public void close() throws IOException {
			outs.flush();
			peerRequest.getClientSocket().close();
		}
	}


	private final int BUFF_SIZE = 512;
	private final int THR_POOL_SIZE = 3;
	private int port;
	private Thread serverThread;
	private ServerSocket serverSocket;
	private ServiceThreadPool svcThrPool;

	protected void setServerSocket(ServerSocket ss) {
		serverSocket = ss;
	}

	protected void setPort(int port) {
		this.port = port;
	}

	protected int getPort() {
		return this.port;
	}

	/**
	 * A size above one enables or resizes the pool. One or less drops it, so requests run on the
	 * accept thread and getThreadPoolSize reports 1. Shrinking does not remove workers already
	 * pooled.
	 */
	protected void setThreadPoolSize(int sz) {
		if (sz > 1) {
			if (svcThrPool != null) {
				svcThrPool.setSize(sz);
			} else {
				svcThrPool = new ServiceThreadPool(this, sz);
			}
		} else {
			svcThrPool = null;
		}
	}

	protected int getThreadPoolSize() {
		if (svcThrPool != null)
			return svcThrPool.getSize();
		else
			return 1;
	}

	/**
	 * Reads up to the blank line ending the headers. '\r' is skipped, so both CRLF and bare LF end
	 * a line. Line text lives in buff[1..pos]. Returns null if the stream ends before the blank
	 * line, after closing the connection.
	 */
	private ServiceRequest getRequest(Socket clientSocket) throws IOException {
		InputStream in = clientSocket.getInputStream();
		byte[] buff = new byte[BUFF_SIZE];
		buff[0] = '\n';  // worm-hole to simplify processing
		int pos = 0, c = -1, nprops = 0;
		ServiceRequest req = null;

		while ((c = in.read()) != -1) {
			switch (c) {
			case '\r': 
				break;
			case '\n': {
				String prop = new String(buff, 1, pos);
				// Resource is the text between the method and the last " HTTP/", or the end of a
				// line that names no version. For example, "GET /a/b HTTP/1.0" gives "/a/b". An
				// unrecognised method ends the connection.
				if (nprops == 0) {  // first line is the request line
					int verIdx = prop.lastIndexOf(" HTTP/") < 0 ? prop.length() : prop.lastIndexOf(" HTTP/");
					if (prop.startsWith("GET ")) {
						req = new ServiceRequest(ServiceRequest.GET, clientSocket);
						req.setProperty("Resource", 
								 prop.substring(4, verIdx));
					} else if (prop.startsWith("POST ")) {
						req = new ServiceRequest(ServiceRequest.POST, clientSocket);
						req.setProperty("Resource",
								 prop.substring(5, verIdx));
					} else {
						log(3000, "getRequest()", "Unknown request: {0}", prop);
						throw new IOException("Unknown request: " + prop);
					}
				} else {
					// Only buff[0] can hold '\n', so this test holds exactly when pos is 0. For
					// example, "Host: x\n\n" ends with an empty line and returns the request built
					// so far.
					if (buff[pos] == c) {	 // An empty line marks end..
						return req;
					} else {
						// The value is trimmed but the name is not, e.g. "Host:  a " gives Host=a.
						int sepIdx = prop.indexOf(':');
						if (sepIdx < 0) {
							System.out.println(prop);
						}
						req.setProperty(prop.substring(0, sepIdx), 
								 prop.substring(sepIdx + 1).trim());
					}
				}
				pos = 0; 
			 	nprops++;
				continue;
			}
			default:
				// Line text occupies buff[1..pos], so at most 511 bytes fit in one line. A longer
				// line closes the connection.
				if (pos + 1 >= buff.length) {
					clientSocket.close();
					throw new IOException("Request line exceeds " + BUFF_SIZE + " bytes");
				}
				buff[++pos] = (byte)c;
			}
		}
		clientSocket.close();
		return null;
	}
	
	/**
	 * Override point for subclasses. It runs on a pool thread or on the accept thread. req may be
	 * null when the connection closed before the header block was complete (getRequest has then
	 * closed the socket).
	 */
	protected void handleRequest(ServiceRequest req) throws IOException {
		log(5000, "handleRequest()", "req={0}", req);
	} 

	private static class ServiceThreadPool 
	{
		private static class ServiceThread extends Thread
		{
			/**
			 * Hand-off slot between the dispatcher and this thread, guarded by this thread's
			 * monitor.
			 */
			private transient ServiceRequest req;
			private final ServiceThreadPool threadPool;

			/**
			 * The first request is set before the thread starts, so the thread cannot enter the pool
			 * while that request is still on its way.
			 */
			public ServiceThread(ServiceThreadPool threadPool, ServiceRequest req) {
				this.threadPool = threadPool;
				this.req = req;
				start();
			}

			public synchronized void handleRequest(ServiceRequest req) {
				threadPool.service.log(6000, 
					   "ServiceThreadPool.ServiceThread..handleRequest()", 
					   "req={0}", req);
				this.req = req;
				notify();
			}

			private synchronized ServiceRequest getRequest()
				throws InterruptedException 
			{
				// enterPool runs while this monitor is held, and wait releases it. A dispatcher
				// that takes this thread from the pool therefore blocks in handleRequest until the
				// thread waits, so its notify is not lost. When the pool is full, this returns
				// null.
				if (req == null) {
					if (!threadPool.enterPool())
						return null;
					wait();
					threadPool.service.log(6000, 
						   "ServiceThreadPool.ServiceThread.getRequest()", 
						   "waken up from pool req={0}", req);
				}
				ServiceRequest tmp = req;
				req = null;
				return tmp;
			}

			/**
			 * Exceptions from the handler are logged and end the request's connection, so one bad
			 * request does not end the worker thread.
			 */
			public void run() {
				// A null request, whether from a full pool or handed in as null, breaks out and
				// ends the thread. An interrupt during wait is logged, and since the flag is then
				// clear, the loop continues.
				while (!interrupted()) {
					ServiceRequest req = null;
					try {
						req = getRequest();
						if (req != null) {
							threadPool.service.handleRequest(req);
						} else {
							break;
						}
					} catch (InterruptedException ie) {
						threadPool.service.log(3000, 
							   "ServiceThread.run()", "interrupted");
					} catch (Exception e) {
						threadPool.service.log(2000, 
							   "ServiceThread.run()", "Caught exception {0}", e);
						closeQuietly(req == null ? null : req.getClientSocket());
					}
				}
			}

		} /* END: ServiceThread */
	 

		private final HttpService service;
		/**
		 * Limits how many idle workers are kept; it does not cap running threads. It is volatile
		 * so that a resize is seen by workers calling enterPool.
		 */
		private volatile int poolSize;
		/**
		 * Idle workers, each waiting in its getRequest. The Vector is used as a stack and locked
		 * for every access.
		 */
		private Vector pool;

		public ServiceThreadPool(HttpService service, int poolSize) {
			this.service = service;
			this.poolSize = poolSize;
			pool = new Vector(poolSize);
		}

		public void setSize(int sz) {
			poolSize = sz;
		}

		public int getSize() {
			return poolSize;
		}

		public void handleRequest(ServiceRequest req) {
			ServiceThread st = null;
			synchronized (pool) {
				// Takes the most recently pooled worker. With none idle, a new thread is started
				// with req already set.
				if (pool.size() > 0) {
					st = (ServiceThread)pool.lastElement();
					pool.removeElementAt(pool.size() - 1);
				} else {
					service.log(6000, "ServiceThreadPool.handleRequest()", 
						   "increasing thread-pool size");
					new ServiceThread(this, req);
				}
			}
			service.log(6000, "ServiceThreadPool.handleRequest()", "req={0}", req);
			// The hand-off runs after the pool lock is released, so the dispatcher never holds
			// that lock while acquiring a worker's monitor.
			if (st != null)
				st.handleRequest(req);
		}

		private boolean enterPool() {
			synchronized (pool) {
				if (pool.size() < poolSize) {
					pool.addElement(Thread.currentThread());
					return true;
				} else {
					return false;
				}
			}
		}

	}

	public HttpService(int port) {
		this.port = port;
		serverSocket = null;
		serverThread = null;
		setThreadPoolSize(THR_POOL_SIZE);
	}

	/**
	 * Leaves port at -1, which new ServerSocket rejects, so setPort or setServerSocket must be
	 * called before start.
	 */
	protected HttpService() {
		port = -1;
		serverSocket = null;
		serverThread = null;
		setThreadPoolSize(THR_POOL_SIZE);
	}

	/**
	 * Errors on one connection are logged, the connection is closed, and accepting continues.
	 */
	public void run() {
		try {
			while (!Thread.interrupted()) {
				Socket clientSocket = null;
				try {
					clientSocket = serverSocket.accept();
					if (svcThrPool != null) {
						log(6000, "run()", "multi-threading enabled for handleRequest");
						// getRequest runs here on the accept thread, so only handleRequest moves
						// to a worker. A null request is passed on as is.
						svcThrPool.handleRequest(getRequest(clientSocket));
					} else {
						handleRequest(getRequest(clientSocket));
					}
				} catch (Exception e) {
					// stop interrupts this thread and closes the socket, which makes accept throw.
					// The interrupted flag, read and cleared here, tells that apart from a
					// connection error.
					if (Thread.interrupted()) {
						break;
					}
					log(2000, "run()", "Caught exception {0}", e);
					closeQuietly(clientSocket);
				}
			}
		} catch (Exception e) {
			log(2000, "run()", "Caught exception {0}", e);
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ioe) {
		}
	}

	public void start() throws IOException {
		// A second start while running is only logged. A socket supplied by setServerSocket is
		// kept; otherwise one is bound to port.
		if (serverThread == null) {
			if (serverSocket == null)
				setServerSocket(new ServerSocket(port));
			serverThread = new Thread(this);
			serverThread.setDaemon(true);
			serverThread.start();
		} else {
			log(3000, "start()", "Start-up attempted but service is already running");
		}
	}

	public void stop() {
		try {
			if (serverThread != null) {
				serverThread.interrupt(); 
				serverSocket.close();   /* this will unblock serverThread */
				serverSocket = null;
				serverThread = null;
			} else {
				log(2000, "stop()", "Shutdown attempted but service is not running");
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public static void main(String[] args) throws Exception {
		// Serves on port 1977 with the base handleRequest, which only logs. The main thread blocks
		// on a private monitor so that the JVM, whose accept thread is a daemon, keeps running.
		HttpService service = new HttpService(1977);
		service.start();
		Object lock = new Object();
		synchronized (lock) {
			lock.wait();
		}
		service.stop();
	}

}
