/*
 * Opens LDAP sessions from fixed connection settings. Each createSession builds a new session and
 * opens it before returning, and releaseSession just closes it, so no session is reused between
 * calls.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import javax.naming.NamingException;

class LdapSessionFactory {
    private String serverHost;
    private String rootDN;
    transient private String bindUser;
    transient private String bindPw;

    public LdapSessionFactory(String serverHost, String rootDN,
                              String user, String passwd) {
        this.serverHost = serverHost;
        this.rootDN = rootDN;
        this.bindUser = user;
        this.bindPw = passwd;
    }

    public LdapSession createSession() throws NamingException {
        LdapSession s = new LdapSession(serverHost, rootDN,
                                        bindUser, bindPw);
        s.open();
        return s;
    }

    public void releaseSession(LdapSession s) throws NamingException {
        s.close();
    }
}
