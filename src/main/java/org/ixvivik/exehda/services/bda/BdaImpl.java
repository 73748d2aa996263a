/*
 * Serves files from a configured document root as a network service, reading the port and root
 * from the "bda" service properties. Each request is routed by its operation header. A read checks
 * access, confinement to the root and that the target is a regular file, then streams the file
 * with its length. Any failed check and every write get a BAD_REQUEST response.
 */
package org.ixvivik.exehda.services.bda;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.HttpService;

public class BdaImpl extends HttpService 
{
    final static String SERVICE_NAME                = "bda";
    final static String DEFAULT_DOCROOT             = "./";
    final static int    DEFAULT_PORT                = 1978;

    final static String PROP_BDA_OPERATION          = "Isam-Bda-Operation";
    final static String PROP_BDA_RESOURCE           = "Resource";
    final static String PROP_BDA_USER               = "Isam-User";

    final static int BDA_OP_READ                    = 0;
    final static int BDA_OP_WRITE                   = 1;

    private final String docRoot;

    public BdaImpl()
    {
        super( Exehda.getServiceProperty(SERVICE_NAME,"port",DEFAULT_PORT) );

        // The resource name is appended to this string without a separator, so the root should end
        // with one: the default "./" plus "a.txt" gives "./a.txt".
        docRoot = Exehda.getServiceProperty( SERVICE_NAME,"docroot",DEFAULT_DOCROOT );
    }

    public void start() throws java.io.IOException
    {
        super.start();
        // Set only after super.start() returns, so a failed start leaves the property unset.
        System.getProperties().put( "isam.bdaHost", "localhost" );
    }

    protected void handleRequest( ServiceRequest req ) throws java.io.IOException
    {
        switch( getBdaOperation(req) )
        {
            case BDA_OP_READ: handleBdaRead( req ); break;
            case BDA_OP_WRITE: handleBdaWrite( req ); break;
            default: log(3000,"handleRequest", "Unknown BDA operation.", null );
        }
    }

    protected boolean checkAccess( String fileName, String userName, int op )
    {
        // Only the operation is checked; file and user names do not affect the result.
        if ( op == BDA_OP_READ )
            return true;
        else
            return false;
    }

    protected int getBdaOperation( ServiceRequest req )
    {
        int op = BDA_OP_READ;

        String opString = req.getProperty( PROP_BDA_OPERATION );
        // Calling equals on the literal tolerates a missing header, so null or any other value,
        // including "Write", means read.
        if ( "write".equals(opString) )
            op = BDA_OP_WRITE;

        return op;
    }

    /* Rejects resource names that resolve outside the document root */
    private boolean isInDocRoot( File file ) throws java.io.IOException
    {
        String root = new File( docRoot ).getCanonicalPath();
        String path = file.getCanonicalPath();
        // Adding the separator keeps a root of /srv/doc from matching /srv/docs/x, while the
        // canonical paths have already resolved ".." and links.
        String prefix = root.endsWith( File.separator ) ? root : root + File.separator;
        return path.equals( root ) || path.startsWith( prefix );
    }

    protected void handleBdaRead( ServiceRequest req ) throws java.io.IOException
    {
        String fileName = req.getProperty( PROP_BDA_RESOURCE );
        String userName = req.getProperty( PROP_BDA_USER );

        File file = new File( docRoot+fileName );

        // isFile rejects directories and missing files, so every failure gets the same response.
        if ( checkAccess(fileName,userName,BDA_OP_READ) && isInDocRoot(file) && file.isFile() )
        {
            /* Access checked, write data */

            ServiceResponse resp = new ServiceResponse( this, req, ServiceResponse.OK );

            // The length is sent before any data is streamed.
            resp.putHeader( "Content-Length", ""+file.length() );

            byte[] buff = new byte[4096];
            InputStream ins = new FileInputStream( file );
            int read;

            try
            {
                while( (read=ins.read(buff))!=-1 )
                    resp.putData( buff, 0, read );
            }
            finally
            {
                // Closing in finally releases the file even if putData throws, and resp.close() is
                // then skipped.
                ins.close();
            }

            resp.close();
        }
        else
        {
            /* Not Authorized */

            ServiceResponse resp = new ServiceResponse( this, req, ServiceResponse.BAD_REQUEST );
            resp.close();
        }
    }

    protected void handleBdaWrite( ServiceRequest req ) throws java.io.IOException
    {
        /* Writes are not permitted */
        new ServiceResponse( this, req, ServiceResponse.BAD_REQUEST ).close();
    }
}
