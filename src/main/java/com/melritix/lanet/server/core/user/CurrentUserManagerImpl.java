/*
 * Keeps a per-user cache of role, device access, directory, API key and display name. The cache is
 * built from the user, login and API-token managers at construction and kept current by listeners
 * registered on those managers and on the LDAP manager. Each public query finds the calling user
 * through CurrentSession and reads that user's entry under stateLock, throwing when the user has
 * no entry. Changes to role, device access, display name and LDAP use become
 * CurrentUserManagerEvents, sent only to listeners registered from a session of the same user.
 * Replicable listeners also get a sequence number from the counter that state snapshots use, so
 * snapshots and events can be ordered against each other.
 */
package com.melritix.lanet.server.core.user;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.OobReplicableCurrentUserManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.core.security.authc.ApiTokenManager;
import com.melritix.lanet.server.core.security.authc.ApiTokenManagerEvent;
import com.melritix.lanet.server.core.security.authc.ApiTokenManagerListener;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerBulkEvent;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerEvent;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerListener;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.login.LoginManagerEvent;
import com.melritix.lanet.server.core.security.login.LoginManagerListener;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * stateLock guards userMap, ldapEnabled and nextSequenceNumber. Each listener map is locked on
 * itself while it is modified and is read without a lock when events fire. Listener lists are
 * replaced by new immutable lists, never changed in place, so a dispatch already in progress keeps
 * iterating the list it captured.
 */
public class CurrentUserManagerImpl implements OobReplicableCurrentUserManager {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Supplies the last password change time used by isPasswordChangeSuspended and performs the
     * actual password change.
     */
    private final StoredAuthenticationManager storedAuthenticationManager;

    //
    // Concurrency
    //
    /** Mutual exclusion for critical sections. */
    private final Object stateLock;

    /**
     * Its login settings are read again on every isPasswordChangeSuspended call; its events keep
     * ldapEnabled current.
     */
    private final LoginManager loginManager;
    /**
     * Performs API key generation and revocation for the calling user; its events refresh the
     * cached apiKey.
     */
    private final ApiTokenManager apiTokenManager;

    /** LDAP enabled. */
    @GuardedBy("stateLock")
    private boolean ldapEnabled;

    /** Maps user name to information about that user. */
    @GuardedBy("stateLock")
    private final Map<String, User> userMap;

    /** Next sequence number, shared by all replicable events. */
    @GuardedBy("stateLock")
    private int nextSequenceNumber;

    /**
     * Dispatches events asynchronously and in order.
     */
    private final SerialExecutor eventDispatchExecutor;

    /** Key is user name. */
    private final ConcurrentMap<String, ImmutableList<CurrentUserManagerListener>> listenersMap;

    /** Key is user name. */
    private final ConcurrentMap<String, ImmutableList<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>>> replicableListenersMap;

