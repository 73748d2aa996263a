package org.ixvivik.exehda;

import org.ixvivik.exehda.services.Service;

/**
 * This class wraps a service object and its control status.
 */
class ServiceDescriptor {
    String serviceName;
    boolean started;
    Service impl;

    ServiceDescriptor(String serviceName, Service impl) {
        this.serviceName = serviceName;
        this.impl = impl;
        this.started = false;
    }

    public String getName() {
        return serviceName;
    }

    public Service getImpl() {
        return impl;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * started changes only after impl.start returns, so a failed start is retried on the next
     * startService. A second thread asking for the service while it starts waits for that start
     * instead of running it again.
     */
    public synchronized void start() throws Exception {
        if (this.started)
            return;
        this.impl.start();
        this.started = true;
    }

    public void stop() throws Exception {
        this.impl.stop();
        this.started = false;
    }
}
