/*
 * Builds the user connection settings manager from the services fetched in doStart, registers it,
 * and attaches proxies that carry both user manager events and connection settings events to the
 * server's connection settings resolver actor. After each listener is attached, the current state
 * is replayed to it, so the resolver starts with the existing users and settings as well as later
 * changes. doStop detaches both listeners and closes the manager, and the fields hold the objects
 * it needs for that.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.usercodec.UserCodecManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.session.SessionManager;
import com.melritix.lanet.server.core.user.UserConnectionSettingsListener;
import com.melritix.lanet.server.core.user.UserConnectionSettingsManagerImpl;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the {@link UserConnectionSettingsManagerImpl} and connects its proxies to the server actor system.
 */
@ThreadSafe
public final class UserConnectionSettingsManagerActivator extends AutoBundleActivator {

    /**
     * Used only to log users that disappear while fireState is replaying them.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Kept from doStart so that doStop can remove the listener from the same user manager instance
     * it was added to.
     */
    private UserManager userManager;

    /**
     * The proxy passed to addUserManagerListener; doStop must remove this exact instance.
     */
    private UserManagerListener userManagerListener;

    /**
     * Registered as the provided service and closed in doStop after its listener is removed.
     */
    private UserConnectionSettingsManagerImpl userConnectionSettingsManager;

    private UserConnectionSettingsListener userConnectionSettingsListener;

    /**
     * The first id list includes every service that doStart reads with get; the second is the id
     * that doStart registers the new manager under.
     */
    public UserConnectionSettingsManagerActivator() {
        super(
                sids(
                        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.USER_MANAGER_SID,
                        ServerServicesSids.USER_CODEC_MANAGER_SID,
                        ServerServicesSids.SESSION_MANAGER_SID,
                        ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID,
                        ServerServicesSids.APP_PROP_NODE_STORE_SID,
                        ServerServicesSids.LOGIN_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.USER_CONNECTION_SETTINGS_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        final SdfConfigManager configManager = (SdfConfigManager)get(ServerServicesSids.CONFIG_MANAGER_SID);
        userManager = get(ServerServicesSids.USER_MANAGER_SID);
        final UserCodecManager userCodecManager = get(ServerServicesSids.USER_CODEC_MANAGER_SID);
        final SessionManager sessionManager = (SessionManager)get(ServerServicesSids.SESSION_MANAGER_SID);
        final StoredAuthenticationManager storedAuthenticationManager =
                get(ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID);
        final PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);

        // The manager is built from six of the fetched services, and the actor system is used only
        // for the resolver lookup below.
        userConnectionSettingsManager = new UserConnectionSettingsManagerImpl(configManager,
                userManager, userCodecManager, sessionManager, storedAuthenticationManager, configStore);
        // The manager is registered before any listener is attached, so it is already in the
        // registry when the replays below run.
        register(userConnectionSettingsManager, ServerServicesSids.USER_CONNECTION_SETTINGS_MANAGER_SID);

        // Register user manager listener proxy
        final ActorRef userConnectionSettingsResolverActor =
                serverActorSystem.getService(ServerActorIds.SERVER_USER_CONNECTION_SETTINGS_RESOLVER_AID);

        // Builds a proxy of UserManagerListener backed by the resolver actor; events sent to the
        // proxy are handed to that actor.
        userManagerListener = AsyncInvocationSender.create(userConnectionSettingsResolverActor, UserManagerListener.class);
        userManager.addUserManagerListener(userManagerListener);
        // The replay comes after addUserManagerListener, so a user added while it runs reaches the
        // resolver through at least one path, though it may arrive twice.
        fireState(userManager, userManagerListener);

        // Register user connection settings manager listener proxy
        userConnectionSettingsListener = AsyncInvocationSender.create(userConnectionSettingsResolverActor,
                UserConnectionSettingsListener.class);
        userConnectionSettingsManager.addUserConnectionSettingsListener(userConnectionSettingsListener);
        // The replay again follows the listener registration, for the same reason as the user
        // replay above.
        userConnectionSettingsManager.fireState();
    }

    /**
     * Replays the users of the user manager to the listener
     *
     * @param userManager User manager
     * @param listener The user manager listener
     */
    private void fireState(final UserManager userManager, final UserManagerListener listener) {
        // Both arguments are checked up front, so a null fails with IllegalArgumentException
        // before any event is sent.
        if (userManager == null) {
            throw new IllegalArgumentException("userManager is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        for (final String username : userManager.getUsers()) {

            // Four separate lookups per user: if the user is removed between getUsers and any of
            // them, NoSuchUserException skips only that user.
            try {
                final Role role = userManager.getRole(username);
                final UserDirectory directory = userManager.getDirectory(username);
                final UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);
                final String displayName = userManager.getDisplayName(username);
                // Each replayed user becomes a USER_ADDED event with role, directory, device
                // access and display name filled in, the other fields null, and a source marking
                // it as server startup.
                listener.userManagerEvent(
                        new UserManagerEvent(UserManagerEvent.Type.USER_ADDED, username, directory, role, null, userDeviceAccess, null, displayName, null, null,
                                new UserActivitySource("Server startup", "User added")));
            } catch (final NoSuchUserException nsue) {
                // The error is logged with an empty message and the loop goes on to the next user.
                LOGGER.error("", nsue);
            }
        }
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Listeners are detached before close, so no new event reaches the manager while it is
        // closing.
        try {
            userManager.removeUserManagerListener(userManagerListener);
            userConnectionSettingsManager.removeUserConnectionSettingsListener(userConnectionSettingsListener);
            userConnectionSettingsManager.close();
        } finally {
            // Runs even if removal or close throws, so the fields are cleared while the exception
            // still leaves doStop.
            userManager = null;
            userManagerListener = null;
            userConnectionSettingsListener = null;
            userConnectionSettingsManager = null;
        }
    }
}
