package org.ixvivik.exehda;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.ixvivik.perv.IsamClassLoader;
import org.ixvivik.util.xml.XmlElement;

public class Exehda {
    private static String CFG_URL_PROP = "config.url";
    private static ServiceManager serviceManager;
    private static ProfileManager profileManager;
    private static Properties exehdaProps;
    private static boolean exehdaIsUp;
    private static String bootProfile;

    static {
        exehdaIsUp = false;
        bootProfile = null;
        // This runs before the managers are built, so the protocol handler package is set before
        // any URL is created here. Handlers are looked up once per protocol and then cached.
        setupProtocolHandlers();

        exehdaProps = new Properties();
        profileManager = new ProfileManager();
        serviceManager = new ServiceManager(profileManager);

        // The profiles are loaded here, so bootstrap works also when main is not the entry point.
        loadExehdaServices();

        // Every exehda.* system property becomes a global property, without its prefix.
        for (Enumeration penum = System.getProperties().propertyNames(); penum.hasMoreElements(); ) {
            String propName = (String)penum.nextElement();
            if (propName.startsWith("exehda."))
                setProperty(propName.substring(7), System.getProperty(propName));
        }
    }

    public static void bootstrap(String profileName) {
        // Any running services are stopped first, so calling bootstrap again switches profiles
        // instead of stacking them.
        shutdown();
        logInfoMessage("");
        logInfoMessage("Bootstraping EXEHDA services [profile:"+profileName+"]...");
        logInfoMessage("");

        if (serviceManager.bootstrapServices(profileName)) {
            logMessage("EXEHDA is ready.");
            exehdaIsUp = true;
            HostId.getLocalHost();
        } else {
            logMessage("EXEHDA initialization failed! Exiting...");
            // exehdaIsUp stays false on this path, so a later shutdown does nothing for the
            // services that did start.
            throw new RuntimeException("Bootstraping of some middleware service has failed. Aborting...");
        }
    }

    public static void shutdown() {
        if (exehdaIsUp) {
            logInfoMessage("Shuting down EXEHDA services...");
            if (serviceManager.shutdownServices()) {
                System.gc();
                logMessage("...shutdown completed.");
                exehdaIsUp = false;
            } else {
                logMessage("EXEHDA Shutdown failed! Aborting...");
                // If a single service fails to stop, the whole process exits with status -1.
                System.exit(-1);
            }
        }
    }

    /**
     * Starts the service named <b>serviceName</b> and returns a reference to
     * its proxy object. The service is loaded first if it was not loaded yet.
     *
     * @param serviceName The name of the service.
     * @return A reference to the service interface.
     */
    public static Object getService(String serviceName) {
        // A start failure is only logged. The proxy is still looked up and is null when the
        // service could not be loaded.
        serviceManager.startService(serviceName);
        return serviceManager.getServiceProxy(serviceName);
    }

    /**
     * Obtains the value associated with the given property. The Exehda class
     * first looks-up for the property in the current running profile. If it is
     * not defined as a profile or as a service property, then it looks-up the
     * global properties also. If this fails too, then
     * <code>defaultValue</code> is returned.
     *
     * @param propName The name of the requested property.
     * @param defaultValue The value to return if, and only if, the requested
     *            property is not defined.
     * @return The property value.
     */
    public static String getProperty(String propName, String defaultValue) {
        String r;
        // Profile and service values win over global ones. defaultValue is used only when both
        // lookups return null.
        if ((r = profileManager.getProperty(propName)) != null) {
            return r;
        } else {
            r = exehdaProps.getProperty(propName);
            return (r == null ? defaultValue : r);
        }
    }
    
    public static String getServiceProperty(String serviceName, String propName, String defValue) {
        String r = profileManager.getServiceProperty(serviceName, propName);
        return (r == null ? defValue : r);
    }

    public static int getServiceProperty(String serviceName, String propName, int defValue) {
        String r = profileManager.getServiceProperty(serviceName, propName);
        // A value that is not a decimal integer throws NumberFormatException instead of falling
        // back to defValue.
        return (r == null ? defValue : Integer.parseInt(r));
    }

