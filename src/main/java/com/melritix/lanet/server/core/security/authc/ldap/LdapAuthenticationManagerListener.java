/*
 * Callback pair: one method for settings or single-user events, one for bulk events.
 */
package com.melritix.lanet.server.core.security.authc.ldap;

public interface LdapAuthenticationManagerListener {

    void ldapAuthenticationManagerEvent(LdapAuthenticationManagerEvent event);

    void ldapAuthenticationManagerBulkEvent(LdapAuthenticationManagerBulkEvent event);

}
