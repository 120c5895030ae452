/*
 * Assembles UserAccountManagerImpl from the user manager, login manager and user-id manager, plus
 * five authentication sources: stored, LDAP, TACACS, RADIUS and SSO. It then registers the result
 * under USER_ACCOUNT_MANAGER_SID. The first SID list holds the eight SIDs read with get, and the
 * second holds the one registered. doStop closes the manager and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.saml.SsoService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.user.UserAccountManagerImpl;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;

public final class UserAccountManagerActivator extends AutoBundleActivator {

    /**
     * Kept as a field rather than a local so doStop can close the same instance that doStart
     * registered.
     */
    private UserAccountManagerImpl userAccountManager;

    public UserAccountManagerActivator() {
        super(
                sids(
                ServerServicesSids.USER_MANAGER_SID,
                ServerServicesSids.LOGIN_MANAGER_SID,
                ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID,
                ServerServicesSids.LDAP_AUTHENTICATION_MANAGER_SID,
                ServerServicesSids.USER_ID_MANAGER_SID,
                ServerServicesSids.TACACS_SERVER_AUTHENTICATION_MANAGER_SID,
                ServerServicesSids.RADIUS_AUTHENTICATION_MANAGER_SID,
                ServerServicesSids.SSO_SERVICE_SID),
                sids(
                        ServerServicesSids.USER_ACCOUNT_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);
        LoginManager loginManager = get(ServerServicesSids.LOGIN_MANAGER_SID);
        UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);
        StoredAuthenticationManager storedAuthenticationManager = get(ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID);
        LdapAuthenticationManager ldapAuthenticationManager = get(ServerServicesSids.LDAP_AUTHENTICATION_MANAGER_SID);
        // TACACS and RADIUS are read as implementation classes, so the objects under those SIDs
        // must be of those types, or start fails on the assignment.
        TacacsServerAuthenticationManagerImpl tacacsServerAuthenticationManager = get(ServerServicesSids.TACACS_SERVER_AUTHENTICATION_MANAGER_SID);
        RadiusAuthenticationManagerImpl radiusAuthenticationManager= get(ServerServicesSids.RADIUS_AUTHENTICATION_MANAGER_SID);
        SsoService ssoService = get(ServerServicesSids.SSO_SERVICE_SID);


        // Here the stored and LDAP managers come before userIdManager, although the user-id
        // manager is fetched earlier; the order follows the constructor's parameters, not the
        // fetch order.
        userAccountManager = new UserAccountManagerImpl(
                userManager,
                loginManager,
                storedAuthenticationManager,
                ldapAuthenticationManager,
                userIdManager,
                tacacsServerAuthenticationManager,
                radiusAuthenticationManager,
                ssoService
        );

        register(userAccountManager, ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close runs before the reference is dropped; this requires a successful doStart, since
        // the field is null otherwise.
        userAccountManager.close();
        userAccountManager = null;
    }
}
