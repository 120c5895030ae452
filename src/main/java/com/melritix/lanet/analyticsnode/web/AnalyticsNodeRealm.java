/*
 * Shiro realm that checks a username and password against an injected AuthenticationManager and
 * grants every authenticated principal the ADMIN role. The first instance constructed is kept in a
 * static field so that AnalyticsNodeWebRealm can delegate to it. Later instances still
 * authenticate normally but never replace that stored one.
 */
package com.melritix.lanet.analyticsnode.web;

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

public class AnalyticsNodeRealm extends AuthorizingRealm {
    private final AuthenticationManager analyticsNodeAuthenticationManager;
    /**
     * Set only by the first constructor call and never cleared, so getInstance returns null until
     * a realm has been built.
     */
    private static AnalyticsNodeRealm instance;

    public AnalyticsNodeRealm(AuthenticationManager analyticsNodeAuthenticationManager) {

        ValidationUtils.checkNull(analyticsNodeAuthenticationManager);
        this.analyticsNodeAuthenticationManager = analyticsNodeAuthenticationManager;
        if (instance == null) {
            instance = this;
        }
    }

    public static AnalyticsNodeRealm getInstance() {
        return instance;
    }

    /**
     * Defers to AuthorizingRealm, which by default accepts only UsernamePasswordToken instances;
     * that is what keeps the cast in doGetAuthenticationInfo valid.
     */
    @Override
    public boolean supports(AuthenticationToken token) {
        return super.supports(token);
    }

    /**
     * On success returns info whose principal is the username, whose credentials are the submitted
     * password and whose realm name is this realm's. Otherwise it throws an
     * AuthenticationException naming the user, which the login resource turns into a 401.
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
        String realmName = getName();
        UsernamePasswordToken usernamePassword = (UsernamePasswordToken) authenticationToken;
        if (analyticsNodeAuthenticationManager.authenticate(usernamePassword.getUsername(), new String(usernamePassword.getPassword()))) {
            return new SimpleAuthenticationInfo(usernamePassword.getUsername(), usernamePassword.getPassword(), realmName);
        } else {
            throw new AuthenticationException("Unable to login with user: " + usernamePassword.getUsername());
        }
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // The role is fixed: every principal gets the single role string derived from Role.ADMIN,
        // in an immutable set.
        Set<String> roleNames = CollectionUtils.toImmutableSet(SessionUtils.getRoleString(Role.ADMIN));
        return new SimpleAuthorizationInfo(roleNames);
    }
    
}
