/*
 * Declares the context service and its value types. A Context pairs an interned name and
 * definition with an optional application scope and owns a fixed array of ContextState values, one
 * per state string given at construction. ContextListener receives the old and new ContextState of
 * a change.
 */
package org.ixvivik.exehda.services;

import org.ixvivik.exehda.ApplicationId;

public interface ContextManager
{
	static final String SERVICE_NAME = "ctxmanager";
	public Context createContext(String contextId);
	public void releaseContext(Context context);

	public void addContextListener(ContextListener cl, Context context);
	public void removeContextListener(ContextListener cl, Context context);

	/**
	 * Callbacks used by ContextManagers to notify context watchers
	 * of a change in context state.
	 */
	public interface ContextListener 
	{
		public void contextChanged(ContextState oldState, ContextState newState);
	}

	public static class Context 
	{
		private String name;
		private ApplicationId scope;
		private String definition;
		private ContextState[] states;

		public String getName() { return name; }
		public ApplicationId getScope() { return scope; }
		public String getDefinition() { return definition; }

		/**
		 * Searches by value using equals, so the caller's string need not be interned. An unknown
		 * state throws NullPointerException rather than returning null.
		 */
		public ContextState getStateInstance(String state) {
			for (int i = 0; i < states.length; i++) {
				if (states[i].getValue().equals(state))
					return states[i];
			}
			throw new NullPointerException("No such context state: " + state);
		}

		// name and definition are interned, so identity comparison suffices
		public boolean equals(Object o) {
			if (o != null && o instanceof Context) {
				Context ctx2 = (Context)o;
				return ctx2.name == name
					&& ctx2.definition == definition
					&& (ctx2.scope != null ? ctx2.scope.equals(scope) : ctx2.scope == scope);
			} else {
				return false;
			}
		}

		/**
		 * Scope is left out of the hash. Contexts that are equal still hash alike, because equals
		 * requires an identical name and definition, and a null scope matches only a null scope.
		 */
		public int hashCode() {
			return name.hashCode() ^ definition.hashCode();
		}

		public Context(String name, ApplicationId scope, String definition, String[] states) {
			this.name = name.intern();
			this.definition = definition.intern();
			this.scope = scope;
			this.states = new ContextState[states.length];
			for (int i = 0; i < states.length; i++) {
				// Each state gets this Context as its type. States of two Contexts are therefore
				// equal only when the Contexts themselves are equal.
				this.states[i] = new ContextState(this, states[i]);
			}
		}
	}

	public static class ContextState 
	{
		private Context type;
		private String value;     // interned

		public Context getType() { return type; }
		public String getValue() { return value; }

		public boolean equals(Object o) {
			if (o != null && o instanceof ContextState) {
				ContextState cs = (ContextState)o;
				// The identity test on value is valid because the constructor interns it. The
				// owning contexts are compared with Context.equals.
				return value == cs.value
					&& type.equals(cs.type);
			} else {
				return false;
			}
		}

		public int hashCode() {
			return value.hashCode();
		}

		public String toString() { return type.getName() + "::" + value; }

		/**
		 * Package-private, so outside this package states come only from the Context constructor.
		 */
		ContextState(Context type, String value) {
			if (type == null)
				throw new NullPointerException("Null context element not allowed.");
			if (value == null)
				throw new NullPointerException("Null context state value not allowed.");
			this.type = type;	
			this.value = value.intern();
		}
	}
}
