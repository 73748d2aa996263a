package org.ixvivik.exehda.services;

/**
 * Looked up as a service under SERVICE_NAME. Context expressions are passed as strings in their
 * external form.
 */
public interface AdaptEngine {

    public final static String SERVICE_NAME = "adaptengine";


    /** Get a context attribute value */
    public String checkContextState(String attrName);
    public void waitForContext(String exprExternalForm);
    public Object getInstance(String interfaceName); 

    public void addContextListener(ContextManager.ContextListener listener, String exprExternalForm);
    /**
     * Removal takes only the listener, with no expression.
     */
    public void removeContextListener(ContextManager.ContextListener listener);


    public void runOnContext(Runnable job, String exprExternalForm);


    /** Allows choosing an alternative implementation */
    public interface CodeAdaptHeuristic {


        /** Context info */
        public interface ContextInfo {

            /** returns the value of a context attribute */
            public String getContext(String name);
        }


        /** choose an alternative implementation depending on context */
	    public String chooseImpl(ContextInfo contextInfo, String className);
	}

}
