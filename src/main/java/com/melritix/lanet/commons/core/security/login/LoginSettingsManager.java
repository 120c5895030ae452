/*
 * Contract for reading and writing login configuration: the banner, login settings, password
 * constraints, the count of stored previous passwords and the LDAP authentication properties. It
 * also manages the SSL certificates trusted for the LDAP server.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationTestResult;
import com.melritix.lanet.commons.core.user.LoginSettings;

import java.security.cert.X509Certificate;
import java.util.List;

public interface LoginSettingsManager {
    String getBanner();

    void setBanner(String banner);

    LoginSettings getLoginSettings();

    void setLoginSettings(LoginSettings loginSettings);

    PasswordConstraints getPasswordConstraints();

    void setPasswordConstraints(PasswordConstraints passwordConstraints);

    int getMaxStoredPreviousPasswords();

    void setMaxStoredPreviousPasswords(int maxStoredPreviousPasswords);

    LdapAuthenticationProperties getLdapAuthenticationProperties();

    void setLdapAuthenticationProperties(LdapAuthenticationProperties authenticationProperties);

    /**
     * Returns a certificate chain for the given host and port, while the add and remove methods
     * below work on single certificates.
     */
    X509Certificate[] retrieveServerSslCertChain(String serverHost, int serverPort);

    List<X509Certificate> getLdapServerTrustedSslCerts();

    void addLdapServerTrustedSslCert(X509Certificate certificate);

    void removeLdapServerTrustedSslCert(X509Certificate certificate);

    /**
     * Takes the properties to test as an argument and returns an LdapAuthenticationTestResult.
     */
    LdapAuthenticationTestResult testLdapServerSettings(LdapAuthenticationProperties authenticationProperties);
}
