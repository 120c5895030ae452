/*
 * A realm with no logic of its own: token support, authentication and authorization all go to the
 * static LiveActionRealm instance. It needs a LiveActionRealm to have been constructed first,
 * because getInstance returns null until then. It can call that realm's protected methods because
 * both classes share a package.
 */
package com.melritix.lanet.server.core.security;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class WebRealm extends AuthorizingRealm {

  @Override
  public boolean supports(AuthenticationToken token) {
    return LiveActionRealm.getInstance().supports(token);
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(
      AuthenticationToken paramAuthenticationToken) throws AuthenticationException {
    // The result is passed back unchanged, so accounts and errors are exactly those of the
    // delegate.
    AuthenticationInfo ai =
        LiveActionRealm.getInstance().doGetAuthenticationInfo(paramAuthenticationToken);
    return ai;
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection paramPrincipalCollection) {
    AuthorizationInfo ai =
        LiveActionRealm.getInstance().doGetAuthorizationInfo(paramPrincipalCollection);
    return ai;
  }
}
