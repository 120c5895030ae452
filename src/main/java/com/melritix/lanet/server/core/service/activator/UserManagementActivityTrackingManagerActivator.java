/*
 * Creates the user management activity tracking manager from the login manager, the user activity
 * storage manager and the user manager, and registers it. doStop closes it through the field kept
 * from doStart.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.audit.UserActivityStorageManager;
import com.melritix.lanet.server.audit.UserManagementActivityTrackingManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.user.UserManager;

/**
 * Provides USER_MANAGEMENT_ACTIVITY_TRACKING_MANAGER_SID after the login, user and user activity
 * storage services are available.
 */
public class UserManagementActivityTrackingManagerActivator extends AutoBundleActivator {

    /**
     * Set in doStart and closed and cleared in doStop.
     */
    private UserManagementActivityTrackingManager userManagementActivityTrackingManager;

    public UserManagementActivityTrackingManagerActivator() {
        super(
                sids(
                        ServerServicesSids.LOGIN_MANAGER_SID,
                        ServerServicesSids.USER_MANAGER_SID,
                        ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.USER_MANAGEMENT_ACTIVITY_TRACKING_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(final BundleContext bundleContext) throws Exception {
        final LoginManager loginManager = get(ServerServicesSids.LOGIN_MANAGER_SID);
        final UserActivityStorageManager userActivityStorageManager = get(ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID);
        final UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);

        // The constructor takes the login manager, storage manager and user manager in that order,
        // which differs from the order in which they were fetched.
        userManagementActivityTrackingManager = new UserManagementActivityTrackingManager(loginManager, userActivityStorageManager, userManager);
        register(userManagementActivityTrackingManager, ServerServicesSids.USER_MANAGEMENT_ACTIVITY_TRACKING_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext bundleContext) throws Exception {
        // Close runs before the reference is dropped; if it throws, the field stays set.
        userManagementActivityTrackingManager.close();
        userManagementActivityTrackingManager = null;
    }
}
