/*
 * Builds the login manager from the stored, LDAP, TACACS and RADIUS authentication managers plus
 * the config store and user manager, then runs a fixed startup sequence before publishing it under
 * LOGIN_MANAGER_SID. The sequence starts the user manager with the LDAP setting, initialises
 * sessions, runs startup cleanup on the LDAP and stored authentication managers, and adds a
 * default admin if there are no users. It then cleans up the login manager itself. Because
 * registration comes last, the login manager can only be obtained from the registry once all of
 * this has completed.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.login.LoginManagerImpl;
import com.melritix.lanet.server.core.session.SessionManager;
import com.melritix.lanet.server.core.user.UserManager;

public class LoginManagerActivator extends AutoBundleActivator {
    private LoginManagerImpl loginManager;

    public LoginManagerActivator() {
        super(sids(APP_PROP_NODE_STORE_SID, USER_MANAGER_SID,
                STORED_AUTHENTICATION_MANAGER_SID,
                LDAP_AUTHENTICATION_MANAGER_SID,
                SESSION_MANAGER_SID,
                TACACS_SERVER_AUTHENTICATION_MANAGER_SID,
                RADIUS_AUTHENTICATION_MANAGER_SID), sids(LOGIN_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final PropNodeStore configStore = get(APP_PROP_NODE_STORE_SID);
        final UserManager userManager = get(USER_MANAGER_SID);
        final StoredAuthenticationManager storedAuthenticationManager = get(STORED_AUTHENTICATION_MANAGER_SID);
        final LdapAuthenticationManager ldapAuthenticationManager = get(LDAP_AUTHENTICATION_MANAGER_SID);
        final SessionManager sessionManager = get(SESSION_MANAGER_SID);
        final TacacsServerAuthenticationManagerImpl tacacsManager = get(TACACS_SERVER_AUTHENTICATION_MANAGER_SID);
        final RadiusAuthenticationManagerImpl radiusAuthenticationManager = get(RADIUS_AUTHENTICATION_MANAGER_SID);
        loginManager = new LoginManagerImpl(configStore, userManager,
                storedAuthenticationManager,
                ldapAuthenticationManager, tacacsManager, radiusAuthenticationManager);

        // The LDAP flag comes from the login manager's own settings, so the login manager has to
        // be constructed before the user manager can be started.
        final boolean ldapEnabled = loginManager.getLoginSettings().isLdapAuthenticationEnabled();
        userManager.start(ldapEnabled);

        sessionManager.init();

        // Perform login management cleanup.
        ldapAuthenticationManager.startupCleanup();
        storedAuthenticationManager.startupCleanup();

        // Add default admin against stored authentication
        if (userManager.getUsers().isEmpty()) {
            userManager.addUser("admin", UserDirectory.INTERNAL, Role.ADMIN, "admin", null, new UserActivitySource("Java Server startup", "Default admin user added"));
            storedAuthenticationManager.resetPassword("admin", "admin");
        }

        loginManager.startupCleanup();
        register(loginManager, LOGIN_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close is called on the login manager before the reference is dropped, and the other
        // services fetched in doStart are left running.
        loginManager.close();
        loginManager = null;
    }

}
