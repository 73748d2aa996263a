package org.ixvivik.exehda.services.ctxm;

/** A context filter factory abstracts the creation of context filters. A
  * context filter is an instance of ContextFilter that computes the state
  * of a context using a measurement environment.
  * @see ContextFilter */
public interface ContextFilterFactory {

    /** Create a new context filter based on the definition
      * <code>filterDef</code>. Context filter definitions carry all property
      * information required to construct a context filter following the
      * context filter factory that received that definition. */
    public ContextFilter createFilter(String filterDef);

}
