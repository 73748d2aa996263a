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
 * This is the service that implements the AVU protocol.  The AVU protocol is a
 * file-oriented protocol.  It is implemented on top of the HttpService.
 */

public class AvuImpl extends HttpService {
    /**
     * The service name of the AVU Service.  This name is used in accessing
     * properties of the this service.
     */
    static final String SERVICE_NAME = "avu";

    /**
     * The default location in the file system to be served by this service.
     * This value is used by default when no value is specified in the
     * properties of the service.
     */
    static final String DEFAULT_DOCROOT = "./";

    /**
     * The default network port at which this service accepts requests.  This
     * value is used by default when no value is specified in the properties
     * of the service.
     */
    static final int DEFAULT_PORT = 1977;
    
    /**
     * The name of the HTTP header that holds the operation to be performed
     * (e.g., read, write).
     */
    static final String PROP_AVU_OPERATION = "Isam-Avu-Operation";

    /**
     * The name of the HTTP header that holds the resource to be accessed.
     */
    static final String PROP_AVU_RESOURCE = "Resource";

    /**
     * The name of the HTTP header that holds the user identification of the
     * user of the operation.
     */
    static final String PROP_AVU_USER = "Isam-User";

    /**
     * The HTTP name for the header "Content-length".
     */
    static final String CONTENT_LENGTH = "Content-Length";

    /**
     * The AVU operation READ.
     */
    static final int AVU_OP_READ = 0;

    /**
     * The AVU operation WRITE.
     */
    static final int AVU_OP_WRITE = 1;

    static final int AVU_CELL_INDEX = 1;
    static final int AVU_USER_INDEX = 0;

    /**
     * The location in the file system to be served by this service.
     */
    private String docRoot;

    /**
     * This method starts the service (e.g., load configuration parameters).
     * @exception IOException if the server cannot listen at the network port
     * defined by this service (as configured in the properties of the service).
     */
    public void start ()
    throws IOException {
        String METHOD_NAME = "start()";

        // load information from the configuration file
        docRoot = Exehda.getServiceProperty(SERVICE_NAME, "docroot",
            DEFAULT_DOCROOT);
        log(4000, METHOD_NAME, "Set up file system docroot to "
            + "\"{0}\"", docRoot);

        // publish the AVU host for clients
        System.getProperties().put("isam.avuHost", "localhost");

        // The port must be set before super.start(), which listens at it; a missing property falls
        // back to 1977.
        int port = Exehda.getServiceProperty(SERVICE_NAME, "port", DEFAULT_PORT);
        setPort(port);
        super.start();
        log(4000, METHOD_NAME, 
            "Listening at port " + port);
    }

    /**
     * This method is invoked by the  superclass when an HTTP request has been
     * completely received and parsed into a bag of properties in the request
     * header.
     * @param req The request bean.
     * @exception IOException if an I/O error occurs while accessing the client
     * socket.
     */
    protected void handleRequest (ServiceRequest req)
    throws IOException {
        // Reading the user header here means a request with no Isam-User header fails in
        // getUserCellPair, before any response is written.
        switch (getAvuOperation(req)) {
        case AVU_OP_READ:
            handleAvuRead(req);
            break;
        case AVU_OP_WRITE:
            handleAvuWrite(req);
            break;
        default:
            // As written, getAvuOperation returns only READ or WRITE, so this branch is reached
            // only if that method is overridden.
            log(2000, "handleRequest()", "Opps! Unknown AVU operation.");
        }
    }

    /**
     * This method returns true if the resource can be accessed by the user
     * using the specified operation.
     * @param fileName The name of the resource to access
     * @param userName The user of the operation
     * @param op The operation to perform on the resource
     * @return boolean true if the user has access to the operation on the
     * resource.
     */
    protected boolean checkAccess (String fileName, String userName, int op) {
        // parent directory references would escape the user's directory
        if ((fileName != null && fileName.indexOf("..") != -1)
            || (userName != null && userName.indexOf("..") != -1))
            return false;
        if (op == AVU_OP_READ)
            return true;
        else
            return true;
    }

    /**
     * This method returns the operation requested in the headers: WRITE if
     * the operation header is "write", READ otherwise.
     * @param req The bean containing the request.
     */
    protected int getAvuOperation (ServiceRequest req) {
        // A missing or unrecognised operation header means READ, and the match against "write" is
        // case-sensitive.
        int op = AVU_OP_READ;
        
        // get operation from headers
        String opString = req.getProperty(PROP_AVU_OPERATION);
    
        System.out.println("Operation == " + opString);

        if ("write".equals(opString)) {
            op = AVU_OP_WRITE;
        }
    
        return op;
    }

    /**
     * Splits "user@cell" at the first "@". For example, "bob@lab" gives {"bob", "lab"} and "a@b@c"
     * gives {"a", "b@c"}. With no "@", indexOf returns -1 and substring(0, -1) throws
     * StringIndexOutOfBoundsException; a null name throws NullPointerException.
     */
    protected String [] getUserCellPair (String userName) {
        String [] userCellPair = new String[2];

        int atIndex = userName.indexOf("@");
        
        // store user part of user identification
        userCellPair[AVU_USER_INDEX] = userName.substring(0, atIndex);

        // store cell part of user identification
        userCellPair[AVU_CELL_INDEX] = userName.substring(atIndex + 1);

        return userCellPair;
    }

