/*
 * Shiro realm with no logic of its own: support checks, authentication and authorization all
 * forward to the shared NodeRealm instance, reaching its protected methods through the common
 * package. A NodeRealm must be constructed before this realm is used, since getInstance otherwise
 * returns null.
 */
package com.melritix.lanet.node.web;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class NodeWebRealm extends AuthorizingRealm {

  @Override
  public boolean supports(AuthenticationToken token) {
    return NodeRealm.getInstance().supports(token);
  }

  protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
    return NodeRealm.getInstance().doGetAuthenticationInfo(authenticationToken);
  }

  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
    return NodeRealm.getInstance().doGetAuthorizationInfo(principalCollection);
  }
}
