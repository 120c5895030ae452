/*
 * Asynchronous mirror of LoginSettingsManager. Each method takes the same inputs followed by an
 * AsyncCallback. The value the synchronous method would return arrives as the callback's type
 * argument, with Void for setters.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationTestResult;
import com.melritix.lanet.commons.core.user.LoginSettings;

import java.security.cert.X509Certificate;
import java.util.List;

public interface LoginSettingsManagerAsync {
    void getBanner(AsyncCallback<String> stringAsyncCallback);

    void setBanner(String banner, AsyncCallback<Void> voidAsyncCallback);

    void getLoginSettings(AsyncCallback<LoginSettings> loginSettingsAsyncCallback);

    void setLoginSettings(LoginSettings loginSettings, AsyncCallback<Void> voidAsyncCallback);

    void getPasswordConstraints(AsyncCallback<PasswordConstraints> passwordConstraintsAsyncCallback);

    void setPasswordConstraints(PasswordConstraints passwordConstraints, AsyncCallback<Void> voidAsyncCallback);

    /**
     * The int count comes back boxed as an Integer.
     */
    void getMaxStoredPreviousPasswords(AsyncCallback<Integer> integerAsyncCallback);

    void setMaxStoredPreviousPasswords(int maxStoredPreviousPasswords, AsyncCallback<Void> voidAsyncCallback);

    void getLdapAuthenticationProperties(AsyncCallback<LdapAuthenticationProperties> ldapAuthenticationPropertiesAsyncCallback);

    void setLdapAuthenticationProperties(LdapAuthenticationProperties authenticationProperties, AsyncCallback<Void> voidAsyncCallback);

    /**
     * The chain arrives as an X509Certificate array, matching the synchronous return type.
     */
    void retrieveServerSslCertChain(String serverHost, int serverPort, AsyncCallback<X509Certificate[]> x509CertificateAsyncCallback);

    /**
     * The trusted certificates arrive as a List, as in the synchronous getter.
     */
    void getLdapServerTrustedSslCerts(AsyncCallback<List<X509Certificate>> listAsyncCallback);

    void addLdapServerTrustedSslCert(X509Certificate certificate, AsyncCallback<Void> voidAsyncCallback);

    void removeLdapServerTrustedSslCert(X509Certificate certificate, AsyncCallback<Void> voidAsyncCallback);

    /**
     * This method returns nothing; the LdapAuthenticationTestResult is handed to the callback.
     */
    void testLdapServerSettings(LdapAuthenticationProperties authenticationProperties, AsyncCallback<LdapAuthenticationTestResult> ldapAuthenticationTestResultAsyncCallback);
}
