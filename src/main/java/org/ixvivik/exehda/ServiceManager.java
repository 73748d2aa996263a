package org.ixvivik.exehda;

import java.util.Enumeration;
import java.util.Hashtable;

import org.ixvivik.exehda.services.Service;
import org.ixvivik.perv.IsamClassLoader;

/**
 * The service manager is resposible for loading standard EXEHDA services in
 * running nodes. To do this, it takes the services declared for a profile from
 * the profile manager and "turns on" each of them. A service that is requested
 * but not yet loaded is loaded at request time.
 */
public class ServiceManager {
    /** The name of the currently running profile. */
    private String activeProfile;

    /** A reference to the profile manager instance. */
    private ProfileManager profileManager;

    /** Table of currently loaded services. */
    private Hashtable servicesTbl;

    /**
     * Creates a new service manager.
     *
     * @param profileManager A reference to the profile manager.
     */
    public ServiceManager(ProfileManager profileManager) {
        this.profileManager = profileManager;
        activeProfile = null;
        servicesTbl = new Hashtable();
    }

    /**
     * Starts all the services for the requested profile.
     *
     * @param profileName The name of the profile to bootstrap.
     * @return A boolean value indicating if the profile has been succesfully
     *         bootstraped or not.
     */
    public boolean bootstrapServices(String profileName) {
        // Set before any start so that loadService error messages name this profile. The first
        // failing service ends the loop, and the services started before it keep running.
        activeProfile = profileName;
        for (Enumeration servicesEnum = profileManager.getBootstrapServices(profileName); servicesEnum.hasMoreElements(); ) {
            String svcName = (String)servicesEnum.nextElement();
            if (!startService(svcName))
                return false;
        }
        return true;
    }

    /**
     * Shutdowns the services of the currently running profile.
     *
     * @return A boolean value indicating the success (or failure) of the
     *         operation.
     */
    public boolean shutdownServices() {
        // Follows Hashtable order, not start order. The first stop failure returns false and
        // leaves the remaining services running.
        for (Enumeration senum = servicesTbl.elements(); senum.hasMoreElements(); ){
            ServiceDescriptor svc = (ServiceDescriptor)senum.nextElement();
            if (svc.isStarted()) {
                Exehda.logInfoMessage("Stopping service <" + svc.getName() + ">...");
                try {
                    svc.stop();
                    Exehda.logMessage("Service <" + svc.getName() + "> stoped.\n");
                } catch (Exception e) {
                    Exehda.logMessage("Warning: <" + svc.getName() + "> shutdown failed!");
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts the service named <b>serviceName</b> for some service registered
     * in the current profile. If the service is not yet loaded, it is loaded by
     * this method. The return value indicates the sucess (or failure) of the
     * operation.
     *
     * @param serviceName The name of the service being started.
     * @return The exit status of the operation.
     */
    public boolean startService(String serviceName) {
        try {
            ServiceDescriptor svcDesc = (ServiceDescriptor)servicesTbl.get(serviceName);
            // A service that is already running is reported as a success without logging.
            if ((svcDesc != null) && (svcDesc.isStarted()))
                return true;

            Exehda.logInfoMessage("Starting service <" + serviceName + ">...");

            // A descriptor that is loaded but stopped is restarted as is, not created again.
            synchronized (servicesTbl) {
                if ((svcDesc = (ServiceDescriptor)servicesTbl.get(serviceName)) == null)
                    svcDesc = loadService(serviceName);
            }
            svcDesc.start();
            Exehda.logMessage("Service <" + serviceName + "> started.");
            return true;
        } catch (ClassNotFoundException cnfe) {
            Exehda.logMessage("Class not found: "+cnfe.getMessage());
            Exehda.logMessage("Warning: <" + serviceName + "> start-up failed!");
        } catch (Exception e) {
            Exehda.logMessage("Warning: <" + serviceName + "> start-up failed!");
            Exehda.logMessage("         Exception was "+e);
        }
        return false;
    }

    /**
     * Stops the service named <b>serviceName</b>, as it is running on the
     * current profile. The return value indicates the sucess (or failure) of
     * the operation.
     *
     * @param serviceName The name of the service to be stopped.
     * @return The exit status of the operation.
     */
    public boolean stopService(String serviceName) {
        try {
            ServiceDescriptor svcDesc = (ServiceDescriptor)servicesTbl.get(serviceName);
            if ((svcDesc != null) && (svcDesc.isStarted())) {
                Exehda.logInfoMessage("Stopping service <" + serviceName + ">...");
                svcDesc.stop();
                Exehda.logMessage("Service <" + serviceName + "> stoped.\n");
            }
            // Unknown or not-started services count as stopped successfully.
            return true;
        } catch (Exception e) {
            Exehda.logMessage("Warning: <" + serviceName + "> shutdown failed!");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the implementation of the requested service. The service must
     * have been loaded before. This method does <font color="red"><b>NOT</b></font>
     * load services that were not loaded yet.
     *
     * @param serviceName The name of the service.
     * @return The service implementation, or <b>null</b> if the service is
     *         not loaded.
     */
    public Object getServiceProxy(String serviceName) {
        ServiceDescriptor svcDesc = (ServiceDescriptor)servicesTbl.get(serviceName);
        // Returns the implementation even when the service is loaded but not started.
        return (svcDesc == null) ? null : svcDesc.getImpl();
    }

    /**
     * Returns the active profile name.
     * @return The name of the active profile (<b>null</b> if no active profile
     *         is running).
     */
    public String getActiveProfile() {
        return activeProfile;
    }

    private ServiceDescriptor loadService(String serviceName) throws Exception{
        ClassLoader cl = IsamClassLoader.getInstance();
        String serviceImpl = Exehda.getServiceProperty(serviceName, "impl", null);
        if (serviceImpl == null)
            throw new ClassNotFoundException("Implementation not defined for service "+serviceName+" in profile "+activeProfile);
        Exehda.logMessage("Loading <"+serviceImpl+">...");
        // The class needs an accessible no-argument constructor. A class that does not implement
        // Service fails with ClassCastException, which startService reports as a start failure.
        Service svc = (Service)cl.loadClass(serviceImpl).newInstance();
        ServiceDescriptor sd = new ServiceDescriptor(serviceName,svc);
        // Stored before start is called, so after a failed start the same instance is kept and a
        // later startService retries it.
        servicesTbl.put(serviceName, sd);
        return sd;
    }

}
