/*
 * Starts the ghost users service and publishes it once six services are available: the user id
 * manager, time service, user account manager, TACACS and RADIUS authentication managers, and the
 * SSO service. The service is started before it is registered, and stop shuts it down and clears
 * the field. The two authentication managers are fetched as their concrete implementation classes
 * rather than as interfaces.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.GHOST_USERS_SERVICE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.RADIUS_AUTHENTICATION_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SSO_SERVICE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.TACACS_SERVER_AUTHENTICATION_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.TIME_SERVICE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.USER_ACCOUNT_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.USER_ID_MANAGER_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.saml.SsoService;
import com.melritix.lanet.server.core.userid.GhostUsersService;
import com.melritix.lanet.server.core.userid.UserIdManager;

public class GhostUsersServiceActivator extends AutoBundleActivator {

    /**
     * Set in doStart and cleared in doStop.
     */
    private GhostUsersService ghostUsersService;

    public GhostUsersServiceActivator() {
        // The six required ids match the get calls in doStart, in the same order.
        super(
                sids(USER_ID_MANAGER_SID, TIME_SERVICE_SID, USER_ACCOUNT_MANAGER_SID,
                        TACACS_SERVER_AUTHENTICATION_MANAGER_SID, RADIUS_AUTHENTICATION_MANAGER_SID, SSO_SERVICE_SID),
                sids(GHOST_USERS_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        UserIdManager userIdManager = get(USER_ID_MANAGER_SID);
        TimeService timeService = get(TIME_SERVICE_SID);
        UserAccountManager userAccountManager = get(USER_ACCOUNT_MANAGER_SID);
        // Typed as the implementation class rather than an interface, as is the RADIUS manager on
        // the next line.
        TacacsServerAuthenticationManagerImpl tacacsServerAuthenticationManager = get(TACACS_SERVER_AUTHENTICATION_MANAGER_SID);
        RadiusAuthenticationManagerImpl radiusAuthenticationManager = get(RADIUS_AUTHENTICATION_MANAGER_SID);
        SsoService ssoService = get(SSO_SERVICE_SID);

        // The constructor arguments follow the order in which the services are fetched.
        ghostUsersService = new GhostUsersService(userIdManager, timeService, userAccountManager, tacacsServerAuthenticationManager, radiusAuthenticationManager, ssoService);
        // Started before register, so anyone fetching GHOST_USERS_SERVICE_SID receives a service
        // that is already running.
        ghostUsersService.start();

        register(ghostUsersService, GHOST_USERS_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // shutdown is called without a null check, so stop expects a prior successful start.
        ghostUsersService.shutdown();
        ghostUsersService = null;
    }
}
