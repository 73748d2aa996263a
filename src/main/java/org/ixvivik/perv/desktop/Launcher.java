/*
 * Reads an application descriptor from a file or avu: URL, appends any command-line parameters to
 * it and sends its XML text over HTTP to the gatekeeper's /executor/startApplication path. The
 * static initializer sets the protocol handler package and default gatekeeper host and port as
 * system properties, then overlays the user's ~/.isam_config. main parses the arguments and calls
 * launch(String...), which parses the XML and hands it to launch(XmlElement) for transmission.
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

/**
 * Command-line tool that submits an application descriptor to the gatekeeper for execution.
 */
public class Launcher {

    static final boolean NDEBUG = false;

    static final int ERR_ARG_MISSING         = 65;
    static final int ERR_UNEXPECTED          = 66;

    static final String PROGRAM_NAME = "isam-run";
    static final String USER_PROPS_FILE = ".isam_config";

    static{

        Properties sysprop = System.getProperties();
        // Lets java.net.URL look up protocol handlers under this package, which non-standard
        // schemes such as the avu: prefix accepted by main rely on.
        sysprop.put("java.protocol.handler.pkgs", "org.ixvivik.perv.protocols");
        // Defaults
        sysprop.put("isam.gatekeeper.host", "localhost");
        // Must stay a decimal integer string, because launch reads it back with
        // Integer.getInteger.
        sysprop.put("isam.gatekeeper.port", "29901");

        // Runs after the defaults are set, so entries in the user file override them.
        loadUserConf();
    }

    /**
     * A missing file or a failed read only prints a warning and leaves the defaults in place.
     */
    private static final void loadUserConf() {

        File userConfFile = new File( 
            System.getProperty("user.home") + System.getProperty("file.separator") + USER_PROPS_FILE
        );

        if (userConfFile.exists()) {
            try {
                System.getProperties().load(new FileInputStream(userConfFile));
            } catch(IOException ioe) {
                System.err.println("Warning: Loading of ~/"+USER_PROPS_FILE+" failed."+ioe);
            }
        } else {
            System.err.println("Warning: ~/"+USER_PROPS_FILE+" not found. Using default values.");
        }
    }

    private static final void printHelp() {
        System.err.println(
            "\nUsage: " + PROGRAM_NAME + " <app.isam> [OPTIONS] [-- params... ]\n"+
            "\n"+
            "Where possible OPTIONS are:\n"+
            "\n"+
            "\t -h            \t Show this message.\n"+
            "\t -i <inurl>    \t Set input URL\n"+
            "\t -o <outurl>   \t Set output URL\n"+
            "\t -e <errurl>   \t Set error output URL\n\n"
        );
    }

    /**
     * Loads the application description from the given URL, appends the given parameters and transmits it
     * to the gatekeeper.
     */
    public static final void launch(String appDescUrl, String inUrl, String outUrl, String errUrl, String[] params) throws Exception {

        InputStreamReader descIn = new InputStreamReader (new URL(appDescUrl).openStream());
        XmlElement launchDesc;
        try {
            launchDesc = XmlElement.parse(descIn);
        } finally {
            // Closed in finally so the descriptor stream is released even when parsing throws.
            descIn.close();
        }

        // The application params are passed just as they come, each one as a
        // <param /> element inside a <parameters /> element appended to the
        // first child of the descriptor.
        if ( params.length > 0 ) { 
            // For params {"a","b"} this builds
            // <parameters><param>a</param><param>b</param></parameters> under the descriptor's
            // first child; an empty array adds nothing.
            XmlElement parameters = XmlElement.createElement("parameters"); 
            for (int i = 0; i < params.length; i++) {
                XmlElement p = XmlElement.createElement("param");
                p.addChild(XmlElement.createPCData(params[i]));
                parameters.addChild(p);
            }
            ((XmlElement)launchDesc.getChildren().nextElement()).addChild(parameters);
        }

        launch(launchDesc);
    }

    /**
     * This method transmits the application description to the gatekeeper's executor service and waits for
     * its reply.
     */
    public static final void launch(XmlElement launchDesc) throws Exception {

        // Host and port come from the system properties set by the static initializer or the user
        // file.
        URLConnection gkconn = new URL("http", 
            System.getProperty("isam.gatekeeper.host"),
            Integer.getInteger("isam.gatekeeper.port").intValue(),
            "/executor/startApplication").openConnection();

        // Enables a request body, which makes the HTTP request a POST.
        gkconn.setDoOutput(true);

        // Transmit application launcher descriptor
        OutputStreamWriter out = new OutputStreamWriter(gkconn.getOutputStream());
        out.write(launchDesc.toString());
        // Closing flushes the buffered XML, so it has to happen before the reply is read.
        out.close();

        // Wait for the gatekeeper's reply.
        gkconn.getInputStream().read();
    }

    public static void main(String[] args) throws Exception {

        String inUrl     = "file:/dev/null", 
               outUrl    = "file:/dev/null", 
               errUrl    = "file:/dev/null",
               appDescUrl = null;

        String[] appArgs = {};

        if (args.length >= 1 ) {

            // Only here is -h checked in first position; otherwise the argument becomes the
            // descriptor URL, with file: prefixed unless it starts with avu:, so app.isam becomes
            // file:app.isam.
            if ( "-h".equals(args[0]) ) { printHelp(); System.exit(0); }
            else appDescUrl = args[0].startsWith("avu:") ? args[0] : "file:" + args[0];

            for (int i=1 ; i<args.length ; i++) {

                // An -i, -o or -e given as the last argument has no value and falls through to the
                // unexpected-value branch.
                if      ( "-h".equals(args[i]) ) { printHelp(); System.exit(0); }
                else if ( "-i".equals(args[i]) && i+1 < args.length ) inUrl  = args[++i];
                else if ( "-o".equals(args[i]) && i+1 < args.length ) outUrl = args[++i];
                else if ( "-e".equals(args[i]) && i+1 < args.length ) errUrl = args[++i];
                else if ( "--".equals(args[i]) ) {
                    // Everything after "--" is passed to the application
                    appArgs = new String[args.length-(++i)];
                    // For args {app, --, p1, p2}, i is 1 at "--" and becomes 2, so appArgs gets
                    // length 2 and holds p1, p2; a trailing "--" gives an empty array.
                    System.arraycopy(args, i, appArgs, 0, appArgs.length);
                    break;
                }
                else {
                    System.err.println(PROGRAM_NAME + ": Unexpected value "+args[i]+"\n"+
                                       "Try `"+PROGRAM_NAME+" -h` for help.");
                    System.exit(ERR_UNEXPECTED);
                }
            }

            launch(appDescUrl, inUrl, outUrl, errUrl, appArgs);

        } else {
            // No arguments exits with status 65, while an unrecognised argument exits with 66.
            System.err.println(PROGRAM_NAME + ": Argument missing.");
            System.err.println("Try `" + PROGRAM_NAME + " -h` for help.");
            System.exit(ERR_ARG_MISSING);
        }
    }
}
