package org.ixvivik.exehda.services.primos.objseed;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.ObjectSeed;

/**
 * Creates, passivates and restores objects. Known objects are kept in moxById, keyed by id.
 */
public class ObjectSeedImpl extends AbstractService
   implements ObjectSeed
{

   //===============================================
   // implementation of Service

   /** {@inheritDoc} */
   public void start() throws ClassNotFoundException, InstantiationException,
      IllegalAccessException
   {
      // read property values
      // get the class name for the activator factory
      String pActivatorFactory = Exehda.getServiceProperty("objectseed",
         PROP_ACTIVATOR_FACTORY, DFLT_ACTIVATOR_FACTORY);
      // instantiate activator factory
      this.activatorFactory = (ActivatorFactory)Class.forName(
         pActivatorFactory).newInstance();
   }

   /** {@inheritDoc} */
   public void stop()
   {
      // nothing to do here
   }

   //===========================================
   // implementation of ObjectSeed interface


   /**
    * @see ObjectSeed#newInstance(Class,Object[],Activator)
    */
   public ObjectId newInstance(
      Class cls, Object[] params, Activator customActivator)
   {
      MetaOX mox = null;
      // With null params the no-arg constructor is used. Otherwise the first public constructor
      // that accepts the arguments' runtime classes is used.
      try {
         log(5000, "newInstance()", "entering");
         // instantiate this class
         Object obj = (params == null)
            ? cls.newInstance()
            : findConstructor(cls, params).newInstance(params);
         log(5000, "newInstance()", "instantiated {0}", cls);
         // get next id for this new object
         ObjectId oxID = getNextID();

         // create default activator for this ox if not provided
         customActivator = activatorFactory.createActivator(obj, customActivator);

         // register this object locally and activate it
         mox = new MetaOX(oxID, obj, customActivator);
         // Registration comes before activation. Any failure from here on unregisters the object.
         register(mox);
         log(5000, "newInstance()", "activating it...");
         mox.activate();
         log(5000, "newInstance()", "activation concluded.");
         return oxID;
      } catch (Exception e) {
         if (mox != null) unregister(mox);
         log(2000, "newInstance()", e);
         // Every failure, checked or not, reaches the caller as IllegalArgumentException carrying
         // the cause's text.
         throw new IllegalArgumentException("newInstance() failed due to "+e);
      } finally {
         log(5000, "newInstance()", "leaving");
      }
   }

   /**
    * @see ObjectSeed#deactivateObject(ObjectId,MarshaledOX)
    */
   public MarshaledOX deactivateObject(
      ObjectId oxID, MarshaledOX oxState) throws OXActivationException
   {
      // A null oxState is replaced by a fresh MarshaledOX, which is filled and returned.
      if (oxState == null) oxState = new MarshaledOX();

      // lookup its mox
      MetaOX mox = lookup(oxID);
      // An unknown id raises IllegalArgumentException rather than OXActivationException.
      if (mox != null) {
         try {
            // try passivating it
            mox.deactivate(oxState);
         } catch (Exception e) {
            log(3000, "deactivateObject()", e);
            throw new OXActivationException(e.toString());
         }
      } else {
         // the mox wasn't found
         throw new IllegalArgumentException("No such ox:" + oxID);
      }
      // The object stays registered after deactivation; only its active flag is cleared.
      return oxState;
   }

   /**
    * @see ObjectSeed#activateObject
    */
   public void activateObject(
      MarshaledOX oxState) throws OXActivationException
   {
      // instantiate a new mox
      MetaOX mox = null;
      // Attributes are read from oxState and then cleared in that same object, which is passed on
      // to the activator.
      try {
         // instantiate it
         mox = new MetaOX(oxState);
         // register it
         register(mox);
         // activate it
         mox.activate(oxState);
      } catch (Exception e) {
         // If the MetaOX constructor threw, nothing was registered, so only later failures
         // unregister.
         if (mox != null) unregister(mox);
         log(3000, "activateObject()", e);
         throw new OXActivationException(e.toString());
      }
   }

   /**
    * Matching uses the arguments' runtime classes, so a primitive formal parameter never accepts a
    * boxed argument.
    */
   private final Constructor findConstructor(Class cls, Object[] params)
      throws NoSuchMethodException
   {
      // find the actual types for the given parameters
      Class[] paramTypes = new Class[params.length];
      for (int i = 0; i < params.length; i++) {
         paramTypes[i] = params[i].getClass();
      }

      // check if any constructor matches these parameter types
      Constructor[] candidate = cls.getConstructors();
      Constructor matched = null;
      // Example: arguments ("a", Integer 1) match a constructor (Object, Number) but not (String,
      // int). The first match in getConstructors() order wins.
      for (int c = 0; c < candidate.length && matched == null; c++) {
         Class[] formalParamTypes = candidate[c].getParameterTypes();
         if (formalParamTypes.length == paramTypes.length) {
            // check if the parameters match
            matched = candidate[c];
            for (int p = 0; p < formalParamTypes.length; p++) {
               if (!formalParamTypes[p].isAssignableFrom(paramTypes[p])) {
                  matched = null;
               }
            }
         }
      }

      // return it or raise an exception if none was found
      if (matched != null) return matched;
      throw new NoSuchMethodException(
         "No suitable constructor found for the given parameter list");
   }

   private final void register(MetaOX mox)
   {
      moxById.put(mox.getId(), mox);
   }

   private final void unregister(MetaOX mox)
   {
      moxById.remove(mox.getId());
   }

   private final MetaOX lookup(ObjectId oxID)
   {
      return (MetaOX)moxById.get(oxID);
   }

   private final ObjectId getNextID()
   {
      // Each call yields a new ObjectId.
      return new ObjectId();
   }

   // property names
   private static final String PROP_ACTIVATOR_FACTORY = "activatorFactory";
   // property default values
   private static final String DFLT_ACTIVATOR_FACTORY = DefaultActivatorFactory.class.getName();

   /**
    * Hashtable synchronizes each put, get and remove individually.
    */
   private final Hashtable moxById = new Hashtable();
   private ActivatorFactory activatorFactory = null;
}
