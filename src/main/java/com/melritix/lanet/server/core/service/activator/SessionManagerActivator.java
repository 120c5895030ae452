/*
 * Builds the session manager from six services and wires it into three places before publishing
 * it. The SDF config manager gets a reference through its setter, the license properties service
 * gets it as a listener, and the registry gets it under the session manager id. The license
 * service is kept in a field because doStop needs it to remove the listener.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.usercodec.UserCodecGenerator;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManagerImpl;
import com.melritix.lanet.server.core.services.SessionManagerImpl;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

public final class SessionManagerActivator extends AutoBundleActivator {

    private SessionManagerImpl sessionManager;
    private ServerLicensePropertiesService serverLicensePropertiesService;

    public SessionManagerActivator() {
        super(
                sids(
                        APP_PROP_NODE_STORE_SID,
                        USER_MANAGER_SID,
                        USER_CODEC_GENERATOR_SID,
                        SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                        CONFIG_MANAGER_SID,
                        USER_ID_MANAGER_SID,
                        LDAP_AUTHENTICATION_MANAGER_SID
                ),
                sids(
                        SESSION_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(APP_PROP_NODE_STORE_SID);
        // The config manager is not passed to the constructor; it only receives the finished
        // session manager through setSessionManager below.
        ReplicateSdfConfigManagerImpl configManager = get(CONFIG_MANAGER_SID);
        UserManager userManager = get(USER_MANAGER_SID);
        UserCodecGenerator userCodecGenerator = get(USER_CODEC_GENERATOR_SID);
        UserIdManager userIdManager = get(USER_ID_MANAGER_SID);
        serverLicensePropertiesService = get(SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        LdapAuthenticationManager ldapAuthenticationManager = get(LDAP_AUTHENTICATION_MANAGER_SID);

        sessionManager = new SessionManagerImpl(configStore, userManager, userCodecGenerator, serverLicensePropertiesService, userIdManager, ldapAuthenticationManager);
        configManager.setSessionManager(sessionManager);
        // The listener is added before register, so the session manager is already attached to
        // license changes by the time other services can look it up.
        serverLicensePropertiesService.addListener(sessionManager);
        register(sessionManager, SESSION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The listener is removed before close, so license events are not delivered to a session
        // manager that has already been closed.
        serverLicensePropertiesService.removeListener(sessionManager);

        sessionManager.close();
        sessionManager = null;
    }

}
