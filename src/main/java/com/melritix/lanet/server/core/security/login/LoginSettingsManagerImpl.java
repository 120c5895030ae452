/*
 * Serves the LoginSettingsManager operations by forwarding each call to one of three collaborators
 * fixed in the constructor. Banner and system-wide login settings go to LoginManager. Password
 * constraints and the count of stored previous passwords go to StoredAuthenticationManager. LDAP
 * properties, trusted LDAP certificates and LDAP settings tests go to LdapAuthenticationManager.
 * Fetching a remote server's certificate chain is the one call handled through the static SslUtils
 * helper instead. The class keeps no mutable state of its own, so any ordering or concurrency
 * rules are those of the delegates.
 */
package com.melritix.lanet.server.core.security.login;

import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationTestResult;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.util.SslUtils;

import java.security.cert.X509Certificate;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class LoginSettingsManagerImpl implements LoginSettingsManager {
  private static final Logger LOGGER = LogManager.getLogger();
  private final LoginManager loginManager;

  private final StoredAuthenticationManager storedAuthenticationManager;

  private final LdapAuthenticationManager ldapAuthenticationManager;


  /**
   * All three collaborators are required; a null one fails construction with
   * IllegalArgumentException, so no delegating method can later dereference a null reference.
   */
  public LoginSettingsManagerImpl(LoginManager loginManager,
      StoredAuthenticationManager storedAuthenticationManager,
      LdapAuthenticationManager ldapAuthenticationManager) {
    if (loginManager == null) {
      throw new IllegalArgumentException("loginManager is null");
    }
    if (storedAuthenticationManager == null) {
      throw new IllegalArgumentException("storedAuthenticationManager is null");
    }
    if (ldapAuthenticationManager == null) {
      throw new IllegalArgumentException("ldapAuthenticationManager is null");
    }
    this.loginManager = loginManager;
    this.storedAuthenticationManager = storedAuthenticationManager;
    this.ldapAuthenticationManager = ldapAuthenticationManager;
  }


  @Override
  public String getBanner() {
    return loginManager.getBanner();
  }


  @Override
  public void setBanner(String banner) {
    // LoginManager's contract allows null here, meaning no banner, so the value is passed on
    // without a check.
    loginManager.setBanner(banner);
  }


  @Override
  public LoginSettings getLoginSettings() {
    return loginManager.getLoginSettings();
  }


  @Override
  public void setLoginSettings(LoginSettings loginSettings) {
    loginManager.setLoginSettings(loginSettings);
  }


  @Override
  public PasswordConstraints getPasswordConstraints() {
    return this.storedAuthenticationManager.getPasswordConstraints();
  }


  @Override
  public void setPasswordConstraints(PasswordConstraints passwordConstraints) {
    // The value is forwarded without checks here; any validation is left to
    // StoredAuthenticationManager.
    this.storedAuthenticationManager.setPasswordConstraints(passwordConstraints);
  }

  @Override
  public int getMaxStoredPreviousPasswords() {
    return this.storedAuthenticationManager.getMaxStoredPreviousPasswords();
  }

  @Override
  public void setMaxStoredPreviousPasswords(int maxStoredPreviousPasswords) {
    // No range check is made here, so a zero or negative count reaches StoredAuthenticationManager
    // as given.
    this.storedAuthenticationManager.setMaxStoredPreviousPasswords(maxStoredPreviousPasswords);
  }


  @Override
  public LdapAuthenticationProperties getLdapAuthenticationProperties() {
    return this.ldapAuthenticationManager.getLdapAuthenticationProperties();
  }


  @Override
  public void setLdapAuthenticationProperties(LdapAuthenticationProperties ldapAuthProperties) {
    this.ldapAuthenticationManager.setLdapAuthenticationProperties(ldapAuthProperties);
  }


  /**
   * This is the only method that checks its own input: a null hostname is rejected before SslUtils
   * is called, while the port is passed on unchecked. The chain comes from SslUtils rather than
   * from the LDAP manager, so it does not depend on any LDAP settings already stored.
   */
  @Override
  public X509Certificate[] retrieveServerSslCertChain(String hostname, int port) {
    if (hostname == null) {
      throw new IllegalArgumentException("hostname is null");
    }
    return SslUtils.retrieveServerCertChain(hostname, port);
  }


  @Override
  public List<X509Certificate> getLdapServerTrustedSslCerts() {
    return this.ldapAuthenticationManager.getLdapServerTrustedSslCerts();
  }


  @Override
  public void addLdapServerTrustedSslCert(X509Certificate cert) {
    this.ldapAuthenticationManager.addLdapServerTrustedSslCert(cert);
  }


  @Override
  public void removeLdapServerTrustedSslCert(X509Certificate cert) {
    this.ldapAuthenticationManager.removeLdapServerTrustedSslCert(cert);
  }

  @Override
  public LdapAuthenticationTestResult testLdapServerSettings(LdapAuthenticationProperties ldapProperties) {
    // The properties to test are passed in as an argument, so a candidate configuration can be
    // tried without first calling setLdapAuthenticationProperties.
    return this.ldapAuthenticationManager.testServerSettings(ldapProperties);
  }
}
