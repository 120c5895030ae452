/*
 * Declares the contract for LDAP sign-in: the server settings, per-user LDAP properties keyed by
 * user name, password checks, trusted server certificates and a lookup of the directory's users.
 * Listeners registered through this contract implement callbacks for both single and bulk change
 * events.
 */
package com.melritix.lanet.server.core.security.authc.ldap;

import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationTestResult;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * Authenticates users against the configured LDAP server and keeps the LDAP settings, the users
 * enabled for LDAP sign-in and the trusted LDAP server certificates.
 */
public interface LdapAuthenticationManager {
    void startupCleanup();

    void addLdapAuthenticationManagerListener(LdapAuthenticationManagerListener listener);

    void removeLdapAuthenticationManagerListener(LdapAuthenticationManagerListener listener);

    LdapAuthenticationProperties getLdapAuthenticationProperties();

    void setLdapAuthenticationProperties(LdapAuthenticationProperties ldapAuthenticationProperties);

    void enableUser(String username, LdapAuthenticationUserProperties userProperties);

    /**
     * The map is keyed by user name, the same shape as the users map carried by
     * LdapAuthenticationManagerBulkEvent.
     */
    void enableUsers(Map<String, LdapAuthenticationUserProperties> usersMap);

    void updateUsers(Map<String, LdapAuthenticationUserProperties> usersMap);

    void disableUser(String username);

    boolean isUserEnabled(String username);

    LdapAuthenticationUserProperties getAuthenticationUserProperties(String username);

    boolean authenticate(String username, String password);

    /**
     * Takes the properties to test as an argument instead of reading the stored ones, so candidate
     * settings can be tried before calling setLdapAuthenticationProperties.
     */
    LdapAuthenticationTestResult testServerSettings(LdapAuthenticationProperties authProperties);

    List<X509Certificate> getLdapServerTrustedSslCerts();

    void addLdapServerTrustedSslCert(X509Certificate cert);

    void removeLdapServerTrustedSslCert(X509Certificate cert);

    LdapFoundUsers findAllLdapUsers();
}
