package org.ixvivik.exehda.services.ctxm;

/** The context filters are instances of classes that compute the state of a
  * context based on the current state of a measurement environment. Context
  * filters are constructed by context filter factories.
  * @see ContextFilterFactory */
public abstract class ContextFilter {

    /** Compute the state of the context from the environment <code>env</code>. */
    public abstract String filter(Environment env);

    // the filter definition.
    protected String def;

    // Hide the default constructor. Instances may be created by
    // ContextFilterFactory objects only.
    protected ContextFilter(String def) { this.def = def; }

}