    //
    // Construction
    //
    public CurrentUserManagerImpl(UserManager userManager, LoginManager loginManager,
            StoredAuthenticationManager storedAuthenticationManager,
            LdapAuthenticationManager ldapAuthenticationManager, ApiTokenManager apiTokenManager) {
        this.stateLock = new Object();
        this.userMap = new HashMap<String, User>();
        this.eventDispatchExecutor = new SerializingExecutor("CurrentUserManagerImpl.eventDispatchExecutor");
        this.listenersMap = new ConcurrentHashMap<String, ImmutableList<CurrentUserManagerListener>>();
        this.replicableListenersMap = new ConcurrentHashMap<String, ImmutableList<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>>>();

        // Every collaborator is required; a null one fails construction with
        // IllegalArgumentException before any listener is registered on the others.
        if (userManager == null) {
            throw new IllegalArgumentException("userManager is null");
        }
        if (loginManager == null) {
            throw new IllegalArgumentException("loginManager is null");
        }
        if (storedAuthenticationManager == null) {
            throw new IllegalArgumentException("storedAuthenticationManager is null");
        }
        if (ldapAuthenticationManager == null) {
            throw new IllegalArgumentException("ldapAuthenticationManager is null");
        }
        if (apiTokenManager == null) {
            throw new IllegalArgumentException("apiTokenManager is null");
        }
        this.storedAuthenticationManager = storedAuthenticationManager;
        this.loginManager = loginManager;
        this.apiTokenManager = apiTokenManager;

        //
        // Add listeners
        //
        this.apiTokenManager.addApiTokenManagerListener(new ApiTokenManagerListenerImpl());
        // The listeners are registered before the cache is filled; callbacks that arrive while the
        // loop below holds stateLock wait until the initial fill is finished.
        userManager.addUserManagerListener(new UserManagerListenerImpl());
        loginManager.addLoginManagerListener(new LoginManagerListenerImpl());
        ldapAuthenticationManager.addLdapAuthenticationManagerListener(new LdapAuthenticationManagerListenerImpl());

        //
        // Cache some parameters locally
        //
        synchronized (this.stateLock) {
            // ldapEnabled is seeded from the current login settings, so a later
            // LOGIN_SETTINGS_CHANGED event fires only when the flag differs from this value.
            this.ldapEnabled = loginManager.getLoginSettings().isLdapAuthenticationEnabled();
            for (final String username : userManager.getUsers()) {
                try {
                    final Role role = userManager.getRole(username);
                    final UserDeviceAccess deviceAccess = userManager.getUserDeviceAccess(username);
                    final UserDirectory directory = userManager.getDirectory(username);
                    // The API key may be null, which the User constructor allows; afterwards only
                    // USER_API_KEY_CHANGED events update it.
                    final String apiKey = apiTokenManager.getToken(username);
                    final String displayName = userManager.getDisplayName(username);
                    // The cached display name starts out as the user's display name
                    User user = new User(username, directory, role, deviceAccess, apiKey, displayName);
                    this.userMap.put(username, user);
                } catch (NoSuchUserException e) {
                    // A user whose details the user manager can't supply is logged and left out of
                    // the cache, so later queries from that user's session throw "no such user".
                    LOGGER.error("failed to get information for user: " + username);
                }
            }
        }
    }

    //
    // UserManager
    //
    private class UserManagerListenerImpl implements UserManagerListener {
        /**
         * Mirrors user manager changes into userMap. Additions and removals only update the cache.
         * Role, device access and display name changes replace the immutable User and notify that
         * user's listeners with both the new and the old value. All of this runs under stateLock,
         * so the cache update and the event's sequence number stay consistent.
         */
        @Override
        public void userManagerEvent(UserManagerEvent userManagerEvent) {
            final String username = userManagerEvent.getUsername();
            switch (userManagerEvent.getType()) {
            case USER_ADDED: {
                synchronized (stateLock) {
                    // New users enter the cache without an API key and without any event; the key
                    // is filled in only when the token manager reports USER_API_KEY_CHANGED.
                    User user = new User(username, userManagerEvent.getDirectory(),
                            userManagerEvent.getRole(), userManagerEvent.getUserDeviceAccess(),
                            null,// API key is not available from userManagerEvent
                            userManagerEvent.getDisplayName());
                    userMap.put(username, user);
                }
                break;
            }
            case USER_REMOVED: {
                synchronized (stateLock) {
                    userMap.remove(username);
                }
                break;
            }
            case USER_ROLE_CHANGED: {
                synchronized (stateLock) {
                    User user = userMap.get(username);
                    if (user != null) {
                        // setRole also pushes the new role into the device access, so the cached
                        // device access follows the role; the event is fired even when setRole
                        // returns the same instance.
                        user = user.setRole(userManagerEvent.getRole());
                        userMap.put(username, user);
                        fireCurrentUserManagerEvent(new CurrentUserManagerEvent(
                                CurrentUserManagerEvent.Type.ROLE_CHANGED, username,
                                userManagerEvent.getRole(), userManagerEvent.getOldRole(), null, null,
                                null, null, null));
                    } else {
                        LOGGER.error("can't find cached user info: " + username);
                    }
                }
                break;
            }
            case USER_DEVICE_ACCESS_CHANGED: {
                synchronized (stateLock) {
                    User user = userMap.get(username);
                    if (user != null) {
                        // setDeviceAccess returns the same User when the new access equals the old
                        // one, in which case the put stores the unchanged entry again.
                        user = user.setDeviceAccess(userManagerEvent.getUserDeviceAccess());
                        userMap.put(username, user);
                        fireCurrentUserManagerEvent(new CurrentUserManagerEvent(
                                CurrentUserManagerEvent.Type.DEVICE_ACCESS_CHANGED, username,
                                null, null, userManagerEvent.getUserDeviceAccess(),
                                userManagerEvent.getOldUserDeviceAccess(), null, null, null));
                    } else {
                        LOGGER.error("can't find cached user info: " + username);
                    }
                }
                break;
            }
            case USER_DISPLAY_NAME_CHANGED: {
                synchronized (stateLock) {
                    User user = userMap.get(username);
                    if (user != null) {
                        user = user.setDisplayName(userManagerEvent.getDisplayName());
                        userMap.put(username, user);
                        // The display name event carries the new and old names in its last two
                        // arguments; the other optional fields stay null.
                        fireCurrentUserManagerEvent(new CurrentUserManagerEvent(
                                CurrentUserManagerEvent.Type.DISPLAY_NAME_CHANGED, username,
                                null, null, null, null, null, userManagerEvent.getDisplayName(),
                                userManagerEvent.getOldDisplayName()));
                    }
                }
                break;
            }
            }
        }

