package org.ixvivik.exehda.services;

import java.io.Serializable;
import java.util.Hashtable;

import org.ixvivik.exehda.ObjectId;

/**
 * The object seed ("objectseed"): creates the objects of the node and deactivates them into, or
 * activates them from, their marshaled state.
 */
public interface ObjectSeed {

    /**
     * Called when an object is activated (state is null on its first activation) or deactivated.
     */
    interface Activator extends Serializable {
        void activate(ObjectId oxID, Object obj, MarshaledOX state) throws Exception;

        void deactivate(ObjectId oxID, Object obj, MarshaledOX state) throws Exception;
    }

    /**
     * The state of a deactivated object, as named attributes; a null value removes the attribute.
     */
    class MarshaledOX implements Serializable {
        /**
         * Hashtable rejects null keys and values. A null value is therefore turned into a removal,
         * and a null name throws NullPointerException.
         */
        private Hashtable attributes = new Hashtable();

        public MarshaledOX() {
        }

        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        public void setAttribute(String name, Object value) {
            if (value == null)
                attributes.remove(name);
            else
                attributes.put(name, value);
        }
    }

    /**
     * It is unchecked, so the activation methods can declare it without forcing callers to catch
     * it.
     */
    class OXActivationException extends RuntimeException {
        public OXActivationException(String msg) {
            super(msg);
        }
    }

    ObjectId newInstance(Class cls, Object[] params, Activator customActivator);

    MarshaledOX deactivateObject(ObjectId oxID, MarshaledOX oxState) throws OXActivationException;

    void activateObject(MarshaledOX oxState) throws OXActivationException;
}
