/*
 * Shiro realm with no logic of its own that forwards support checks, authentication and
 * authorization to the static AnalyticsNodeRealm instance. An AnalyticsNodeRealm must be
 * constructed first, because until then getInstance returns null and each call fails with
 * NullPointerException. Calling the protected methods works because both classes share a package.
 */
package com.melritix.lanet.analyticsnode.web;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class AnalyticsNodeWebRealm extends AuthorizingRealm {
    @Override
    public boolean supports(AuthenticationToken token) {
        return AnalyticsNodeRealm.getInstance().supports(token);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
        return AnalyticsNodeRealm.getInstance().doGetAuthenticationInfo(authenticationToken);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        return AnalyticsNodeRealm.getInstance().doGetAuthorizationInfo(principals);
    }
}
