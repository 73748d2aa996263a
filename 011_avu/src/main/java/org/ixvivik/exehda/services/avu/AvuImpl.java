package org.ixvivik.exehda.services.avu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.HttpService;

/**
	Implements an avu service.
 */
public class AvuImpl extends HttpService {

	static final String SERVICE_NAME = "avu";
	static final String DEFAULT_DOCROOT = "./";
	
	static final int DEFAULT_PORT = 1977; 
	
	static final String PROP_AVU_OPERATION = "Isam-Avu-Operation";
	static final String PROP_AVU_RESOURCE = "Resource";
	static final String PROP_AVU_USER = "Isam-User";
	static final String CONTENT_LENGTH = "Content-Length";
	
	static final int AVU_OP_READ = 0;
	static final int AVU_OP_WRITE = 1;
	
	static final int AVU_CELL_INDEX = 1;
	static final int AVU_USER_INDEX = 0;

	private final String docRoot;

	/**
		Creates a new AvuImpl object.	 	
	 */
	public AvuImpl() {
		super(Exehda.getServiceProperty(SERVICE_NAME, "port",DEFAULT_PORT));

		this.docRoot = Exehda.getServiceProperty(SERVICE_NAME, "docroot",DEFAULT_DOCROOT);
	}
    
    /**
     * Any operation other than write is served as a read, because getAvuOperation defaults to
     * read.
     */
    protected void handleRequest( ServiceRequest req ) throws IOException {
    	// Check for AVU headers and dispatch to appropriate handler
    	
    	int op;
    	
    	op = getAvuOperation( req );
    	
    	switch(op) {
    	
    	case AVU_OP_READ:
    		handleAvuRead( req );
    		break;
    		
    	case AVU_OP_WRITE:
    		handleAvuWrite( req );
    		break;
    		
   		default:
    		log(2000,"handleRequest()","Opps! Unknown AVU operation.");
    	}
    }
    
    /**
    	Check if the operation is allowed.
     */
    protected boolean checkAccess(String fileName,String userName,int op) {
    	// TODO: replace it with real code 
		if ( op == AVU_OP_READ) {
			//We can access all files for reading!
			return true;
		}
		else {
			return true;
		}
    }
    
    /**
    	Get the operation from the request, either Read or Write.
     */
    protected int getAvuOperation( ServiceRequest req ) {
    	// A missing header or any value other than exactly "write" (case-sensitive) means read.
    	int op = AVU_OP_READ;
    	
    	String opString = req.getProperty(PROP_AVU_OPERATION);
    	
    	System.out.println("Operation == " + opString);
    	
    	if ( "write".equals(opString) ) {
    		op = AVU_OP_WRITE;
    	}
    	
   		return op;
    }
    
    /**
    	Get the user and cell from the string.
     */
    protected String[] getUserCellPair(String userName) {
    	String[] userCellPair = new String[2];
    	// Splits at the first '@', e.g. "u1@c1" gives user "u1" and cell "c1". With no '@',
    	// indexOf is -1 and substring(0,-1) throws.
    	int atIndex = userName.indexOf("@");
    	userCellPair[AVU_USER_INDEX] = userName.substring(0,atIndex);
    	userCellPair[AVU_CELL_INDEX] = userName.substring(atIndex+1);
    	return userCellPair;
    }
    
    /**
    	Resolve the file of a user inside the doc root, or null if the
    	resulting path lies outside of it.
     */
    private File resolveFile(String cell, String user, String fileName) throws IOException {
    	String base = new File(docRoot).getCanonicalPath();
    	// The trailing separator keeps a sibling such as /srv/avu2 from passing the prefix test
    	// against /srv/avu.
    	if (!base.endsWith(File.separator)) {
    		base = base + File.separator;
    	}
    	// The canonical form resolves ".." before the prefix test. No separator is put between
    	// user and fileName, so cell c1, user u1 and "/a.txt" give docroot/c1/u1/a.txt.
    	File file = new File(docRoot + cell + "/" + user + "" + fileName).getCanonicalFile();
    	if (!file.getPath().startsWith(base)) {
    		return null;
    	}
    	return file;
    }
    
