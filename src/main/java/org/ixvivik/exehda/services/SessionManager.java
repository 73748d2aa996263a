package org.ixvivik.exehda.services;

import java.io.Serializable;

import org.ixvivik.exehda.ApplicationId;

/** This service functions as a local REPOSIORY for saving groupts of {@link ApplicationId}s 
 * in a concept we called "sessions". An example session is shown below:
 * 
 * <pre>
 * <session>
 *   <name>exemplary-session</name>
 *   <applications>
 *     <application>
 *       <localAlias>A0001</localAlias>
 *       <hostId>
 *         <ip>192.168.0.35</ip>
 *       </hostId>
 *     </application>
 *     <application>
 *       <localAlias>0x0001</localAlias>
 *       <hostId>
 *         <ip>127.0.0.1</ip>
 *       </hostId>
 *     </application>
 *   </applications>
 * </session>
 * </pre>
 * Please note that the session manager currently works on named sessions,
 * identified by their "name" field.
 * 
 */
public interface SessionManager {

    /**
     * Name this service is registered under. Sessions are keyed by their name field, so saving a
     * descriptor whose name is already stored overwrites that stored session.
     */
    public static final String SERVICE_NAME = "sessionmanager";

    /** Save the specified session. All previously stored information associated
     * with that session will <i>be overwritten</i>.
     */
    public void saveSession(SessionDescriptor session);
    public SessionDescriptor currentSession();
    /**
     * Each element is a named group of ApplicationIds, as in the example above.
     */
    public SessionDescriptor[] listSessions();

    public void enterSession(SessionDescriptor session);
    public void leaveSession();




    /** This class is used to store information about a session.
     */
    public static class SessionDescriptor implements Serializable {

	public SessionDescriptor(String name) {
	    throw new NullPointerException("Not yet implemented.");
	}

	public ApplicationId[] list() {
	    throw new NullPointerException("Not yet implemented.");
	}

	public void remove(ApplicationId app) {
	    throw new NullPointerException("Not yet implemented.");
	}

	public void add(ApplicationId app) {
	    throw new NullPointerException("Not yet implemented.");
	}

	public String getName() {
	    throw new NullPointerException("Not yet implemented.");
	}

    }
 
}
