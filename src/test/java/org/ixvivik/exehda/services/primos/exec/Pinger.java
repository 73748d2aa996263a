package org.ixvivik.exehda.services.primos.exec;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Test object for the RMI activator: remembers the last instance made. */
public interface Pinger extends Remote {

    String ping() throws RemoteException;

    class Impl implements Pinger, java.io.Serializable {
        static Impl last;

        public Impl() {
            // Each new instance replaces last, so a test reads the one made most recently.
            last = this;
        }

        public String ping() {
            return "pong";
        }
    }
}