    /**
    	Handle a read request.
     */
    protected void handleAvuRead( ServiceRequest req ) throws IOException {
    	String fileName;
    	String userName;
    	
    	fileName = req.getProperty(PROP_AVU_RESOURCE);
    	userName = req.getProperty(PROP_AVU_USER);
    	
    	// extract user and cell from user name 
    	String[] userCellPair = getUserCellPair(userName);
    	
    	if ( checkAccess( fileName, userName, AVU_OP_READ ) ) {
    		File file = resolveFile( userCellPair[AVU_CELL_INDEX],
    							  userCellPair[AVU_USER_INDEX],
    							  fileName );
    		
			// A missing file, a directory or a path outside the doc root all get 400.
			if ( file != null && file.isFile() ) {
		   		
		   		// create a readable response and dump file content
		   		ServiceResponse resp = new ServiceResponse( this, req, 200 );
				// The length is taken before streaming, since headers precede the body.
				resp.putHeader(CONTENT_LENGTH,(long)file.length()+"");

				byte[] buff = new byte[ 4096 ];
	    		InputStream ins;
	    		int read;
	    		
	    		// open the file and dump the content to the response stream
	    		// XXX: Missing permission check
	    		ins = new FileInputStream(file);
	    		try {
	    			while ((read=ins.read(buff)) != -1) {
	      				resp.putData(buff,0,read);
					}
	    		} finally {
	    			ins.close();
	    		}
	    		
	    		// close the response
	    		resp.close();
	    		
			} 
			else {
	    		ServiceResponse resp = new ServiceResponse( this, req, 400 );
				resp.close();
				return;
			}
    	} 
    	else {
    		ServiceResponse resp = new ServiceResponse( this, req, 400 );
			resp.close();
			return;
    	}
    }
    
    /**
    	Handle a write request.
     */
	protected void handleAvuWrite( ServiceRequest req ) throws IOException {
		String fileName;
    	String userName;
    	int bytesRead = 0; //number of bytes already read
    	int bytesToRead;
    	
    	fileName = req.getProperty(PROP_AVU_RESOURCE);
    	userName = req.getProperty(PROP_AVU_USER);
    	// A missing or non-numeric header throws here, before any file is opened.
    	bytesToRead = Integer.parseInt(req.getProperty(CONTENT_LENGTH));
    	
    	// extract user and cell from user name 
    	String[] userCellPair = getUserCellPair(userName);
    	
    	File file = resolveFile( userCellPair[AVU_CELL_INDEX],
    							  userCellPair[AVU_USER_INDEX],
    							  fileName );
    	
    	// Resolution runs first, so a path outside the doc root is refused before access is
    	// checked.
    	if ( file != null && checkAccess( fileName, userName, AVU_OP_WRITE ) ) {
    		// read data directly from the communication stream and write 
    		// to a file in the doc root
    		Socket clientSocket = req.getClientSocket();
    		InputStream ins = clientSocket.getInputStream();
    		
    		int nr = 0;
			byte[] buff = new byte[ 4096 ];
			// This truncates an existing file, so a short body leaves it partly overwritten.
			OutputStream outs = new FileOutputStream(file);

    		try {
    			// With a Content-Length of 0 the loop is skipped, leaving an empty file and a 200.
    			while( bytesRead < bytesToRead ) {
    				//XXX: Missing timeout
    				nr = ins.read(buff);
    				// the client closed the connection early
    				if (nr == -1)
    					break;
    				outs.write(buff,0,nr);
    				bytesRead += nr;
    			}
    		} finally {
    			//finished reading, close the stream
    			outs.close();
    		}
    		
			// a body that ends before its Content-Length is not a complete write
			ServiceResponse resp = new ServiceResponse( this, req, bytesRead < bytesToRead ? 400 : 200 );
			resp.close();
			return;
    	} 
    	else {
    		ServiceResponse resp = new ServiceResponse( this, req, 400 );
			resp.close();
			return;
    	}
	}
}
