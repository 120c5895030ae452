/*
 * Records user-management actions as USER activity documents. Adding and removing users, role and
 * device-access changes, activation, deactivation, lockout and unlock are all covered. The
 * constructor registers two listeners, one with the user manager and one with the login manager.
 * Each translates its event type into a UserActivityType and builds a UserManagementActivity. That
 * activity is wrapped in a document attributed to the session user, or to nobody when no session
 * is present. Inserts run directly on the thread that delivers the event. close() must be called
 * to unregister both listeners.
 */
package com.melritix.lanet.server.audit;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.audit.pojo.ActivityType;
import com.melritix.lanet.server.audit.pojo.UserActivity;
import com.melritix.lanet.server.audit.pojo.UserActivityDocument;
import com.melritix.lanet.server.audit.pojo.UserActivityType;
import com.melritix.lanet.server.audit.pojo.UserManagementActivity;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.login.LoginManagerEvent;
import com.melritix.lanet.server.core.security.login.LoginManagerListener;
import com.melritix.lanet.server.core.user.UserManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class tracks and inserts the admin level user management entries into the database.
 *
 * Admin User Management includes adding/removing users, changing their roles and device access,
 * and activating, deactivating, locking out and unlocking them.
 *
 */

public class UserManagementActivityTrackingManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final UserActivityStorageManager userActivityStorageManager;
    private final LoginManager loginManager;
    private final LoginManagerListener loginManagerListener;
    private final UserManager userManager;
    private final UserManagerListenerImpl userManagerListener;

    /**
     * Maps the four login-manager event types this class handles. The listener switch covers
     * exactly these keys, so the lookup there always finds a value.
     */
    private static final Map<LoginManagerEvent.Type, UserActivityType> LOGIN_MANAGER_EVENT_MAP = CollectionUtils
            .toImmutableMap(new ImmutablePair<>(LoginManagerEvent.Type.USER_ACTIVATED, UserActivityType.USER_ACTIVATED),
                    new ImmutablePair<>(LoginManagerEvent.Type.USER_DEACTIVATED, UserActivityType.USER_DEACTIVATED),
                    new ImmutablePair<>(LoginManagerEvent.Type.USER_LOCKED_OUT, UserActivityType.USER_LOCKED_OUT),
                    new ImmutablePair<>(LoginManagerEvent.Type.USER_UNLOCKED_OUT, UserActivityType.USER_UNLOCKED_OUT));

    /**
     * Maps the four single user-manager event types the listener switch handles, one to one. Bulk
     * events do not use this map.
     */
    private static final Map<UserManagerEvent.Type, UserActivityType> USER_MANAGER_EVENT_MAP = CollectionUtils
            .toImmutableMap(new ImmutablePair<>(UserManagerEvent.Type.USER_ADDED, UserActivityType.USER_ADDED),
                    new ImmutablePair<>(UserManagerEvent.Type.USER_REMOVED, UserActivityType.USER_REMOVED),
                    new ImmutablePair<>(UserManagerEvent.Type.USER_ROLE_CHANGED, UserActivityType.USER_ROLE_CHANGED),
                    new ImmutablePair<>(UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED,
                            UserActivityType.USER_DEVICE_ACCESS_CHANGED));

    public UserManagementActivityTrackingManager(LoginManager loginManager,
                                                 UserActivityStorageManager userActivityStorageManager, UserManager userManager) {

        ValidationUtils.checkNull(loginManager);
        ValidationUtils.checkNull(userActivityStorageManager);
        ValidationUtils.checkNull(userManager);

        this.userActivityStorageManager = userActivityStorageManager;

        this.loginManager = loginManager;
        // The listener instances are stored so that close() can remove the same objects it
        // registered.
        this.loginManagerListener = new LoginManagerListenerImpl();
        // Registration happens in the constructor, so events can arrive before construction
        // completes. The listeners use the two fields assigned before them and the userManager
        // field assigned after them.
        this.loginManager.addLoginManagerListener(loginManagerListener);

        this.userManager = userManager;
        this.userManagerListener = new UserManagerListenerImpl();
        this.userManager.addUserManagerListener(userManagerListener);
    }

    private class UserManagerListenerImpl implements UserManagerListener {

        @Override
        public void userManagerEvent(UserManagerEvent event) {
            // Other event types are ignored. The directory comes straight from the event.
            switch (event.getType()) {
                case USER_ADDED:
                case USER_REMOVED:
                case USER_ROLE_CHANGED:
                case USER_DEVICE_ACCESS_CHANGED:
                    insertUserActivityDocument(toUserManagementActivityDocument(
                            event.getUsername(),
                            USER_MANAGER_EVENT_MAP.get(event.getType()),
                            event.getUserActivitySource(),
                            event.getDirectory()),
                            event.getSessionInfo());
                    break;
                default:
                    break;
            }

        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            // Only USERS_ADDED and USERS_REMOVED are recorded. Every user in one event gets the
            // same activity type and the same source, and the user's directory comes from its
            // UserInfo.
            switch (event.getType()) {
                case USERS_ADDED:
                case USERS_REMOVED:

                    UserActivityType activityType;

                    // The bulk types are mapped here rather than through USER_MANAGER_EVENT_MAP.
                    // USERS_ADDED maps to USER_ADDED and USERS_REMOVED maps to USER_REMOVED.
                    if(event.getType() == UserManagerBulkEvent.Type.USERS_ADDED) {
                        activityType = UserActivityType.USER_ADDED;
                    } else {
                        activityType = UserActivityType.USER_REMOVED;
                    }

                    List<UserManagementActivity> userManagementActivities = new ArrayList<>();

                    for(UserInfo userInfo : event.getUserInfoList()) {
                        userManagementActivities.add(
                                toUserManagementActivityDocument(
                                        userInfo.getUsername(),
                                        activityType,
                                        event.getUserActivitySource(),
                                        userInfo.getDirectory()));
                    }

                    // All users in the event are inserted in one bulk call. An empty user list
                    // inserts nothing.
                    insertUserActivities(userManagementActivities, event.getSessionInfo());
                    break;
                default:
                    break;
            }
        }
    }

    private class LoginManagerListenerImpl implements LoginManagerListener {

        @Override
        public void loginManagerEvent(LoginManagerEvent event) {
            // Login events carry no directory, so it is looked up from the user manager by
            // username.
            switch (event.getType()) {
                case USER_ACTIVATED:
                case USER_DEACTIVATED:
                case USER_LOCKED_OUT:
                case USER_UNLOCKED_OUT:
                    try {
                        insertUserActivityDocument(
                                toUserManagementActivityDocument(
                                        event.getUsername(),
                                        LOGIN_MANAGER_EVENT_MAP.get(event.getType()),
                                        event.getUserActivitySource(),
                                        userManager.getDirectory(event.getUsername())),
                                event.getSessionInfo());
                    } catch (NoSuchUserException nsue) {
                        // If the user cannot be found, the event is logged and no activity is
                        // recorded.
                        LOGGER.error("Exception in getting user directory for user ", nsue);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null source leaves both the source text and the description null. The activity's timestamp
     * is the moment this is called.
     */
    private UserManagementActivity toUserManagementActivityDocument(String username, UserActivityType userActivityType,
                                                                    UserActivitySource userActivitySource, UserDirectory userDirectory) {
        String activitySource = null;
        String activityDescription = null;
        if(userActivitySource != null) {
            activitySource = userActivitySource.getActivitySource();
            activityDescription = userActivitySource.getActivityDescription();
        }

        return new UserManagementActivity(
                username,
                userActivityType,
                activitySource,
                activityDescription,
                Instant.now(),
                userDirectory);
    }

    /**
     * The list must be non-null. An empty list skips the storage call.
     */
    private void insertUserActivities(List<UserManagementActivity> userManagementActivities, SessionInfo sessionInfo) {
        ValidationUtils.checkNull(userManagementActivities);
        if(!userManagementActivities.isEmpty()) {
            List<UserActivityDocument> userActivityDocumentList;
            // With a session, every document is attributed to the session's user and id. Without
            // one, both are null.
            if(sessionInfo != null) {
                userActivityDocumentList = userManagementActivities.stream()
                        .map(userManagementActivity ->
                                new UserActivityDocument(UUID.randomUUID().toString(),
                                        sessionInfo.getUsername(),
                                        ActivityType.USER,
                                        sessionInfo.getSessionId(),
                                        Instant.now(),
                                        Instant.now(),
                                        new UserActivity<>(userManagementActivity)))
                        .collect(Collectors.toList());
            } else {
                userActivityDocumentList = userManagementActivities.stream()
                        .map(userManagementActivity ->
                                new UserActivityDocument(UUID.randomUUID().toString(),
                                        null,
                                        ActivityType.USER,
                                        null,
                                        Instant.now(),
                                        Instant.now(),
                                        new UserActivity<>(userManagementActivity)))
                        .collect(Collectors.toList());
            }

            // The call is synchronous: the listener thread waits for the bulk insert.
            userActivityStorageManager.insertManyUserActivities(userActivityDocumentList);
        }
    }

    /**
     * Single-event version of insertUserActivities, with the same rule for attributing to a
     * session or to nobody.
     */
    private void insertUserActivityDocument(UserManagementActivity userManagementActivity, SessionInfo sessionInfo) {
        ValidationUtils.checkNull(userManagementActivity);

        UserActivity<UserManagementActivity> userActivity = new UserActivity<>(userManagementActivity);
        try {
            if(sessionInfo != null) {
                userActivityStorageManager.insertUserActivity(new UserActivityDocument(
                        UUID.randomUUID().toString(),
                        sessionInfo.getUsername(),
                        ActivityType.USER,
                        sessionInfo.getSessionId(),
                        Instant.now(),
                        Instant.now(),
                        userActivity));
            } else {
                userActivityStorageManager.insertUserActivity(new UserActivityDocument(
                        UUID.randomUUID().toString(),
                        null,
                        ActivityType.USER,
                        null,
                        Instant.now(),
                        Instant.now(),
                        userActivity));
            }
        } catch (MongoDuplicateKeyException mdke) {
            // A duplicate-key failure is logged and dropped, so the listener returns normally.
            LOGGER.error("Error in inserting document", mdke);
        }
    }
    /**
     * Unregisters both listeners. After this, no new events are recorded.
     */
    public void close() {
        loginManager.removeLoginManagerListener(loginManagerListener);
        userManager.removeUserManagerListener(userManagerListener);
    }
}
