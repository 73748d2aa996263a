/*
 * Serves per-user files over the AVU protocol on top of HttpService. start reads the docroot and
 * port, configures the shared Handler and begins listening, after which each request reaches
 * handleRequest. The operation header selects a read or a write. Both go through checkAccess,
 * which maps the requesting user to a directory under the docroot and returns the real File or
 * null. Reads stream the file back with its length, writes copy the request body from the client
 * socket into the file, and denied or incomplete requests get BAD_REQUEST.
 */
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
import org.ixvivik.perv.protocols.avu.Handler;

public class AvuImpl extends HttpService
{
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


   /**
    * Base directory that holds one folder per cell and, inside it, one per user; it is assigned
    * before super.start begins listening, so every request sees it.
    */
   private String docRoot;


   public void start() throws IOException
   {
      final String MTD = "start()";

      // Setup docRoot (file system docroot)
      docRoot = Exehda.getServiceProperty(SERVICE_NAME, "docroot", DEFAULT_DOCROOT);
      log(4000, MTD, "Set up file system docroot to \"{0}\"", docRoot);

      // publish the AVU host for clients
      System.getProperties().put("isam.avuHost", "localhost");

      // Setup port
      int port = Exehda.getServiceProperty(SERVICE_NAME, "port", DEFAULT_PORT);
      // Handler.config keeps only the first host and port it receives, so if another component in
      // this JVM configured it earlier, that setting stays.
      Handler.config("localhost", port);
      setPort(port);

      // Listening starts only after docRoot and the port are set, because request handling reads
      // docRoot.
      super.start();

      log(4000, MTD, "Listening at port " + port);
   }


   protected void handleRequest(ServiceRequest req) throws IOException
   {
      // getAvuOperation returns only READ or WRITE, so an unrecognized header is handled as a
      // read.
      switch(getAvuOperation(req)){
         case AVU_OP_READ:
            handleAvuRead(req);
            break;

         case AVU_OP_WRITE:
            handleAvuWrite(req);
            break;

         default:
            log(2000, "handleRequest()", "Opps! Unknown AVU operation.");
      }
   }


   /**
    * Returns the on-disk File when the user's directory exists, the file's directory lies inside
    * it and, for reads, the file exists; otherwise it returns null, which callers answer with
    * BAD_REQUEST. userName must contain '@', otherwise substring(0, -1) throws.
    */
   protected File checkAccess(String fileName, String userName, int op)
   {
      final String MTD = "checkAccess()";

      // "user@cell" maps to <docroot>/cell/user
      int atIndex = userName.indexOf("@"); 
      // Example: "u@c" gives cellName "c" and userPart "u"; the first '@' splits, so "u@c@d"
      // yields cell "c@d".
      String cellName = userName.substring(atIndex + 1);
      String userPart = userName.substring(0, atIndex);
      // Rejecting separators and dot names keeps each part to a single directory level below the
      // docroot.
      if (!isPathName(cellName) || !isPathName(userPart))
         return null;
      String userPath = cellName + File.separator + userPart; 

      try{
         File userDir = new File(docRoot + File.separator + userPath);
         if (!userDir.exists() || !userDir.isDirectory())
            return null;

         File realFilePath = new File(userDir, fileName);
         File realFileDir = new File(realFilePath.getParent());
         String userCanon = userDir.getCanonicalPath();
         String dirCanon = realFileDir.getCanonicalPath();
         // Comparing canonical paths catches ".." and links in fileName, so "../v/f" resolves to
         // <docroot>/c/v and is refused. The appended separator stops a sibling such as
         // <docroot>/c/u2 from passing as a prefix of <docroot>/c/u.
         if (!dirCanon.equals(userCanon) && !dirCanon.startsWith(userCanon + File.separator))
            return null;

         switch(op){
            case AVU_OP_READ:
               if (!realFilePath.exists() || !realFilePath.isFile())
                  return null;
               break;

            case AVU_OP_WRITE:
               // mkdirs returns false when the directory already exists, hence the exists check;
               // creating it lets writes go into new subfolders.
               if ((!realFileDir.mkdirs() && !realFileDir.exists()) || !realFileDir.isDirectory())
                  return null;
               break;

            default:
               return null;
         }

         return realFilePath;
      }
      catch (IOException ioe){
         log(2000, MTD, ioe); 
      }

      return null;
   }


