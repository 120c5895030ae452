/*
 * Creates a LoginSettingsManagerImpl on top of the login manager and the stored and LDAP
 * authentication managers, and registers it under LOGIN_SETTING_MANAGER_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.login.LoginSettingsManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class LoginSettingManagerActivator extends AutoBundleActivator {

    private LoginSettingsManager loginSettingsManager;

    public LoginSettingManagerActivator() {
        // The first sids list names the three services read with get in doStart, and the second
        // names the one this activator registers.
        super(sids(LOGIN_MANAGER_SID, STORED_AUTHENTICATION_MANAGER_SID, LDAP_AUTHENTICATION_MANAGER_SID), sids(LOGIN_SETTING_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        LoginManager loginManager = get(LOGIN_MANAGER_SID);
        StoredAuthenticationManager storedAuthenticationManager = get(STORED_AUTHENTICATION_MANAGER_SID);
        LdapAuthenticationManager ldapAuthenticationManager = get(LDAP_AUTHENTICATION_MANAGER_SID);

        // Built only from services already fetched above, so nothing beyond construction is
        // started or initialised here.
        loginSettingsManager = new LoginSettingsManagerImpl(loginManager, storedAuthenticationManager, ldapAuthenticationManager);
        register(loginSettingsManager, ServerServicesSids.LOGIN_SETTING_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Stop only clears the reference, and no close or shutdown is called on the settings
        // manager.
        loginSettingsManager = null;
    }
}
