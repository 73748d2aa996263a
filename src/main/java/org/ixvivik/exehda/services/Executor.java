package org.ixvivik.exehda.services;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Vector;

import org.ixvivik.exehda.ApplicationId;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.util.xml.XmlElement;

/**
 * Operations of the executor service. A migrated or deactivated object keeps only what its
 * Migrable methods save, because its execution state is lost.
 */
public interface Executor {
    
    /********************************************************
     * Attributes
     ********************************************************/

    public static final String SERVICE_NAME = "executor";

    /********************************************************
     * Inner definitions
     ********************************************************/
    
    public interface Migrable extends Serializable {
        /**
         * Called to save the object's own state before it is moved or deactivated. Whatever is
         * written here is all that restoreState will have to read.
         */
        public void captureState(ObjectOutput out);
        /**
         * Must read back what captureState wrote, in the same order. It is the only way a
         * reactivated object regains its state.
         */
        public void restoreState(ObjectInput in);
    }

    /**
     * Every host returned must be live and able to create or hold the object. hidStrategy, when
     * not null, is the candidate host set and must not be empty.
     */
    public interface SchedulingHeuristic extends Serializable {
        
        /**
         * This method must return a valid and live HostId that is capable of creating instances of a given class. Other 
         * parameters: @args constitute extra information to better judges creation host selection. 
         */
        public HostId chooseCreationHost(String classname, Object[] args, Object hint, Vector hidStrategy);
        
        /**
         * This method must return a valid and live HostId that is capable of hosting the given object.
         */
        public HostId chooseMigrationHost(ObjectId oid, Object mhint, Vector hidStrategy);
    }

    /**
     * Unchecked because it extends IllegalArgumentException. The throws clause on startApplication
     * does not force callers to catch it.
     */
    public static class MalformedAppLaunchingDescriptorException extends IllegalArgumentException {

        /********************************************************
         * Constructors 
         ********************************************************/

        public MalformedAppLaunchingDescriptorException(String msg) {
            super(msg);
        }
    }

    /********************************************************
     * Operations
     ********************************************************/

    /**
     * This method creates a new object of the given class. In order to select a suitable host for the newly created
     * object, the underlying heuristic uses several parameters (i.e. args, hint, hidStrategy, etc.).
     *
     * Most heuristics will try to load-balance different resources on the basis of some efficiency criteria.
     *
     * Parameter args is used to provide constructor arguments that might effect the characteristics of the newly
     * created object (in the same fashion of a reflective constructor, although this value is nullable). Parameter hint
     * is garanteed to be of type HostId or ResourceConstraint, as those are constraints that must not be violated when
     * selecting the hosting. If not NULL, parameter hidStrategy is a HostId set supplied by the scheduling heuristic 
     * according to some criteria. This set must not be empty (and should be the entire, updated host cache if hint
     * is of type ResourceConstraint, and not of type HostId.)
     */
    public ObjectId createObject(Class clazz, Object[] args, ObjectSeed.Activator act, Object hint);

    /**
     * Commands the runtime to move the given object to a specific location.
     * <br /><br />
     * The location parameter may be of type HostId or ResourceConstraint. If an ObjectId is given, that object is
     * used to determine the destination host for the migration.
     */
    public void moveObject(ObjectId oid, Object location);

    /**
     * Returns an opaque structure containing the necessary information to re-activate this object a later time,
     * maybe in another host. See method Executor.activateObject()
     */
    public ObjectSeed.MarshaledOX deactivateObject(ObjectId oid);

    /**
     * This method "revives" an object marshalled by a previous call to method Executor.deactivateObject(). It is
     * important to notice that the object has completely lost it's execution state and therefore, it has to restore
     * it by implementing the "Migrable" interface.
     */
    public void activateObject(ObjectSeed.MarshaledOX ox);

    /**
     * Request application execution following the directions contained in the given descriptor.
     */
    public void startApplication(XmlElement appDesc) throws MalformedAppLaunchingDescriptorException;

    /**
     * Terminates the current application.
     */
    public void exitApplication();

    /**
     * Returns the id of the current application.
     */
    public ApplicationId currentApplication();

    /**
     * The executor will run the given action within the given high-level application context.
     * <br /><br />
     * This way, self-managing applications may adapt dynamically to the changing
     * conditions of the environment.
     */
    public void runAction(ApplicationId appid, java.lang.Runnable action);

    /**
     * Uses the supplied scheduling heuristic.
     */
    public void setHeuristic(SchedulingHeuristic heuristic);
}