    /**
     * Returns the name of the currently active profile.
     *
     * @return The name of the active profile.
     */
    public static String getActiveProfile() {
        return serviceManager.getActiveProfile();
    }

    /**
     * Sets a global system property <b>propName</b> with the value
     * <code>propValue</code>. Global system properties are shared among all the
     * services and are always overriden by profile properties.<p>
     *
     * @param propName The name of the property.
     * @param propValue The value of the property.
     */
    public static void setProperty(String propName, String propValue) {
        exehdaProps.put(propName, propValue);
    }

    /**
     * Adds a profile (data) on the system configuration.
     *
     * @param profileData The external representation of the profile being
     *            added.
     */
    public static void addProfile(XmlElement profileData) {
        profileManager.addProfileData(profileData);
    }

    static void logMessage(Object msg) {
        System.err.println(">>>> " + msg);
    }

    static void logInfoMessage(Object msg) {
        System.err.println("**** " + msg);
    }
    
    public static void main(String[] args) throws Exception {
        String optProfile = "node";
        try {
            for (int idx = 0; idx < args.length; idx++) {
                String opt = args[idx];
                if ("--profile".equals(opt)) {
                    // A trailing "--profile" with no value lands in the catch below and exits with
                    // -1. When the option is given twice, the last value wins.
                    optProfile = args[++idx];                    
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            logMessage("Missing parameter: "+e);
            System.exit(-1);            
        }

        bootstrap(optProfile);

        try {
            // Blocks the main thread forever so the services stay up. Any interruption just lets
            // main return.
            Object lock = new Object();
            synchronized (lock) {
                lock.wait();
            }
        } catch (Exception e){} 
    }
    
    private static void setupProtocolHandlers() {
        String PROP_PROT_HANDLERS = "java.protocol.handler.pkgs";
        String ISAM_PROT_HANDLERS = "org.ixvivik.perv.protocols";

        try {
            try {
                System.setProperty(PROP_PROT_HANDLERS, ISAM_PROT_HANDLERS);
            } catch (Exception e) {
                // Fallback that writes straight into the system property table when setProperty
                // throws. Any earlier value is replaced.
                System.getProperties().put(PROP_PROT_HANDLERS, ISAM_PROT_HANDLERS);
            }
        } catch (Exception e) {
            System.err.println("Could not setup protocol handlers due to " + e + ". Be advised that some things may not work propertly.");
            System.err.println("Property '" + PROP_PROT_HANDLERS +"' is currently set to '"+System.getProperty(PROP_PROT_HANDLERS)+"'");
        }
    }

    private static void loadExehdaServices() {
        try {
            String customURL = System.getProperty("exehda."+CFG_URL_PROP);
            URL configURL = null;

            // When the property is unset, the bundled descriptor is read through IsamClassLoader.
            // When it is blank, loading is skipped and no profiles come from a file.
            if (customURL == null) {
                ClassLoader cl = IsamClassLoader.getInstance();
                configURL = cl.getResource("org/ixvivik/exehda/exehda-services.xml");
            } else if ("".equals(customURL.trim())) {
                return;
            } else {
                configURL = new URL(customURL);
            }
            // Records the URL actually used as the global property "config.url".
            setProperty(CFG_URL_PROP,configURL.toString());

            InputStreamReader configReader = new InputStreamReader(configURL.openStream());
            XmlElement docroot;
            try {
                docroot = XmlElement.parse(configReader);
            } finally {
                configReader.close();
            }
            XmlElement configDoc = (XmlElement)XmlElement.selectByPath(docroot, "/EXEHDA", null).elementAt(0);
            if (!"EXEHDA".equals(configDoc.getTag()))
                throw new IOException("exehda-services.xml corrupted!");
            
            for (Enumeration profileEnum = configDoc.getChildren(); profileEnum.hasMoreElements();)
                profileManager.addProfileData((XmlElement)profileEnum.nextElement());               
            
        } catch (Exception e) {
            logMessage("EXEHDA initialization failed.");
            e.printStackTrace();
        }
    }
    
}
