/*
 * Keeps one ServiceDescriptor per service name in a Hashtable and creates it lazily on the first
 * startService. A descriptor is built from the service's "impl" property in the active profile:
 * that class is loaded through IsamClassLoader and instantiated with its no-argument constructor.
 * bootstrapServices records the profile name before anything loads, because impl lookups go
 * through Exehda.getActiveProfile, which reads this field. Failures are printed and reported as
 * false rather than thrown.
 */
package org.ixvivik.exehda;

import java.util.Enumeration;
import java.util.Hashtable;

import org.ixvivik.exehda.services.Service;
import org.ixvivik.perv.IsamClassLoader;

/**
 * The function of the ServiceManager is to kept a list of loaded services and
 * to provide global dinamic loading and stopping of services.
 * ServiceManager also provides a method to bootstrap all services marked as
 * `boot' when loading the XML Exehda configuration document.
 */
public class ServiceManager {

    public ServiceManager(ProfileManager profileManager) {
        this.profileManager = profileManager;
        this.activeProfile = null;
        servicesTbl = new Hashtable();
    }

    /**
     * Starts names in the order of the profile's comma-separated boot list and stops at the first
     * failure. With "a,b,c" and b failing, a stays started and c is never tried.
     */
    public boolean bootstrapServices(String profileName) {
        this.activeProfile = profileName;

        Enumeration servicesEnum =
            profileManager.getBootstrapServices(profileName);
        while (servicesEnum.hasMoreElements()) {
            String svcName = (String) servicesEnum.nextElement();

            System.err.print("Starting service " + svcName + "...");
            if (!startService(svcName)) {
                System.err.println("failed!");
                return false;
            }
            System.err.println("ok.");
        }

        return true;
    }

    /** Stops all active services. */
    public boolean shutdownServices() {
        // Hashtable enumeration order is unrelated to start order. The first failing stop returns
        // false and leaves later services running.
        Enumeration senum = servicesTbl.elements();
        while (senum.hasMoreElements()) {
            ServiceDescriptor svc = (ServiceDescriptor) senum.nextElement();
            if (svc.isStarted()) {
                System.err.print("Stopping service " + svc.getName() + "...");
                try {
                    svc.stop();
                    System.err.println("done.");
                } catch (Exception e) {
                    System.err.println("failed!");
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /** Starts a service if not already loaded or running */
    public boolean startService(String serviceName) {
        try {
            // Any exception is caught here, including a missing impl, an unknown class, a class
            // that is not a Service, or a failing start.
            ServiceDescriptor svcDesc = loadService(serviceName);
            if (!svcDesc.isStarted())
                svcDesc.start();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /** Stops a service if running */
    public boolean stopService(String serviceName) {
        try {
            ServiceDescriptor svcDesc =
                (ServiceDescriptor) servicesTbl.get(serviceName);

            // An unknown or stopped service counts as success.
            if (svcDesc != null && svcDesc.isStarted())
                svcDesc.stop();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public Object getServiceProxy(String serviceName) {
        ServiceDescriptor svcDesc =
            (ServiceDescriptor) servicesTbl.get(serviceName);

        // Returns the implementation whether or not it is started.
        return svcDesc == null ? null : svcDesc.getImpl();

    }

    public String getActiveProfile() {
        return activeProfile;
    }

    private ServiceDescriptor loadService(String serviceName) throws Exception {
        ServiceDescriptor sd;
        sd = (ServiceDescriptor) servicesTbl.get(serviceName);
        if (sd == null) {
            ClassLoader cl = IsamClassLoader.getInstance();

            // A SERVICE element without an impl attribute is stored as "none" by ProfileManager,
            // so it fails at loadClass rather than here.
            String serviceImpl = Exehda.getServiceProperty(serviceName,
            															"impl",
            															null);

            if (serviceImpl == null)
				throw new ClassNotFoundException(
                        "Implementation not defined for service "
                            + serviceName
                            + " in profile "
                            + activeProfile);

           	Service svc = (Service) cl.loadClass(serviceImpl).newInstance();
           	sd = new ServiceDescriptor(serviceName, svc);

            // The descriptor is stored only after instantiation succeeds, so a failed load is
            // retried on the next call. A failed start leaves the descriptor stored but not
            // started.
            servicesTbl.put(serviceName, sd);

        } // if

        return sd;
    } // loadService

    /**
     * Null until bootstrapServices sets it.
     */
    private String activeProfile;
    private ProfileManager profileManager;
    private Hashtable servicesTbl;

} // class ServiceManager
