package org.ixvivik.exehda.services;

/**
 * A middleware service, started and stopped by the ServiceManager.
 */
public interface Service {
    /**
     * Any Exception may escape start, so callers must handle startup failure.
     */
    void start() throws Exception;

    void stop() throws Exception;
}
