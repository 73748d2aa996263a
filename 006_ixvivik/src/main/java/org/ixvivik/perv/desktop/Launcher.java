/*
 * Command-line launcher that reads an XML application descriptor from a URL, optionally adds
 * trailing arguments to it as parameter elements, and posts the result over HTTP to a gatekeeper
 * service. The static initializer sets default system properties for the URL handler package and
 * the gatekeeper host and port. It then overlays them with a file in the user's home directory, so
 * user values win. main parses the arguments and calls launch, which reads the gatekeeper address
 * from those properties.
 */
package org.ixvivik.perv.desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.ixvivik.util.xml.XmlElement;

public class Launcher {
    
    static final boolean NDEBUG = false;
    
    /**
     * Exit statuses passed to System.exit: 0x41 when no arguments are given at all, 0x42 for an
     * unrecognized argument.
     */
    static final int ERR_ARG_MISSING = 0x41;
    static final int ERR_UNEXPECTED = 0x42;
    static final String PROGRAM_NAME = "isam-run";
    
    /**
     * Resolved against the user.home property by loadUserConf.
     */
    static final String USER_PROPS_FILE = ".isam_config";
    
    static {
        Properties sysprop = System.getProperties();
        
        // Standard Java property listing package prefixes searched for URL protocol handlers; it
        // is set here, before main builds any URL, so that launch can open descriptor URLs whose
        // handlers live under this package.
        sysprop.put("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");
        sysprop.put("isam.gatekeeper.host", "localhost");
        // Stored as a string because launch reads it back through Integer.getInteger, which parses
        // the system property.
        sysprop.put("isam.gatekeeper.port", "29901");
        
        // Runs after the defaults above, so a key in the user file replaces the default of the
        // same name.
        loadUserConf();
    }
    
    private final static void loadUserConf() {
        File userConfFile = new File(new StringBuffer()
                             .append(System.getProperty("user.home"))
                             .append(System.getProperty("file.separator"))
                             .append(USER_PROPS_FILE)
                             .toString());
        
        if(userConfFile.exists()) {
            try {
                // Properties.load adds every key in the file to the system properties, overwriting
                // existing values.
                System.getProperties().load(new FileInputStream(userConfFile));
            } catch(IOException ioe) {
                // A failed load is only reported; the defaults stay in effect and startup
                // continues.
                System.err.println(new StringBuffer()
                    .append("Warning: Loading of ~/").append(USER_PROPS_FILE).append(" failed.")
                    .append(ioe) .toString());
            }
        } else {
            System.err.println(
                    new StringBuffer().append("Warning: ~/").append(USER_PROPS_FILE)
                    .append(" not found. Using default values.").toString());
        }
    }
    
    
    
    private final static void printHelp() {
        
        System.err.println(
            "\nUsage: "+ PROGRAM_NAME +  " <app.isam> [OPTIONS] [-- params... ]\n"+
            "\n"+
            "Where possible OPTIONS are:\n"+
            "\n"+
            "\t -h            \t Show this message.\n"+
            "\t -i <inurl>    \t Set input URL\n"+
            "\t -o <outurl>   \t Set output URL\n"+
            "\t -e <errurl>   \t Set error output URL\n"+
            "\n"
        );
    }
    
    ////
    //// Main program
    ////
    
    public final static void launch(String appDescUrl, String inUrl, String outUrl, String errUrl, String[] params) throws Exception {
        
        // The descriptor is fetched through URL.openStream, so a file: path or any scheme with a
        // registered handler works.
        InputStreamReader descIn = new InputStreamReader(new URL(appDescUrl).openStream());
        XmlElement launchDesc;
        try {
            launchDesc = XmlElement.parse(descIn);
        } finally {
            // The reader is closed whether or not parsing throws.
            descIn.close();
        }
        
        if(params.length > 0) {
            
            // Each trailing argument becomes a param element holding it as text, all inside one
            // parameters element appended to the first child of the parsed root; for params
            // {"a","b"} this adds <parameters><param>a</param><param>b</param></parameters>.
            XmlElement parameters = XmlElement.createElement("parameters");
            for(int i = 0; i < params.length; i++) {
                XmlElement param = XmlElement.createElement("param");
                param.addChild(XmlElement.createPCData(params[i]));
                parameters.addChild(param);
            }
            
            ((XmlElement)launchDesc.getChildren().nextElement()).addChild(parameters);
        }
        URLConnection gkconn = new URL("http", 
                System.getProperty("isam.gatekeeper.host"),
                Integer.getInteger("isam.gatekeeper.port").intValue(),
                "/executor/startApplication").openConnection();
        
        // Requesting output makes an HTTP connection send the descriptor as a POST body.
        gkconn.setDoOutput(true);
        
        OutputStreamWriter out = new OutputStreamWriter(gkconn.getOutputStream());
        out.write(launchDesc.toString());
        // Closing the writer flushes the serialized descriptor into the request.
        out.close();
        // Reading one byte forces the request to complete and the response to arrive; the byte
        // itself is discarded.
        gkconn.getInputStream().read();
        
    }
    
    public static void main(String[] args) throws Exception {
        
        // Defaults kept when -i, -o or -e is not given.
        String inUrl = "file:/dev/null";
        String outUrl = "file:/dev/null";
        String errUrl = "file:/dev/null";
        
        String appDescUrl = null;
        String[] appArgs = new String[0];
        
        
        // The first argument is either -h or the descriptor location: a value starting with avu:
        // is used as a URL, and anything else is treated as a path and prefixed with file:, so
        // app.isam becomes file:app.isam.
        if(args.length  >= 1) {
            
            //// check if it is a help message request
            if("-h".equals(args[0])) {
                printHelp();
                System.exit(0);
            } else {
                //// Get the URL of the app
                appDescUrl = args[0].startsWith("avu:") ? args[0]
                            :  new StringBuffer().append("file:").append(args[0]).toString();
                
            }
           
            for(int i = 1; i < args.length; i++) {
                
                //// Check if it is a request for help
                if("-h".equals(args[i])) {
                    printHelp();
                    System.exit(0);
                }
                
                /* otherwise, check options */
                else if("-i".equals(args[i]) && i + 1 < args.length) {
                    // Each of -i, -o and -e takes the next argument as its value and skips it; given
                    // last, without a value, it is reported as an unexpected value.
                    inUrl = args[++i];
                } else if("-o".equals(args[i]) && i + 1 < args.length) {
                    outUrl = args[++i];
                } else if("-e".equals(args[i]) && i + 1 < args.length) {
                    errUrl = args[++i];
                }
                
                else if("--".equals(args[i])) {
                    // Everything after -- is passed on unparsed; for args {"x.isam","--","p","q"},
                    // i becomes 2 and appArgs is {"p","q"}, and the break keeps these from being
                    // read as options.
                    appArgs = new String[args.length - ++i];
                    System.arraycopy(args, i, appArgs, 0, appArgs.length);
                    break;
                }
                
                /* unknown argument */
                else {
                    System.err.println(
                        PROGRAM_NAME+ ": Unexpected value " + args[i] + "\n"
                       +"Try `" + PROGRAM_NAME + " -h` for help."
                    );
                    System.exit(ERR_UNEXPECTED);
                }
            } //// END for
            
            launch(appDescUrl, inUrl, outUrl, errUrl, appArgs);
            
        } //// END if
        else {  //// case: no arguments
            // Reached only when no argument at all is given.
            System.err.println(PROGRAM_NAME+ ": Argument missing.");
            System.err.println("Try `"+ PROGRAM_NAME +" -h` for help.");
            System.exit(ERR_ARG_MISSING);
        }
    }
    
}
