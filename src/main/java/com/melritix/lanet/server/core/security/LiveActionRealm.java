/*
 * A Shiro realm that authenticates four kinds of token: username/password through the login
 * manager, OAuth API tokens through the API token manager, SAML or Java-client SSO tokens by
 * checking that the named user exists in an LDAP or SSO directory, and client-credentials tokens
 * for one fixed client name. Each principal then gets a single role string. The first realm built
 * is kept in a static field so other realms can delegate to it. Every authentication failure
 * surfaces as AuthenticationException, and the login manager's own exceptions are wrapped as its
 * cause.
 */
package com.melritix.lanet.server.core.security;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.commons.core.security.authc.LockedAccountException;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeRequiredException;
import com.melritix.lanet.commons.core.security.login.JavaClientSsoAuthenticationToken;
import com.melritix.lanet.commons.core.session.SessionUtils;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.server.core.security.authc.ApiTokenManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.login.UserDeActivatedException;
import com.melritix.lanet.server.core.security.saml.SamlAuthenticationToken;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.websecurity.oauth.ClientCredentialsAuthenticationToken;
import com.melritix.lanet.server.websecurity.oauth.OAuthShiroAuthenticationToken;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

@ThreadSafe
public final class LiveActionRealm extends AuthorizingRealm {

  private static final Logger LOGGER = LogManager.getLogger();

  private final UserManager userManager;
  private final LoginManager loginManager;
  private final ApiTokenManager apiTokenManager;
  private final UserAccountManager userAccountManager;
  /**
   * Holds the first realm constructed. Later constructions leave it unchanged, so getInstance
   * returns null until one realm has been built.
   */
  private static LiveActionRealm instance;

  public LiveActionRealm(
      UserManager userManager,
      LoginManager loginManager,
      ApiTokenManager apiTokenManager,
      UserAccountManager userAccountManager) {
    if (userManager == null) {
      throw new IllegalArgumentException("userManager is null");
    }

    if (loginManager == null) {
      throw new IllegalArgumentException("loginManager is null");
    }

    if (apiTokenManager == null) {
      throw new IllegalArgumentException("apiTokenManager is null");
    }

    if (userAccountManager == null) {
      throw new IllegalArgumentException("userAccountManager is null");
    }

    this.userManager = userManager;
    this.loginManager = loginManager;
    this.apiTokenManager = apiTokenManager;
    this.userAccountManager = userAccountManager;

    // Only the first realm becomes the shared instance. A second one still works but can't be
    // reached through getInstance.
    if (instance == null) {
      instance = this;
    }
  }

  public static LiveActionRealm getInstance() {
    return instance;
  }

