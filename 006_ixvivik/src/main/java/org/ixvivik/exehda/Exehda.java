/*
 * Provides a static entry point that reads a configuration document when the class is loaded, then
 * starts and stops services under a named profile. The static initializer finds the configuration
 * XML, gives each child of its root element to a ProfileManager, builds the ServiceManager on that
 * manager, and copies system properties into exehdaProps. Profile lookups depend on bootstrap
 * having run. ProfileManager resolves properties through getActiveProfile, which returns null
 * until bootstrapServices has recorded a profile name. main reads an optional --profile argument,
 * which defaults to "node", bootstraps with it, and then parks its thread.
 */
package org.ixvivik.exehda;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.ixvivik.perv.IsamClassLoader;
import org.ixvivik.util.xml.XmlElement;

public class Exehda {

    public static void bootstrap(String profileName) {
        // Stops any services left from an earlier bootstrap first; this does nothing while
        // exehdaIsUp is false.
        shutdown();

        System.out.println(
            "Bootstraping EXEHDA services [profile:" + profileName + "]...");
        if (serviceManager.bootstrapServices(profileName))
            System.out.println("EXEHDA is ready.");
        else {
            System.out.println("EXEHDA initialization failed! Exiting...");
            // A failed boot service ends the JVM here, so exehdaIsUp becomes true only after every
            // boot service in the profile has started.
            System.exit(-1);
        }
        exehdaIsUp = true;
    }

    public static void shutdown() {
        if (exehdaIsUp) {
            System.out.println("Shuting down EXEHDA services...");
			// If stopping any started service fails, the JVM exits with exehdaIsUp still true.
			if(serviceManager.shutdownServices())
			{
                System.gc();
				System.out.println("...shutdown completed.");
				exehdaIsUp = false;
			}
			else {
				System.out.println("EXEHDA Shutdown failed! Aborting...");
            	System.exit(-1);
			}
        }
    }

    public static Object getService(String serviceName) {
        // The boolean from startService is ignored. The result is null when no descriptor could be
        // created, for example when the active profile gives no impl. It is the implementation
        // object even when its start failed.
        serviceManager.startService(serviceName);
        return serviceManager.getServiceProxy(serviceName);
    }

    public static String getProperty(String propName, String defaultValue) {
        // Lookup order is the active profile's own PROP entries, then exehdaProps, then
        // defaultValue.
        String r = profileManager.getProperty(propName);
        if (r != null)
            return r;

        // use Exehda own properties
        r = exehdaProps.getProperty(propName);
		return r==null? defaultValue : r;
    }

    public static String getServiceProperty(
        String serviceName,
        String propName,
        String defValue) {
        String r = profileManager.getServiceProperty(serviceName, propName);
        return r == null ? defValue : r;
    }

    public static int getServiceProperty(
        String serviceName,
        String propName,
        int defValue) {
        String r = profileManager.getServiceProperty(serviceName, propName);
        // The default applies only when the property is absent. A present but non-numeric value
        // such as "abc" makes Integer.parseInt throw NumberFormatException.
        return r == null ? defValue : Integer.parseInt(r);
    }

    public static String getActiveProfile() {
        return serviceManager.getActiveProfile();
    }

    public static void setProperty(String propName, String propValue) {
        exehdaProps.put(propName, propValue);
    }

    public static void addProfile(XmlElement profileData) {
        // ProfileManager ignores elements not tagged PROFILE and replaces any stored profile with
        // the same name.
        profileManager.addProfileData(profileData);
    }

    public static void main(String[] args) {
        String optProfile = "node";
        // load parameters
        try {
            for (int idx = 0; idx < args.length; idx++) {
                String opt = args[idx];
                // The ++idx consumes the next argument as the profile name. A trailing "--profile"
                // with nothing after it raises the exception caught below. Unknown arguments are
                // skipped.
                if ("--profile".equals(opt))
                    optProfile = args[++idx];
            } // parameters
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("Missing parameter: " + e);
            System.exit(-1);
        } // parameters

        // bootstrap system
        Exehda.bootstrap(optProfile);

        // finish main
        try {
            Object lock = new Object();
            synchronized (lock) {
                // No other code can reach this lock, so main returns only if the wait is
                // interrupted.
                lock.wait();
            }
        } catch (Exception e) {
            // consume exception
        }
    } // main

    private static ServiceManager serviceManager;
    private static ProfileManager profileManager;
    private static Properties exehdaProps;
    private static boolean exehdaIsUp = false;
    private static String bootProfile = null;

	/**
	 * Key for the configuration URL. The system property "exehda.config.url" supplies a custom
	 * one.
	 */
	private static String CFG_URL_PROP = "config.url";

    static {
        /*init vm properties*/
        System.getProperties().put(
            "java.protocol.handler.pkgs",
            "org.ixvivik.perv.protocols");

        exehdaProps = new Properties();
        try {
            String customURL =
                System.getProperty("exehda." + CFG_URL_PROP);

            URL configURL = null;

            // Without a custom URL, the document is loaded as a resource through IsamClassLoader.
            if (customURL == null) {
                ClassLoader cl = IsamClassLoader.getInstance();
                configURL =
                    cl.getResource("org/ixvivik/exehda/exehda-services.xml");
            } else
                configURL = new URL(customURL);

            // Records the URL actually used. When a custom URL was given, the prefix copy below
            // writes this key again with the raw system property value.
            setProperty(CFG_URL_PROP, configURL.toString());

            XmlElement docroot =
                XmlElement.parse(new InputStreamReader(configURL.openStream()));
            XmlElement configDoc =
                (XmlElement) XmlElement
                    .selectByPath(docroot, "/EXEHDA", null)
                    .elementAt(0);

            // A root not tagged EXEHDA raises an IOException, which the catch below turns into a
            // JVM exit.
            if (!"EXEHDA".equals(configDoc.getTag()))
                throw new IOException("exehda-services.xml corrupted!");

            profileManager = new ProfileManager();

            Enumeration profileEnum = configDoc.getChildren();
            while (profileEnum.hasMoreElements())
                profileManager.addProfileData(
                    (XmlElement) profileEnum.nextElement());

            serviceManager = new ServiceManager(profileManager);

            // load Exehda own properties
            Enumeration penum = System.getProperties().propertyNames();
            while (penum.hasMoreElements()) {
                String propName = (String) penum.nextElement();
                // Strips the seven-character "exehda." prefix, so "exehda.config.url" is stored as
                // "config.url".
                if (propName.startsWith("exehda."))
                    exehdaProps.put(
                        propName.substring(7),
                        System.getProperty(propName));
            }
        } catch (Exception e) {
            System.err.println("EXEHDA initialization failed.");
            e.printStackTrace();
            System.exit(-1);
        }
    } // static
} // class Exehda
