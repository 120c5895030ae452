/*
 * Shiro realm that checks a username and password through the injected AuthenticationManager and
 * grants the admin role to every authenticated principal. The first instance constructed is kept
 * in a static field so NodeWebRealm can delegate to it.
 */
package com.melritix.lanet.node.web;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.web.security.AuthenticationManager;

import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class NodeRealm extends AuthorizingRealm {

  private static NodeRealm instance;
  private final AuthenticationManager nodeAuthenticationManager;


  public NodeRealm(AuthenticationManager nodeAuthenticationManager) {
    ValidationUtils.checkNull(nodeAuthenticationManager);
    this.nodeAuthenticationManager = nodeAuthenticationManager;
    // Only the first constructed realm becomes the shared instance; later ones still work but are
    // never returned by getInstance.
    if (instance == null) {
      instance = this;
    }
  }

  public static NodeRealm getInstance() {
    return instance;
  }

  @Override
  public boolean supports(AuthenticationToken token) {
    return super.supports(token);
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
    String realmName = getName();
    // The cast succeeds only for UsernamePasswordToken, the token class Shiro realms accept by
    // default through supports; any other token reaching this point throws ClassCastException.
    UsernamePasswordToken usernamePassword = (UsernamePasswordToken) authenticationToken;
    // Authenticate using nodeAuthenticationManager
    if (!nodeAuthenticationManager.authenticate(usernamePassword.getUsername(), new String(((UsernamePasswordToken) authenticationToken).getPassword())))
      throw new AuthenticationException("Unable to login with user: " + usernamePassword.getUsername());
    // The returned credentials are the submitted password itself, so Shiro's equality-based
    // credentials check matches once the manager has accepted the login.
    return new SimpleAuthenticationInfo(usernamePassword.getUsername(), usernamePassword.getPassword(), realmName);
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
    // Roles do not depend on the principal: every authenticated user gets exactly the admin role
    // string.
    Set<String> roleNames = CollectionUtils.toImmutableSet(SessionUtils.getRoleString(Role.ADMIN));
    return new SimpleAuthorizationInfo(roleNames);
  }

}
