package org.ixvivik.exehda.services;

public interface AdaptEngine
{
	static final String SERVICE_NAME = "adaptengine";
	/**
	 * Looks up the value of a named context. CodeAdaptHeuristic declares its own ContextInfo with
	 * the same method, but the two are distinct types and one cannot stand for the other.
	 */
	static interface ContextInfo {
		public String getContext(String name);
	}

	/**
	 * Selects which implementation to use for an adaptation point, given the current context
	 * values.
	 */
	public static interface CodeAdaptHeuristic
	{
		static interface ContextInfo {
			public String getContext(String name);
		}

		/**
		 *
		 * @return null for failure
		 *
		 */
		public String chooseImpl(ContextInfo cxti, String adaptPoint);
	}

	/**
	 *	checkContextState signals the context-manager to check whether
	 *	or not a context state should be propagated to an associated
	 *	remote context (e.g.: a remote context-variable).
	 */
	public String checkContextState(String context);
	public void waitForContext(String context);
	public void runOnContext(Runnable r, String context);

	public Object getInstance(String adaptPoint);

	public void addContextListener(ContextManager.ContextListener cl,
			String context);
	public void removeContextListener(ContextManager.ContextListener cl);
}
