/*
 * Builds a UserCodecManagerImpl from the stored authentication manager and the session manager,
 * and registers it under USER_CODEC_MANAGER_SID. The field keeps the instance from doStart until
 * doStop closes it.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.usercodec.UserCodecManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.session.SessionManager;

public final class UserCodecManagerActivator extends AutoBundleActivator {

    private UserCodecManagerImpl userCodecManager;

    public UserCodecManagerActivator() {
        super(
                sids(
                        ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID,
                        ServerServicesSids.SESSION_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.USER_CODEC_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        StoredAuthenticationManager storedAuthenticationManager = get(ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID);
        SessionManager sessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);

        // The two services are passed in the same order as in the constructor's SID list.
        userCodecManager = new UserCodecManagerImpl(
                storedAuthenticationManager,
                sessionManager
        );

        register(userCodecManager, ServerServicesSids.USER_CODEC_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close precedes clearing the field; if doStart never completed, the field is null and
        // close throws a NullPointerException.
        userCodecManager.close();
        userCodecManager = null;
    }

}