   /**
    * True for a non-empty single path segment: no '/', no platform separator, and not "." or "..".
    */
   private static boolean isPathName(String name)
   {
      return name.length() > 0 && !name.equals(".") && !name.equals("..")
         && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
   }


   protected int getAvuOperation(ServiceRequest req)
   {
      // Reads are the default, so a missing header or any value other than exactly "write" selects
      // AVU_OP_READ.
      int op = AVU_OP_READ;
      String opString = req.getProperty(PROP_AVU_OPERATION);

      System.out.println("Operation == " + opString);

      if ("write".equals(opString))
         op = AVU_OP_WRITE;

      return op;
   }


   protected void handleAvuRead(ServiceRequest req) throws IOException 
   {
      final String MTD = "handleAvuRead()";

      String fileName = req.getProperty(PROP_AVU_RESOURCE);
      String userName = req.getProperty(PROP_AVU_USER);

      File realPath = checkAccess(fileName, userName, AVU_OP_READ);
      if (realPath != null){
         log(4000, MTD, "Serving {0} to user {1}, real path is {2}", fileName, userName, realPath);

         ServiceResponse resp = new ServiceResponse(this, req, ServiceResponse.OK);

         // The length is sent before the body, so it is the file size at this moment.
         resp.putHeader(CONTENT_LENGTH, "" + realPath.length()); 

         byte[] buff = new byte[4096];
         InputStream ins = new FileInputStream(realPath);
         int nr;
         try{
            while( (nr = ins.read(buff)) != -1)
               resp.putData(buff, 0, nr);
         }
         finally{
            // Closing in finally releases the file even when sending to the client fails.
            ins.close();
         }

         resp.close();
      }
      else{
         log(2000, MTD, "Access denied to {0}, real path is {1}", fileName, realPath);

         new ServiceResponse(this, req, ServiceResponse.BAD_REQUEST).close();
      }
   }


   protected void handleAvuWrite(ServiceRequest req) throws IOException 
   {
      final String MTD = "handleAvuWrite()";

      String fileName = req.getProperty(PROP_AVU_RESOURCE);
      String userName = req.getProperty(PROP_AVU_USER);
      // This is parsed before the access check, so a missing or non-numeric Content-Length throws
      // NumberFormatException even for requests that would be denied.
      int bytesToRead = Integer.parseInt(req.getProperty(CONTENT_LENGTH));

      File realPath = checkAccess(fileName, userName, AVU_OP_WRITE);
      if (realPath != null){
         log(4000, MTD, "Writing to {0} in behalf of {1}, real path is {2}", fileName, userName, realPath);

         Socket clientSocket = req.getClientSocket();
         InputStream ins = clientSocket.getInputStream();
         byte[] buff = new byte[4096];
         // Opening the stream creates or truncates the file before any body bytes arrive.
         OutputStream outs = new FileOutputStream(realPath);

         int nr = 0, bytesRead;
         try{
            // Copies until bytesToRead bytes have been counted or the socket reaches end of
            // stream; after an early end bytesRead stays below bytesToRead and the reply becomes
            // BAD_REQUEST.
            for (bytesRead = 0; bytesRead < bytesToRead; bytesRead += nr){
               nr = ins.read(buff);
               if (nr == -1)
                  break;
               outs.write(buff, 0, nr);
            }
         }
         finally{
            outs.close();
         }

         // a body that ends before its Content-Length is not a complete write
         new ServiceResponse(this, req, bytesRead < bytesToRead ? ServiceResponse.BAD_REQUEST : ServiceResponse.OK).close();
      }
      else{
         log(2000, MTD, "Access denied to {0}, real path is {1}", fileName, realPath);

         new ServiceResponse(this, req, ServiceResponse.BAD_REQUEST).close();
      }
   }
}