  /**
   * Adds the four custom token types to what the superclass accepts. By default the superclass
   * accepts UsernamePasswordToken, which handles the password branch below.
   */
  @Override
  public boolean supports(AuthenticationToken token) {
    return token instanceof OAuthShiroAuthenticationToken
        || token instanceof SamlAuthenticationToken
        || token instanceof JavaClientSsoAuthenticationToken
        || token instanceof ClientCredentialsAuthenticationToken
        || super.supports(token);
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authToken)
      throws AuthenticationException {
    if (authToken instanceof UsernamePasswordToken) {
      UsernamePasswordToken usernamePassword = (UsernamePasswordToken) authToken;
      String username = usernamePassword.getUsername();
      char[] password = usernamePassword.getPassword();

      try {
        // The char array is turned into a String for the login manager. A false result and the
        // login manager's checked exceptions both end as AuthenticationException.
        if (!loginManager.authenticate(username, new String(password))) {
          LOGGER.debug("login failed: {}", username);
          throw new AuthenticationException("Unable to login with user: " + username);
        }

        String realmName = getName();
        // The submitted password is handed back as the stored credentials. The actual password
        // check is the login manager call above.
        return new SimpleAuthenticationInfo(username, password, realmName);
      } catch (LockedAccountException | UserDeActivatedException
          | PasswordChangeRequiredException
          | GenericLoginException ex) {
        throw new AuthenticationException(ex);
      }
    } else if (authToken instanceof OAuthShiroAuthenticationToken) {
      OAuthShiroAuthenticationToken oauthToken = (OAuthShiroAuthenticationToken) authToken;
      String token = oauthToken.getToken();
      // The principal becomes the username that the token manager maps this token to, not the
      // token string itself.
      if (apiTokenManager.authenticate(token)) {
        String realmName = getName();
        String username = apiTokenManager.getUsername(token);
        return new SimpleAuthenticationInfo(username, authToken.getCredentials(), realmName);
      }
      LOGGER.debug("login with token failed");
      throw new AuthenticationException("Unable to authenticate token");
    } else if (authToken instanceof SamlAuthenticationToken
        || authToken instanceof JavaClientSsoAuthenticationToken) {
      // The principal is lowercased before lookup, so "Alice" coming from SSO is looked up as
      // "alice". The stream below compares with equals, so stored names must match that lowercase
      // form exactly.
      String userName = authToken.getPrincipal().toString().toLowerCase();
      // Two lookups must both succeed: the user manager must know the name, and the account
      // manager's list must hold an entry with the same name. If either is missing, the caller
      // gets the same "does not exist" error.
      if (userManager.hasUser(userName)) {
        UserInfo userInfo =
            userAccountManager.getUserInfos().stream()
                .filter(
                    usersInfo -> {
                      return usersInfo.getUsername().equals(userName);
                    })
                .findAny()
                .orElse(null);

        if (userInfo != null) {
          // Only users in the LDAP or SSO directory may log in this way. Users in any other
          // directory are rejected even though they exist.
          if (UserDirectory.LDAP.equals(userInfo.getDirectory())
              || UserDirectory.SSO.equals(userInfo.getDirectory())) {
            return new SimpleAuthenticationInfo(userName, authToken.getCredentials(), getName());
          } else {
            throw new AuthenticationException(
                new GenericLoginException("User is not added as an LDAP User: " + userName));
          }
        } else {
          throw new AuthenticationException(
              new GenericLoginException("User does not exist in LiveNX: " + userName));
        }
      } else {
        throw new AuthenticationException(
            new GenericLoginException("User does not exist in LiveNX: " + userName));
      }
    } else if (authToken instanceof ClientCredentialsAuthenticationToken) {
      // Only one hard-coded client name is accepted. Its principal and credentials are passed back
      // unchanged.
      String clientName = authToken.getPrincipal().toString();

      if (clientName.equals("LiveNX Admin App")) {
        return new SimpleAuthenticationInfo(
            authToken.getPrincipal(), authToken.getCredentials(), getName());
      } else {
        throw new AuthenticationException(
            new GenericLoginException("Client doesn't exist in LiveNX: " + clientName));
      }

    } else {
      throw new AuthenticationException(
          "Authentication Token type is not supported" + authToken.getClass().getSimpleName());
    }
  }

  /**
   * Each principal gets exactly one role. The fixed client name always maps to admin without
   * asking the user manager. An unknown user gets empty info, meaning no roles, rather than an
   * error.
   */
  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
    String username = (String) principals.getPrimaryPrincipal();
    try {
      if (username.equals("LiveNX Admin App")) {
        Set<String> roleNames =
            CollectionUtils.toImmutableSet(new String[] {SessionUtils.getRoleString(Role.ADMIN)});
        return new SimpleAuthorizationInfo(roleNames);
      } else {

        Role role = userManager.getRole(username);
        Set<String> roleNames =
            CollectionUtils.toImmutableSet(new String[] {SessionUtils.getRoleString(role)});
        return new SimpleAuthorizationInfo(roleNames);
      }
    } catch (NoSuchUserException nsue) {
      return new SimpleAuthorizationInfo();
    }
  }
}