        /**
         * Bulk forms of USER_ADDED and USER_REMOVED; like the single forms, they change only the
         * cache and fire no events.
         */
        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent userManagerBulkEvent) {
            switch (userManagerBulkEvent.getType()) {
            case USERS_ADDED: {
                synchronized (stateLock) {
                    for (UserInfo userInfo : userManagerBulkEvent.getUserInfoList()) {
                        User user = new User(userInfo.getUsername(), userInfo.getDirectory(),
                                userInfo.getRole(), userInfo.getUserDeviceAccess(),
                                null,// API key is not available from userInfo
                                userInfo.getDisplayName());
                        userMap.put(userInfo.getUsername(), user);
                    }
                }
                break;
            }
            case USERS_REMOVED: {
                synchronized (stateLock) {
                    // HashMap.remove of a name that is not cached does nothing, so unknown or
                    // repeated names in the list have no effect.
                    userManagerBulkEvent.getUserInfoList().stream()
                            .map(UserInfo::getUsername)
                            .forEach(userMap::remove);
                }
                break;
            }
            }
        }
    }

    /**
     * Tracks the global LDAP authentication switch. Only a real change of the flag produces
     * events: one USING_LDAP_CHANGED per cached user, each carrying the new flag, while the cached
     * directories stay as they are. Example: the flag is false and settings arrive with true, so
     * ldapEnabled becomes true and each of three cached users gets an event with true; a second
     * identical settings event fires nothing.
     */
    private class LoginManagerListenerImpl implements LoginManagerListener {
        @Override
        public void loginManagerEvent(LoginManagerEvent loginManagerEvent) {
            switch (loginManagerEvent.getType()) {
            case LOGIN_SETTINGS_CHANGED:
                // The new value is read before taking stateLock because it comes from the event,
                // not from shared state.
                boolean ldapEnabled = loginManagerEvent.getLoginSettings().isLdapAuthenticationEnabled();
                synchronized (stateLock) {
                    if (CurrentUserManagerImpl.this.ldapEnabled != ldapEnabled) {
                        CurrentUserManagerImpl.this.ldapEnabled = ldapEnabled;
                        for (User user : userMap.values()) {
                            fireCurrentUserManagerEvent(new CurrentUserManagerEvent(
                                    CurrentUserManagerEvent.Type.USING_LDAP_CHANGED, user.getUsername(),
                                    null, null, null, null, ldapEnabled, null, null));
                        }
                    }
                }
                break;
            default:
                // don't care
                break;
            }
        }
    }

    /**
     * Reports LDAP users appearing or disappearing as USING_LDAP_CHANGED events, true for added
     * and false for removed, but only while LDAP authentication is enabled. The cache itself is
     * not touched, and events go to any listener registered under that username, whether or not
     * the user is in userMap.
     */
    private class LdapAuthenticationManagerListenerImpl implements LdapAuthenticationManagerListener {
        @Override
        public void ldapAuthenticationManagerEvent(LdapAuthenticationManagerEvent ldapAuthenticationManagerEvent) {
            switch (ldapAuthenticationManagerEvent.getType()) {
            case USER_ADDED:
                synchronized (stateLock) {
                    if (ldapEnabled) {
                        fireCurrentUserManagerEvent(new CurrentUserManagerEvent(
                                CurrentUserManagerEvent.Type.USING_LDAP_CHANGED,
                                ldapAuthenticationManagerEvent.getUsername(),
                                null, null, null, null, true, null, null));
                    }
                }
                break;
            case USER_REMOVED:
                synchronized (stateLock) {
                    if (ldapEnabled) {
                        fireCurrentUserManagerEvent(new CurrentUserManagerEvent(
                                CurrentUserManagerEvent.Type.USING_LDAP_CHANGED,
                                ldapAuthenticationManagerEvent.getUsername(),
                                null, null, null, null, false, null, null));
                    }
                }
                break;
            default:
                // don't care
                break;
            }
        }

        @Override
        public void ldapAuthenticationManagerBulkEvent(LdapAuthenticationManagerBulkEvent ldapAuthenticationManagerBulkEvent) {
            switch (ldapAuthenticationManagerBulkEvent.getType()) {
            case USERS_ADDED:
                synchronized (stateLock) {
                    // Each username key of the bulk map yields its own event, and so its own
                    // sequence number when that user has replicable listeners.
                    for (String username : ldapAuthenticationManagerBulkEvent.getUsersMap().keySet()) {
                        if (ldapEnabled) {
                            fireCurrentUserManagerEvent(new CurrentUserManagerEvent(
                                    CurrentUserManagerEvent.Type.USING_LDAP_CHANGED, username,
                                    null, null, null, null, true, null, null));
                        }
                    }
                }
                break;
            case USERS_REMOVED:
                synchronized (stateLock) {
                    for (String username : ldapAuthenticationManagerBulkEvent.getUsersMap().keySet()) {
                        if (ldapEnabled) {
                            fireCurrentUserManagerEvent(new CurrentUserManagerEvent(
                                    CurrentUserManagerEvent.Type.USING_LDAP_CHANGED, username,
                                    null, null, null, null, false, null, null));
                        }
                    }
                }
                break;
            default:
                // don't care
                break;
            }
        }
    }

    //
    // ApiTokenManager
    //
    private class ApiTokenManagerListenerImpl implements ApiTokenManagerListener {
        /**
         * Only USER_API_KEY_CHANGED is handled: the cached User is rebuilt with the new key, which
         * may be null, and its other fields are kept. No event is fired for key changes.
         */
        @Override
        public void apiTokenManagerEvent(ApiTokenManagerEvent apiTokenManagerEvent) {
            switch (apiTokenManagerEvent.getType()) {
            case USER_API_KEY_CHANGED: {
                synchronized (stateLock) {
                    String username = apiTokenManagerEvent.getUsername();
                    User user = userMap.get(username);
                    // Keys for users that are not cached are dropped; such a user gets a cached
                    // key only from a later key change event.
                    if (user != null) {
                        User newUser = new User(
                                username,
                                user.getDirectory(),
                                user.getRole(),
                                user.getDeviceAccess(),
                                apiTokenManagerEvent.getApiKey(),
                                user.getDisplayName());
                        userMap.put(username, newUser);
                    }
                }
                break;
            }
            }
        }
    }

    //
    // CurrentUserManager
    //
    @Override
    public void addCurrentUserManagerListener(CurrentUserManagerListener listener) {
        // Listeners are filed under the username of the calling session, so they receive only
        // events whose username matches. Locking listenersMap serializes the read-modify-put steps
        // of add and remove so neither loses the other's update, while the ConcurrentMap lets
        // fireCurrentUserManagerEvent read without that lock.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        final String username = CurrentSession.getUsername();
        synchronized (listenersMap) {
            ImmutableList<CurrentUserManagerListener> listeners = listenersMap.get(username);
            ImmutableList<CurrentUserManagerListener> newListeners = listeners != null
                    ? CollectionUtils.immutableAdd(listeners, listener)
                    : CollectionUtils.toImmutableList(Arrays.asList(listener));
            listenersMap.put(username, newListeners);
        }
    }

    @Override
    public void removeCurrentUserManagerListener(CurrentUserManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Removing the last listener deletes the map entry instead of storing an empty list.
        // Removing a listener that is not registered, or one registered from another user's
        // session, does nothing.
        final String username = CurrentSession.getUsername();
        synchronized (listenersMap) {
            ImmutableList<CurrentUserManagerListener> listeners = listenersMap.get(username);
            if (listeners != null && listeners.contains(listener)) {
                ImmutableList<CurrentUserManagerListener> newListeners = listeners.size() == 1
                        ? null
                        : CollectionUtils.immutableRemove(listeners, listener);
                if (newListeners == null) {
                    listenersMap.remove(username);
                } else {
                    listenersMap.put(username, newListeners);
                }
            }
        }
    }

    @Override
    public String getUsername() {
        return CurrentSession.getUsername();
    }

    /**
     * Throws RuntimeException when the calling session's user is not cached, for example after
     * USER_REMOVED; the capability methods below inherit this.
     */
    @Override
    public Role getRole() {
        final String username = CurrentSession.getUsername();
        synchronized (stateLock) {
            User user = userMap.get(username);
            if (user == null) {
                throw new RuntimeException("no such user: " + username);
            }
            return user.getRole();
        }
    }

    @Override
    public String getApiKey() {
        final String username = CurrentSession.getUsername();
        synchronized (stateLock) {
            User user = userMap.get(username);
            if (user == null) {
                throw new RuntimeException("no such user: " + username);
            }
            return user.getApiKey();
        }
    }

    /**
     * Each capability query delegates to the current user's cached role, so answers change as soon
     * as USER_ROLE_CHANGED updates the cache.
     */
    @Override
    public Set<Capability> getCapabilities() {
        return getRole().getCapabilities();
    }

    @Override
    public boolean hasCapabilities(Capability... capabilities) {
        return getRole().hasCapabilities(capabilities);
    }

    @Override
    public boolean hasCapabilities(List<Capability> capabilities) {
        return getRole().hasCapabilities(capabilities);
    }

    @Override
    public boolean hasAnyCapabilities(Capability... capabilities) {
        return getRole().hasAnyCapabilities(capabilities);
    }

    @Override
    public boolean hasAnyCapabilities(List<Capability> capabilities) {
        return getRole().hasAnyCapabilities(capabilities);
    }

    @Override
    public UserDeviceAccess getDeviceAccess() {
        final String username = CurrentSession.getUsername();
        synchronized (stateLock) {
            User user = userMap.get(username);
            if (user == null) {
                throw new RuntimeException("no such user: " + username);
            }
            logInvocationDebugMessage(() -> "getDeviceAccess() for user " + username);
            return user.getDeviceAccess();
        }
    }

    @Override
    public boolean isUsingLdap() {
        // Answers from the user's cached directory, not from the global ldapEnabled flag.
        final String username = CurrentSession.getUsername();
        synchronized (stateLock) {
            User user = userMap.get(username);
            if (user == null) {
                throw new RuntimeException("no such user: " + username);
            }
            return user.getDirectory() == UserDirectory.LDAP;
        }
    }

    @Override
    public boolean isPasswordChangeSuspended() {
        LoginSettings loginSettings = loginManager.getLoginSettings();
        // A restriction period of zero or less disables the check, returning false without looking
        // up the user.
        if (loginSettings.getPasswordChangeRestrictionPeriod() <= 0L) {
            return false;
        }
        final String username = CurrentSession.getUsername();
        synchronized (stateLock) {
            User user = userMap.get(username);
            if (user == null) {
                throw new RuntimeException("no such user: " + username);
            }
            // The period is added to the stored time and compared with System.currentTimeMillis(),
            // so it is in milliseconds. Example: a last change at 1,000,000 and a period of
            // 3,600,000 give suspension while now is below 4,600,000, and none from 4,600,000 on.
            // With no recorded change time, the user is never suspended.
            Long lastPasswordChange = storedAuthenticationManager.getLastPasswordChangedTime(username);
            return lastPasswordChange != null
                    && lastPasswordChange + loginSettings.getPasswordChangeRestrictionPeriod() > System.currentTimeMillis();
        }
    }

    @Override
    public boolean changePassword(String oldPassword, String newPassword)
            throws PasswordConstraintsException, ReusedPasswordException, PasswordChangeSuspendedException, SameOldNewPasswordException {
        if (oldPassword == null) {
            throw new IllegalArgumentException("oldPassword is null");
        }
        if (newPassword == null) {
            throw new IllegalArgumentException("newPassword is null");
        }
        final String username = CurrentSession.getUsername();

        // Check for suspension *before* forwarding the request.
        if (isPasswordChangeSuspended()) {
            throw new PasswordChangeSuspendedException();
        }
        // Only the null checks and the suspension are handled here; the result and the other
        // declared exceptions come from the stored authentication manager.
        return storedAuthenticationManager.changePassword(username, oldPassword, newPassword);
    }

    @Override
    public boolean generateApiKey() {
        final String username = CurrentSession.getUsername();
        return apiTokenManager.generateApiKey(username);
    }

    @Override
    public boolean removeApiKey() {
        final String username = CurrentSession.getUsername();
        return apiTokenManager.revokeToken(username);
    }

    @Override
    public boolean isRestApiEnabled() {
        // Reads a static flag of the REST API bundle activator; no per-user state is involved.
        return HttpRestApiBundleActivator.ENABLE_API_SERVER;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return CurrentSession.getSessionInfo();
    }

    //
    // OobReplicableCurrentUserManager
    //
    @Override
    public void addOobReplicableListener(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Same per-username, copy-on-write registration as addCurrentUserManagerListener, kept in
        // the separate map of replicable listeners.
        final String username = CurrentSession.getUsername();
        synchronized (replicableListenersMap) {
            ImmutableList<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>> listeners = replicableListenersMap.get(username);
            ImmutableList<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>> newListeners = listeners != null
                    ? CollectionUtils.immutableAdd(listeners, listener)
                    : CollectionUtils.toImmutableList(Arrays.asList(listener));
            replicableListenersMap.put(username, newListeners);
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Removing the last replicable listener deletes the entry, so fireCurrentUserManagerEvent
        // finds null and consumes no sequence number for that user.
        final String username = CurrentSession.getUsername();
        synchronized (replicableListenersMap) {
            ImmutableList<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>> listeners = replicableListenersMap.get(username);
            if (listeners != null && listeners.contains(listener)) {
                ImmutableList<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>> newListeners = listeners.size() == 1
                        ? null
                        : CollectionUtils.immutableRemove(listeners, listener);
                if (newListeners == null) {
                    replicableListenersMap.remove(username);
                } else {
                    replicableListenersMap.put(username, newListeners);
                }
            }
        }
    }

    /**
     * Builds a snapshot event for the calling user from its role, device access and whether its
     * directory is LDAP, typed USING_LDAP_CHANGED with the old values null. Its sequence number
     * comes from nextSequenceNumber under stateLock, the same counter replicable events draw from
     * under that lock. Example: with the counter at 7, the snapshot gets 7 and the next replicable
     * event gets 8.
     */
    @Override
    public ReplicableState<CurrentUserManagerEvent> getOobReplicableState() {
        final String username = CurrentSession.getUsername();
        synchronized (stateLock) {
            User user = userMap.get(username);
            if (user == null) {
                throw new RuntimeException("no such user: " + username);
            }

            CurrentUserManagerEvent event = new CurrentUserManagerEvent(
                    CurrentUserManagerEvent.Type.USING_LDAP_CHANGED,
                    username,
                    user.getRole(),
                    null,
                    user.getDeviceAccess(),
                    null,
                    user.getDirectory() == UserDirectory.LDAP,
                    null,
                    null);
            return new ReplicableState<CurrentUserManagerEvent>(nextSequenceNumber++, event);
        }
    }

    @Override
    public ReplicableState<CurrentUserManagerEvent> getOobReplicableState(
            ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
        // Registering before taking the snapshot means an event fired in between reaches the
        // listener with a lower sequence number than the snapshot, and no event fired after the
        // snapshot is missed.
        addOobReplicableListener(listener);
        return getOobReplicableState();
    }

    //
    // Dispatch event to listeners
    //

    private void fireCurrentUserManagerEvent(final CurrentUserManagerEvent event) {
        // Every caller holds stateLock, which guards the nextSequenceNumber increment below. A
        // sequence number is consumed only when the event's user has replicable listeners. Both
        // dispatches go to one serial executor, so for each event the replicable listeners run
        // before the plain ones, and events reach listeners in the order they were fired.
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }

        //
        // Replicable listeners
        //
        final List<ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent>> replicableListeners =
                replicableListenersMap.get(event.getUsername());
        if (replicableListeners != null && !replicableListeners.isEmpty()) {
            final ReplicableEvent<CurrentUserManagerEvent, CurrentUserManagerEvent> replicableEvent =
                    new ReplicableEvent<CurrentUserManagerEvent, CurrentUserManagerEvent>(nextSequenceNumber++, null, event, false);
            this.eventDispatchExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Iterates the immutable list captured when the event fired, so later
                    // additions or removals don't affect this dispatch; an exception from one
                    // listener is logged and the remaining listeners still run.
                    for (ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener : replicableListeners) {
                        try {
                            listener.replicableEvent(replicableEvent);
                        } catch (Exception e) {
                            LOGGER.error("exception in current user manager listener", e);
                        }
                    }
                }
            });
        }

        //
        // Listeners
        //
        final List<CurrentUserManagerListener> listeners = listenersMap.get(event.getUsername());
        // No emptiness check is needed here because removal deletes the entry instead of leaving
        // an empty list.
        if (listeners != null) {
            this.eventDispatchExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (CurrentUserManagerListener listener : listeners) {
                        try {
                            listener.currentUserManagerEvent(event);
                        } catch (Exception e) {
                            LOGGER.error("exception in current user manager listener", e);
                        }
                    }
                }
            });
        }
    }

    //
    // Debug
    //
    private void logInvocationDebugMessage(Supplier<String> format) {
    }

    //
    // User
    //
    @Immutable
    private static class User {
        /**
         * Immutable snapshot of one user's cached data. Each setter returns this instance when
         * nothing changes, otherwise a new User, so callers must put the result back into userMap.
         */
        private final String username;
        private final UserDirectory directory;
        private final Role role;
        private final UserDeviceAccess deviceAccess;
        private final String apiKey;
        private final String displayName;

        public User(String username, UserDirectory directory, Role role,
                UserDeviceAccess deviceAccess, String apiKey, String displayName) {
            // Username, directory, role, device access and display name are each validated; apiKey
            // alone may be null.
            ValidationUtils.checkEmptyString(username, "username is null");
            ValidationUtils.checkNull(directory, "directory is null");
            ValidationUtils.checkNull(role, "role is null");
            ValidationUtils.checkNull(deviceAccess, "deviceAccess is null");
            ValidationUtils.checkEmptyString(displayName, "displayName is null");
            this.username = username;
            this.directory = directory;
            this.role = role;
            this.deviceAccess = deviceAccess;
            this.apiKey = apiKey;  // can be null
            this.displayName = displayName;
        }

        public String getUsername() {
            return username;
        }

        public UserDirectory getDirectory() {
            return directory;
        }

        public Role getRole() {
            return role;
        }

        public User setRole(Role role) {
            // Uses reference comparison, so only the identical Role instance counts as unchanged;
            // otherwise the device access is rebuilt for the new role as well.
            if (this.role == role) {
                return this;
            } else {
                return new User(username, directory, role, deviceAccess.setRole(role), apiKey, displayName);
            }
        }

        public UserDeviceAccess getDeviceAccess() {
            return deviceAccess;
        }

        public String getApiKey() {
            return apiKey;
        }

        public User setDeviceAccess(UserDeviceAccess deviceAccess_) {
            // Objects.equals also handles null values; an equal access keeps this instance.
            if (Objects.equals(this.deviceAccess, deviceAccess_)) {
                return this;
            } else {
                return new User(username, directory, role, deviceAccess_, apiKey, displayName);
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        public User setDisplayName(String displayName_) {
            // Calls equals on this.displayName, relying on the constructor's validation of
            // displayName.
            if (this.displayName.equals(displayName_)) {
                return this;
            } else {
                return new User(username, directory, role, deviceAccess, apiKey, displayName_);
            }
        }

    }
}
