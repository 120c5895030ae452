/*
 * Replicates historical device info state to client streams, filtered per user. Each username gets
 * one restricting listener with its own recipient list. That listener is registered with the
 * replicate service when the user's first stream is added and removed when the last stream leaves,
 * either through removeStream or through a recipient-removed callback. Every state or change event
 * is sanitized against the user's current device access before it is sent. A change in a user's
 * device access causes the full state to be sent again to that user's streams.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoUtils;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.commons.remote.service.HistoricalDeviceInfoClientServerManagerService2;
import com.melritix.lanet.server.core.services.ReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NOTE: do not synchronize on {@link UserRestrictedReplicateHistoricalDeviceInfoListener}
 *
 */
public class SSPHistoricalDeviceInfoClientServerManagerService implements HistoricalDeviceInfoClientServerManagerService2, UserManagerListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ReplicateHistoricalDeviceInfoService historicalDeviceInfoService;
    private final UserManager userManager;
    private final ClientStreamSender sender;
    /**
     * Private lock that guards usernameToListenerMap.
     */
    private final Object listenerLock = new Object();

    /**
     * Has an entry only for usernames that have at least one stream. The entry is removed once
     * that user's recipient list is empty.
     */
    @GuardedBy("listenerLock")
    private final Map<String, UserRestrictedReplicateHistoricalDeviceInfoListener> usernameToListenerMap = new HashMap<String, UserRestrictedReplicateHistoricalDeviceInfoListener>();

    public SSPHistoricalDeviceInfoClientServerManagerService(ReplicateHistoricalDeviceInfoService historicalDeviceInfoService,
            UserManager userManager, ClientStreamSender sender) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(userManager);
        ValidationUtils.checkNull(sender);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userManager = userManager;
        this.sender = sender;
    }

    @Override
    public void addStream(ReplicateHistoricalDeviceInfoListener listener) {
        ValidationUtils.checkNull(listener);

        // The user is taken from the current session, not from the listener. Without a session
        // username, only a warning is logged and nothing is registered.
        String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            synchronized (listenerLock) {
                UserRestrictedReplicateHistoricalDeviceInfoListener restrictedListener = usernameToListenerMap
                        .get(username);
                // First stream for this user: build a recipient list with a cleanup callback, wrap
                // it in a restricting listener, and register that listener with the service.
                if (restrictedListener == null) {
                    ClientStreamSender.RecipientList newRecipientList = sender
                            .createRecipientList();
                    // The callback removes the map entry when the list empties outside
                    // removeStream.
                    newRecipientList.addRecipientCallback(new RecipientCallback(username));

                    restrictedListener = new UserRestrictedReplicateHistoricalDeviceInfoListener(
                            newRecipientList, userManager, username);

                    usernameToListenerMap.put(username, restrictedListener);
                    historicalDeviceInfoService.addReplicateListener(restrictedListener);
                }

                ClientStreamSender.RecipientList recipientList = restrictedListener.getRecipientList();
                recipientList.addRecipient(sender.getClientStreamId(listener));

                // Sends the full sanitized state to the whole recipient list, so the user's
                // existing streams receive it again along with the new one. This is done while
                // holding listenerLock.
                restrictedListener.stateFired(historicalDeviceInfoService.getState());
            }
        } else {
            LOGGER.warn(new IllegalStateException("username is null"));
        }
    }

    @Override
    public void removeStream(ReplicateHistoricalDeviceInfoListener listener) {
        ValidationUtils.checkNull(listener);

        // The entry is found by session username, so removing a stream under a different session
        // user than the one that added it finds nothing and removes nothing.
        String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            synchronized (listenerLock) {
                UserRestrictedReplicateHistoricalDeviceInfoListener restrictedListener = usernameToListenerMap
                        .get(username);
                if (restrictedListener != null) {
                    restrictedListener.getRecipientList().removeRecipient(
                            sender.getClientStreamId(listener));

                    // With no streams left, the user's entry is dropped and the listener is
                    // removed from the service, so no more events are sanitized for this user.
                    if (restrictedListener.getRecipientList().size() == 0) {
                        usernameToListenerMap.remove(username);
                        historicalDeviceInfoService.removeReplicateListener(restrictedListener);
                    }
                }
            }
        } else {
            LOGGER.warn(new IllegalStateException("username is null"));
        }
    }

    @Override
    public void userManagerEvent(UserManagerEvent event) {
        // Only device access changes are acted on. The state is sent again so the user's streams
        // see it sanitized under the new access.
        if (event.getType() == UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED) {
            /**
             * The map is read here while holding the listenerLock.
             */
            UserRestrictedReplicateHistoricalDeviceInfoListener restrictedListener;
            synchronized (listenerLock) {
                restrictedListener = usernameToListenerMap
                        .get(event.getUsername());
            }
            // stateFired runs after listenerLock is released; only the map lookup happens under
            // the lock.
            if (restrictedListener != null) {
                restrictedListener.stateFired(historicalDeviceInfoService.getState());
            }
        }
    }

    @Override
    public void userManagerBulkEvent(UserManagerBulkEvent event) {
    }

    /**
     * Bound to one username, which must not be empty. It is attached to that user's recipient list
     * in addStream.
     */
    private class RecipientCallback implements RecipientListCallback {
        private final String username;

        public RecipientCallback(String username) {
            ValidationUtils.checkEmptyString(username);

            this.username = username;
        }

        /**
         * Acts only once the list has become empty. If removeStream has already removed the entry,
         * the map remove returns null and nothing more is done. Otherwise the callback detaches
         * itself from the list and removes the listener from the service.
         */
        public void recipientRemoved(RecipientRemovedEvent event) {
            ClientStreamSender.RecipientList recipientList = event.getRecipientList();

            synchronized (listenerLock) {
                if (recipientList.size() == 0) {
                    UserRestrictedReplicateHistoricalDeviceInfoListener restrictedListener = usernameToListenerMap
                            .remove(username);
                    if (restrictedListener != null) {
                        restrictedListener.getRecipientList().removeRecipientCallback(this);
                        historicalDeviceInfoService.removeReplicateListener(restrictedListener);
                    }
                }
            }
        }
    }

    /**
     * Sends only sanitized state and events to its recipient list. The stated username decides
     * what is visible.
     */
    private static class UserRestrictedReplicateHistoricalDeviceInfoListener implements ReplicateHistoricalDeviceInfoListener {
        private final ClientStreamSender.RecipientList recipientList;
        private final UserManager userManager;
        private final String username;

        public UserRestrictedReplicateHistoricalDeviceInfoListener(ClientStreamSender.RecipientList recipientList,
                UserManager userManager, String username) {
            ValidationUtils.checkNull(recipientList);
            ValidationUtils.checkNull(userManager);
            ValidationUtils.checkEmptyString(username);

            this.recipientList = recipientList;
            this.userManager = userManager;
            this.username = username;
        }

        public ClientStreamSender.RecipientList getRecipientList() {
            return recipientList;
        }

        @Override
        public void stateFired(HistoricalDeviceInfoStateDto state) {
            try {
                // Access is read again for every event, so a change in access applies from the
                // next event without rebuilding the listener.
                UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);
                HistoricalDeviceInfoStateDto sanitizedState = HistoricalDeviceInfoUtils.sanitizeState(state, userDeviceAccess);

                recipientList.getBeanInvocationSender(ReplicateHistoricalDeviceInfoListener.class).stateFired(sanitizedState);
            } catch (NoSuchUserException nsue) {
                LOGGER.error("Failed to fire historical device info state for user " + username, nsue);
            }
        }

        @Override
        public void stateChanged(HistoricalDeviceInfoStateChangedEvent event) {
            try {
                UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);
                HistoricalDeviceInfoStateChangedEvent sanitizedEvent = HistoricalDeviceInfoUtils.sanitizeStateChangedEvent(event, userDeviceAccess);

                // A change event with nothing left after sanitizing is not sent at all.
                if (!sanitizedEvent.getStateChangeResult().isEmpty()) {
                    recipientList.getBeanInvocationSender(ReplicateHistoricalDeviceInfoListener.class).stateChanged(sanitizedEvent);
                }
            } catch (NoSuchUserException nsue) {
                LOGGER.error("Failed to fire historical device info state changed event for user " + username, nsue);
            }
        }
    }
}