    /**
     * This method is called when the operation is an indication to "read" data
     * from a server file (i.e., use the file as an OUTPUT port).
     * @param req The bean containing the request.
     */
    protected void handleAvuRead (ServiceRequest req)
    throws IOException {
        String METHOD_NAME = "handleAvuRead()";

        // check to see if an operation was indicated
        String fileName = req.getProperty(PROP_AVU_RESOURCE);
        String userName = req.getProperty(PROP_AVU_USER);

        // user is seen as user@cell but path in file system uses cell/user
        String [] userCellPair = getUserCellPair(userName);

        // check if operation allowed on resource
        if (checkAccess(fileName, userName, AVU_OP_READ)) {
            // create the string to map to real path
            StringBuffer strBuff = new StringBuffer();
            // The parts are joined with no separator except the one between cell and user. docRoot
            // must end with "/" and the resource must start with "/". For example, "./" + "lab" +
            // "/" + "bob" + "/notes.txt" gives "./lab/bob/notes.txt".
            strBuff.append(docRoot);
            strBuff.append(userCellPair[AVU_CELL_INDEX]);
            strBuff.append("/");
            strBuff.append(userCellPair[AVU_USER_INDEX]);
            strBuff.append("");
            strBuff.append(fileName);

            String realPath = strBuff.toString();

            System.out.println("real path:" + realPath);

            File file = new File(realPath);
            // check if the file exists and is a regular file
            if (!file.isFile()) {
                log(2000, "handleAvuRead()", "File not found {0}, real path is {1}",
                    fileName, realPath);
            
                ServiceResponse resp = new ServiceResponse(this, req, 400);
                resp.close();
            // operation is allowed
            } else {
                log(4000, "handleAvuRead()", "Serving {0}, real path is {1}",
                    fileName, realPath);

                // create empty response to client
                ServiceResponse resp = new ServiceResponse(this, req, 200);

                // send back file length
                resp.putHeader(CONTENT_LENGTH, "" + file.length());

                // stream file to client

                // buffer for reading socket
                byte [] buff = new byte[4096];
                InputStream ins = new FileInputStream(file);
                int nr;

                // The finally closes the file even if sending fails. In that case resp.close() is
                // skipped and the exception reaches the caller.
                try {
                    while ((nr = ins.read(buff)) != -1)
                        resp.putData(buff, 0, nr);
                } finally {
                    ins.close();
                }
                resp.close();
            }
        // operation not allowed
        } else {
            log(2000, "handleAvuRead()", "Access denied {0}",
                fileName);
            
            // create empty response to client
            ServiceResponse resp = new ServiceResponse(this, req, 400);
            resp.close();
        }
    }

    /**
     * This method is called when the operation is an indication to "write" data
     * to a server file (i.e., use the file as an INPUT port).
     * @param req The bean containing the request.
     */
    protected void handleAvuWrite (ServiceRequest req)
    throws IOException {
        // check to see if an operation was indicated
        String fileName = req.getProperty(PROP_AVU_RESOURCE);
        String userName = req.getProperty(PROP_AVU_USER);
        // This is parsed before the access check. A missing or non-numeric Content-Length throws
        // NumberFormatException and no response is sent.
        int bytesToRead = 
            Integer.parseInt(req.getProperty(CONTENT_LENGTH));

        // user is seen as user@cell but path in file system uses cell/user
        String [] userCellPair = getUserCellPair(userName);

        // check if operation allowed on resource
        if (checkAccess(fileName, userName, AVU_OP_WRITE)) {
            // these are the bytes read from the socket
            Socket clientSocket = req.getClientSocket();
            InputStream ins = clientSocket.getInputStream();

            // buffer for reading socket
            byte [] buff = new byte[4096];

            // this is the file to be written into
            OutputStream outs = 
                new FileOutputStream(docRoot + 
                userCellPair[AVU_CELL_INDEX] + "/" +
                userCellPair[AVU_USER_INDEX] + "" +
                fileName);

            int nr = 0;
            int bytesRead = 0;

            try {
                // The loop stops once Content-Length bytes have arrived or the client closes the
                // stream. A single read may return fewer bytes than the buffer holds.
                while (bytesRead < bytesToRead) {
                    nr = ins.read(buff);
                    // the client closed the connection early
                    if (nr == -1)
                        break;
                    outs.write(buff, 0, nr);
                    bytesRead += nr;
                }
            } finally {
                // The file is closed even if a socket read fails; the exception then propagates
                // before any response is sent.
                outs.close();
            }

            // a body that ends before its Content-Length is not a complete write
            ServiceResponse resp = new ServiceResponse(this, req,
                bytesRead < bytesToRead ? 400 : 200);
            resp.close();
        // operation not allowed
        } else {
            ServiceResponse resp = new ServiceResponse(this, req, 400);
            resp.close();
        }
    }
}
