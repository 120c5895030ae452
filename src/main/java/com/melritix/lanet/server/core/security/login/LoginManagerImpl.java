/*
 * Tracks each user's login state (activation, lockout, forced password change, login history)
 * together with the global login settings and banner. It decides login outcomes by sending
 * credentials to whichever directory the user belongs to, then recording the result. All mutable
 * state is one map and two fields guarded by a single lock, and each change made here is mirrored
 * into the property store by rewriting the whole login subtree. Several of those changes are also
 * announced as events to registered listeners. Listeners on the user manager and the
 * stored-authentication manager keep the map in step with user creation, removal, role changes and
 * password codec changes. Every public call is bracketed by the shutdown synchronizer so that
 * calls after close fail with IllegalStateException.
 */
package com.melritix.lanet.server.core.security.login;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.encoding.Codec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.commons.core.security.authc.LockedAccountException;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeRequiredException;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserLoginStats;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerEvent;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerListener;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds configLock for every read or write of userMap, loginSettings and banner. Calls into the
 * other managers made by authenticate and getUserStats also run while that lock is held, so they
 * are serialized with every other operation here.
 */
@ThreadSafe
public class LoginManagerImpl implements LoginManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Delivers LoginManagerEvent to registered listeners through the shared serial event executor;
     * it is closed during close().
     */
    private final EventDispatcher<LoginManagerListener> eventDispatcher;
    /**
     * Gates every public entry point and both listener callbacks: a failed acquire means close has
     * begun, and each successful acquire is paired with a release in a finally block.
     */
    private final ShutdownSynchronizer shutdownSynchronizer;

    private final PropNodeStore configStore;
    private final UserManager userManager;
    private final StoredAuthenticationManager storedAuthenticationManager;
    private final LdapAuthenticationManager ldapAuthenticationManager;

    private final TacacsServerAuthenticationManagerImpl tacacsManager;
    private final RadiusAuthenticationManagerImpl radiusAuthenticationManager;

    /**
     * Kept as fields so that close can unregister exactly the instances the constructor
     * registered.
     */
    private final UserManagerListener userManagerListener;
    private final StoredAuthenticationManagerListener storedAuthenticationManagerListener;

    /**
     * Single lock for all mutable state; the listener callbacks take it too, so external events
     * and API calls never interleave.
     */
    private final Object configLock = new Object();

    /**
     * Keyed by username. readConfig lowercases the stored node names before inserting them, while
     * the other paths insert the name exactly as received.
     */
    @GuardedBy("configLock")
    private final Map<String, User> userMap;

    /**
     * Stays at the no-argument LoginSettings until readConfig finds a login node in the store.
     */
    @GuardedBy("configLock")
    private LoginSettings loginSettings = new LoginSettings();

    /**
     * Null means no banner; only a non-null value is ever written to the store.
     */
    @GuardedBy("configLock")
    private String banner;

    public LoginManagerImpl(PropNodeStore configStore, UserManager userManager, StoredAuthenticationManager storedAuthenticationManager,
                            LdapAuthenticationManager ldapAuthenticationManager, TacacsServerAuthenticationManagerImpl tacacsManager,
                            RadiusAuthenticationManagerImpl radiusAuthenticationManager)
            throws PropNodeStoreException {
        // These are created before the argument checks and before any listener registration, so
        // close(), called below when loading fails, finds every field it touches.
        this.userMap = new HashMap<>();
        this.eventDispatcher = EventDispatcher.makeDispatcher(LoginManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
        this.shutdownSynchronizer = new ShutdownSynchronizer();
        this.userManagerListener = new UserManagerListenerImpl();
        this.storedAuthenticationManagerListener = new StoredAuthenticationManagerListenerImpl();
        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }
        if (userManager == null) {
            throw new IllegalArgumentException("userManager is null");
        }
        if (storedAuthenticationManager == null) {
            throw new IllegalArgumentException("storedAuthenticationManager is null");
        }
        if (ldapAuthenticationManager == null) {
            throw new IllegalArgumentException("ldapAuthenticationManager is null");
        }
        ValidationUtils.checkNull(tacacsManager, "tacacsManager is null.");
        ValidationUtils.checkNull(radiusAuthenticationManager, "radiusAuthenticationManager is null.");
        this.configStore = configStore;
        this.userManager = userManager;
        this.storedAuthenticationManager = storedAuthenticationManager;
        this.ldapAuthenticationManager = ldapAuthenticationManager;
        this.tacacsManager = tacacsManager;
        this.radiusAuthenticationManager = radiusAuthenticationManager;
        // Registered before stored state is loaded, so events can already arrive while readConfig
        // runs; they then wait on configLock, which the block below holds until loading finishes.
        userManager.addUserManagerListener(userManagerListener);
        storedAuthenticationManager.addStoredAuthenticationManagerListener(storedAuthenticationManagerListener);
        // On a load failure the listeners are unregistered and the dispatcher is closed before the
        // exception is rethrown, so the failed instance does not stay attached to the other
        // managers.
        try {
            // readConfig assigns guarded fields, so it runs under configLock even during
            // construction.
            synchronized (configLock) {
                readConfig();
            }
        } catch (PropNodeStoreException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Reconciles the map with the user manager's list. Users known there but missing here get
     * default records, and records for users no longer known there are dropped. Each add or remove
     * rewrites the store.
     */
    @Override
    public void startupCleanup() {
        synchronized (configLock) {
            // Copied into a HashSet, whereas userMap.keySet() is a live view. The second
            // difference therefore already includes the users added by the first loop, and since
            // they are also in userManagerUsers they are not removed.
            Set<String> userManagerUsers = new HashSet<>(userManager.getUsers());
            Set<String> loginManagerUsers = userMap.keySet();

            for (String username : CollectionUtils.setDifference(userManagerUsers, loginManagerUsers)) {
                addUser(username);
            }
            for (String username : CollectionUtils.setDifference(loginManagerUsers, userManagerUsers)) {
                removeUser(username);
            }
        }

    }

    /**
     * The teardown runs only when shutdown() returns true, so a repeated close skips it. Listeners
     * are removed first so that no further manager events are delivered, then the dispatcher is
     * closed, then the method waits on the synchronizer.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            userManager.removeUserManagerListener(userManagerListener);
            storedAuthenticationManager.removeStoredAuthenticationManagerListener(storedAuthenticationManagerListener);
            eventDispatcher.close();
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Rejects a null listener with IllegalArgumentException and throws IllegalStateException once
     * close has begun.
     */
    public void addLoginManagerListener(LoginManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void removeLoginManagerListener(LoginManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Loads settings, per-user records and the banner from the store; the caller must hold
     * configLock. If the root has no login child nothing is read, so the default settings and an
     * empty map remain. The banner also stays null in that case, because its read sits inside the
     * same branch.
     */
    private void readConfig() throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @SuppressWarnings({"Convert2Diamond", "unchecked"})
            @Override
            public Object perform(PropNode root) throws Exception {
                //
                // Read user map and login settings
                //
                if (root.hasChild("login")) {
                    PropNode loginNode = root.getChild("login");
                    // Apart from showBanner, which defaults to false, each setting is read without
                    // a default argument.
                    int loginAttempts = loginNode.getInt("loginAttempts");
                    boolean showResults = loginNode.getBoolean("showResults");
                    boolean showBanner = loginNode.getBoolean("showBanner", false);
                    long failedLoginPeriod = loginNode.getLong("failedLoginRestrictionPeriod");
                    long passwordRestrictionPeriod = loginNode.getLong("passwordRestrictionPeriod");
                    long passwordLifeTime = loginNode.getLong("passwordLifetime");
                    boolean ldapAuthenticationEnabled = loginNode.getBoolean("ldapAuthenticationEnabled");
                    loginSettings = new LoginSettings(loginAttempts, failedLoginPeriod, passwordRestrictionPeriod,
                            passwordLifeTime, showResults, showBanner, ldapAuthenticationEnabled);

                    PropNode usersNode = loginNode.getChild("users");
                    for (PropNode userNode : usersNode) {
                        // The node name is lowercased and used both as the map key and as the
                        // User's username.
                        String name = userNode.getName().toLowerCase();
                        boolean activated = userNode.getBoolean("activated");
                        boolean shouldChangePassword = userNode.getBoolean("shouldChangePassword");
                        boolean lockout = userNode.getBoolean("lockedOut");
                        boolean lastLoginSuccessful = userNode.getBoolean("lastLoginSuccessful");
                        long lastLoginAttempt = userNode.getLong("lastLoginAttempt");
                        long lastSuccessfulLogin = userNode.getLong("lastSuccessfulLogin");
                        int numberOfFailedLoginAttempts = userNode.getInt("numberOfFailedLoginAttempts");
                        // Rebuilds the window of recent failure timestamps that lockout is judged
                        // on, in the order the child nodes are iterated.
                        ArrayList<Long> failedLoginAttempts = new ArrayList<Long>();
                        PropNode failedAttemptsNode = userNode.getChild("failedLoginAttempts");
                        for (PropNode failedAttemptNode : failedAttemptsNode) {
                            failedLoginAttempts.add(failedAttemptNode.getLong("value"));
                        }
                        // put replaces any earlier entry whose lowercased name matches.
                        userMap.put(name, new User(name, activated, shouldChangePassword, lockout,
                                lastLoginAttempt, lastSuccessfulLogin, lastLoginSuccessful, numberOfFailedLoginAttempts, failedLoginAttempts));
                    }
                    //
                    // Read the banner message
                    //
                    banner = root.getString("bannerMessage", null);
                }
                return null;
            }
        });
    }

    /**
     * Rebuilds the login subtree from memory on every call rather than patching it; the caller
     * must hold configLock so the map and settings cannot change mid-write.
     */
    private void writeConfig() throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                //
                // Write user map
                //
                PropNode loginNode = root.addOrReplaceChild("login");
                loginNode.putInt("loginAttempts", loginSettings.getAllowedNumberOfLoginAttempts());
                loginNode.putBoolean("showResults", loginSettings.isShowLoginResults());
                loginNode.putBoolean("showBanner", loginSettings.isShowLoginBanner());
                loginNode.putLong("failedLoginRestrictionPeriod", loginSettings.getFailedPasswordRestrictionPeriod());
                loginNode.putLong("passwordRestrictionPeriod", loginSettings.getPasswordChangeRestrictionPeriod());
                loginNode.putLong("passwordLifetime", loginSettings.getPasswordLifetime());
                loginNode.putBoolean("ldapAuthenticationEnabled", loginSettings.isLdapAuthenticationEnabled());

                // The users node is added fresh under the replaced login node, so users removed
                // from the map disappear from the store.
                PropNode usersNode = loginNode.addChild("users");
                for (User user : userMap.values()) {
                    PropNode userNode = usersNode.addChild(user.getUsername());
                    userNode.putBoolean("activated", user.isActivated());
                    userNode.putBoolean("shouldChangePassword", user.isShouldChangePassword());
                    userNode.putBoolean("lockedOut", user.isLockedOut());
                    userNode.putBoolean("lastLoginSuccessful", user.isLastLoginSuccessful());
                    userNode.putLong("lastLoginAttempt", user.getLastLoginAttempt());
                    userNode.putLong("lastSuccessfulLogin", user.getLastSuccessfulLogin());
                    userNode.putInt("numberOfFailedLoginAttempts", user.getFailedLoginAttemptsSinceSuccessful());
                    // Each failure is written as an unnamed child holding one value, which is the
                    // shape readConfig reads back.
                    PropNode failedAttemptsNode = userNode.addChild("failedLoginAttempts");
                    for (Long attempt : user.getFailedLoginAttempts()) {
                        PropNode failedAttemptNode = failedAttemptsNode.addChild();
                        failedAttemptNode.putLong("value", attempt);
                    }
                }
                // bannerMessage lives at the root, outside the login subtree, and is written only
                // when non-null; otherwise the root key is left as it is.
                if (banner != null) {
                    root.putString("bannerMessage", banner);
                }
                return null;
            }
        });
    }

    /**
     * Persistence errors are logged and swallowed. The in-memory change that triggered the write
     * stays in place, so memory and store can differ until the next successful write.
     */
    private void writeConfigNoError() {
        try {
            writeConfig();
        } catch (Exception e) {
            LOGGER.error("failed to save login manager data", e);
        }
    }

    /**
     * Sends the event through the dispatcher's proxy to the registered listeners. Every caller in
     * this class fires while holding configLock.
     */
    private void fireLoginManagerEvent(LoginManagerEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().loginManagerEvent(event);
    }

    /**
     * Returns the current banner, which may be null, under configLock.
     */
    public String getBanner() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                return banner;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Fires BANNER_CHANGED and persists only when the value actually differs. Objects.equals
     * treats two nulls as equal, so clearing an already-null banner does nothing.
     */
    public void setBanner(String banner) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                if (!Objects.equals(this.banner, banner)) {
                    this.banner = banner;
                    fireLoginManagerEvent(new LoginManagerEvent(LoginManagerEvent.Type.BANNER_CHANGED, banner, null, null, null, null));
                    writeConfigNoError();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Looks up the exact string given, with no lowercasing; an absent key gives
     * NoSuchUserException.
     */
    public boolean isUserActivated(String username) throws NoSuchUserException {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                return user.isActivated();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Does nothing when the flag already matches. Otherwise it swaps in a new immutable User,
     * fires USER_ACTIVATED or USER_DEACTIVATED carrying the caller's session and activity source,
     * then persists.
     */
    public void setUserActivated(String username, boolean activated, SessionInfo sessionInfo, UserActivitySource userActivitySource)
            throws NoSuchUserException {
        ValidationUtils.checkNull(username, "username is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                if (user.isActivated() != activated) {
                    // User is immutable, so the new instance must be put back into the map for the
                    // change to take effect.
                    user = user.setActivated(activated);
                    userMap.put(username, user);
                    LoginManagerEvent.Type eventType = activated ? LoginManagerEvent.Type.USER_ACTIVATED : LoginManagerEvent.Type.USER_DEACTIVATED;
                    fireLoginManagerEvent(new LoginManagerEvent(eventType, null, null, username, sessionInfo, userActivitySource));
                    writeConfigNoError();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Reports only the stored flag. A lock set by repeated failures in authenticate also shows
     * here.
     */
    public boolean isUserLockedOut(String username) throws NoSuchUserException {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                return user.isLockedOut();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Unlocking keeps the failed-attempt window as it is. If that window still holds enough recent
     * entries, the next failure can lock the account again at once.
     */
    public void setUserLockedOut(String username, boolean lockedOut, SessionInfo sessionInfo, UserActivitySource userActivitySource)
            throws NoSuchUserException {
        ValidationUtils.checkNull(username, "username is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                if (user.isLockedOut() != lockedOut) {
                    user = user.setLockedOut(lockedOut);
                    userMap.put(username, user);
                    LoginManagerEvent.Type eventType = lockedOut ? LoginManagerEvent.Type.USER_LOCKED_OUT :
                            LoginManagerEvent.Type.USER_UNLOCKED_OUT;
                    fireLoginManagerEvent(new LoginManagerEvent(eventType, null, null, username, sessionInfo, userActivitySource));
                    writeConfigNoError();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the stored flag only; the lifetime-based expiry check in authenticate does not
     * affect this value.
     */
    public boolean isUserShouldChangePassword(String username) throws NoSuchUserException {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                return user.isShouldChangePassword();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Changes and persists the flag but, unlike the activation and lockout setters, fires no
     * event.
     */
    public void setUserShouldChangePassword(String username, boolean shouldChangePassword) throws NoSuchUserException {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                if (user.isShouldChangePassword() != shouldChangePassword) {
                    user = user.setShouldChangePassword(shouldChangePassword);
                    userMap.put(username, user);
                    writeConfigNoError();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks the user's record, delegates the credential check to the user's directory, then
     * records the outcome and persists it. All of this happens under configLock, so concurrent
     * logins, including any remote directory calls, run one at a time.
     */
    public boolean authenticate(String username, String password)
            throws LockedAccountException, UserDeActivatedException, PasswordChangeRequiredException, GenericLoginException {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                //
                // Validate user
                //
                User user = userMap.get(username);
                // An unknown user returns false without touching any record or firing an event.
                if (user == null) {
                    LOGGER.debug("login failed; no such user: {}", username);
                    return false;
                }
                // Activation is checked before lockout, so a user who is both deactivated and
                // locked gets UserDeActivatedException. Neither check looks at the password.
                if (!user.isActivated()) {
                    LOGGER.debug("login failed; user not activated: {}", username);
                    throw new UserDeActivatedException("user deactivated: " + username);
                }
                if (user.isLockedOut()) {
                    LOGGER.debug("login failed; user locked out: {}", username);
                    throw new LockedAccountException("user locked out: " + username);
                }
                // The directory comes from the user manager. If the user manager no longer knows
                // the user, the login returns false and no stats are recorded.
                UserDirectory directory;
                try {
                    directory = userManager.getDirectory(username);
                } catch (NoSuchUserException nsue) {
                    LOGGER.error("User does not exist", nsue);
                    return false;
                }

                //
                // Perform the actual login
                //
                boolean authenticated;
                // A single timestamp is used for the expiry test, the failure window and the
                // stored stats.
                long now = System.currentTimeMillis();
                switch (directory) {
                    case LDAP:
                        authenticated = ldapAuthenticationManager.authenticate(username, password);
                        if (authenticated) {
                            LOGGER.debug("login successful; authenticated using ldap: {}", username);
                        }
                        break;
                    case TACACS:
                        authenticated = tacacsManager.authenticate(null, username, password);
                        if (authenticated) {
                            LOGGER.debug("login successful; authenticated using TACACS+: {}", username);
                        }
                        break;
                    case RADIUS:
                        authenticated = radiusAuthenticationManager.authenticate(null, username, password);
                        if (authenticated) {
                            LOGGER.debug("login successful; authenticated using Radius: {}", username);
                        }
                        break;
                    case INTERNAL:
                        authenticated = storedAuthenticationManager.authenticate(username, password);
                        if (authenticated) {
                            //
                            // Check the user for forced and calculated password change
                            //
                            if (user.isShouldChangePassword()) {
                                LOGGER.debug("login failed; password change required: {}", username);
                                throw new PasswordChangeRequiredException("password change required");
                            }
                            //
                            // Check for expiration
                            //
                            long passwordLifetime = loginSettings.getPasswordLifetime();
                            // A lifetime of zero or less turns expiry off. Example: changed at
                            // 1000, lifetime 500, now 1600 gives 1500 < 1600, so the login is
                            // refused as expired; at now 1500 it still passes because the
                            // comparison is strict.
                            if (passwordLifetime > 0) {
                                if (storedAuthenticationManager.getLastPasswordChangedTime(username) + passwordLifetime < now) {
                                    LOGGER.debug("login failed; password change required: {}", username);
                                    throw new PasswordChangeRequiredException("password expired");
                                }
                            }
                        }
                        break;
                    default:
                        //
                        // Should never happen
                        //
                        throw new RuntimeException("case not handled: " + directory);
                }

                //
                // Update the user stats and lockout status
                //
                if (authenticated) {
                    // Success clears the failure counter and window but leaves lockedOut
                    // unchanged.
                    user = user.addSuccessfulLoginAttempt(now);
                } else {
                    // The failure is added after pruning old entries, and lockout compares the
                    // size of the pruned window, not the lifetime counter. Example: period 60000,
                    // now 100000, window [30000, 50000, 90000] keeps 50000 and 90000 and adds
                    // 100000, giving size 3; with 3 allowed attempts the user is locked.
                    user = user.addFailedLoginAttempt(now, loginSettings.getFailedPasswordRestrictionPeriod());
                    // With an allowed count of zero or less, any failure locks the account, since
                    // the window holds at least the failure just added.
                    if (user.getFailedLoginAttempts().size() >= loginSettings.getAllowedNumberOfLoginAttempts()) {
                        user = user.setLockedOut(true);
                        // Locked users were rejected earlier in this method, so reaching here
                        // means a new lock. The event carries no session and a fixed activity
                        // source.
                        fireLoginManagerEvent(new LoginManagerEvent(LoginManagerEvent.Type.USER_LOCKED_OUT, null, null,
                                username, null, new UserActivitySource("WebUI", "User locked out due to maximum failed login attempts")));
                    }
                }
                // Written back for both outcomes, since every attempt produces a new User
                // instance.
                userMap.put(username, user);

                //
                // Write config
                //
                writeConfigNoError();

                return authenticated;
            }
        } finally {
            shutdownSynchronizer.release();
        }

    }

    /**
     * Builds a snapshot from the in-memory record plus the stored password-change time. The
     * failure count it reports is the unpruned count since the last success, not the window that
     * lockout uses.
     */
    public UserLoginStats getUserStats(String username) throws NoSuchUserException {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                Long lastPasswordChangedTime = storedAuthenticationManager.getLastPasswordChangedTime(username);
                // If a user is NOT enabled in radius, tacacs, and ldap then he is considered 'local only'
                boolean localOnly = !ldapAuthenticationManager.isUserEnabled(username) && !radiusAuthenticationManager.isUserEnabled(username)
                        && !tacacsManager.isUserEnabled(username);
                return new UserLoginStats(user.isActivated(), user.isLockedOut(), user.isShouldChangePassword(),
                        user.getFailedLoginAttemptsSinceSuccessful(), user.getLastLoginAttempt(),
                        user.isLastLoginSuccessful(), user.getLastSuccessfulLogin(), lastPasswordChangedTime, localOnly);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the held LoginSettings reference itself; no copy is made here.
     */
    public LoginSettings getLoginSettings() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                return loginSettings;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Equality decides whether anything happens: an equal settings object fires no event and
     * writes nothing.
     */
    public void setLoginSettings(LoginSettings loginSettings) {
        if (loginSettings == null) {
            throw new IllegalArgumentException("loginSettings is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("login manager is closed");
        }
        try {
            synchronized (configLock) {
                if (!Objects.equals(this.loginSettings, loginSettings)) {
                    this.loginSettings = loginSettings;
                    fireLoginManagerEvent(new LoginManagerEvent(LoginManagerEvent.Type.LOGIN_SETTINGS_CHANGED, null, loginSettings,
                            null, null, null));
                    writeConfigNoError();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Puts a default record (activated, password change required, not locked, no history),
     * replacing any existing entry of that name, then persists. The caller must hold configLock.
     */
    private void addUser(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        userMap.put(username, new User(username));
        writeConfigNoError();
    }

    /**
     * Persists only when an entry was actually removed.
     */
    private void removeUser(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (userMap.remove(username) != null) {
            writeConfigNoError();
        }
    }

    /**
     * Ignores unknown users silently, unlike the public setter, which throws; it persists only on
     * a real change. The caller must hold configLock.
     */
    private void setShouldChangePassword(String username, boolean shouldChangePassword) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        User user = userMap.get(username);
        if (user != null) {
            if (user.isShouldChangePassword() != shouldChangePassword) {
                user = user.setShouldChangePassword(shouldChangePassword);
                userMap.put(username, user);
                writeConfigNoError();
            }
        }
    }

    /**
     * Applies user-manager changes to the map. The whole callback is skipped once close has begun,
     * because acquire then fails.
     */
    private class UserManagerListenerImpl implements UserManagerListener {
        @Override
        public void userManagerEvent(UserManagerEvent event) {
            if (shutdownSynchronizer.acquire()) {
                try {
                    synchronized (configLock) {
                        switch (event.getType()) {
                            case USER_ADDED:
                                // New users start with shouldChangePassword set to true. The flag
                                // is cleared straight away for roles lacking
                                // MANAGE_CURRENT_USER_ACCOUNT, which can mean two store writes for
                                // a single event.
                                addUser(event.getUsername());
                                if (!event.getRole().hasCapability(Capability.MANAGE_CURRENT_USER_ACCOUNT)) {
                                    setShouldChangePassword(event.getUsername(), false);
                                }
                                break;
                            case USER_REMOVED:
                                removeUser(event.getUsername());
                                break;
                            // A role change can clear the flag but never sets it.
                            case USER_ROLE_CHANGED:
                                if (!event.getRole().hasCapability(Capability.MANAGE_CURRENT_USER_ACCOUNT)) {
                                    setShouldChangePassword(event.getUsername(), false);
                                }
                                break;
                        }
                    }
                } finally {
                    shutdownSynchronizer.release();
                }
            }
        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            if (shutdownSynchronizer.acquire()) {
                try {
                    // Event types not listed in either switch fall through without any change.
                    synchronized (configLock) {
                        switch (event.getType()) {
                            case USERS_ADDED:
                                // Bulk additions put default records with shouldChangePassword
                                // true and apply no capability check. The store is written once
                                // per bulk event rather than once per user.
                                event.getUserInfoList().forEach(userInfo -> userMap.put(userInfo.getUsername(),
                                        new User(userInfo.getUsername())));
                                writeConfigNoError();
                                break;
                            case USERS_REMOVED:
                                // Removing a name that is not in the map has no effect, yet the
                                // store is still rewritten.
                                event.getUserInfoList().stream().map(UserInfo::getUsername).forEach(userMap::remove);
                                writeConfigNoError();
                                break;
                        }
                    }
                } finally {
                    shutdownSynchronizer.release();
                }
            }
        }
    }

    /**
     * Derives the forced-password-change flag from changes to a user's private codec, under the
     * same gate and lock as the API calls.
     */
    private class StoredAuthenticationManagerListenerImpl implements StoredAuthenticationManagerListener {
        @Override
        public void storedAuthenticationManagerEvent(StoredAuthenticationManagerEvent event) {
            if (shutdownSynchronizer.acquire()) {
                try {
                    synchronized (configLock) {
                        switch (event.getType()) {
                            case USER_PRIVATE_CODEC_CHANGED:
                                Codec oldCodec = event.getOldPrivateCodec();
                                Codec newCodec = event.getPrivateCodec();
                                // Example: a capable user's first codec (old codec null) sets the
                                // flag to true; a later change with an old codec present clears
                                // it. A null new codec leaves the flag alone, and unknown users
                                // are ignored by the private setter.
                                if (newCodec != null) {
                                    boolean shouldChangePassword = oldCodec == null &&
                                            event.getRole().hasCapability(Capability.MANAGE_CURRENT_USER_ACCOUNT);
                                    setShouldChangePassword(event.getUsername(), shouldChangePassword);
                                }
                                break;
                        }
                    }
                } finally {
                    shutdownSynchronizer.release();
                }
            }
        }
    }

    /**
     * Immutable record of one user's login state. Each change returns a new instance, or this when
     * a setter's value already matches, and the caller must replace the map entry for the change
     * to persist.
     */
    @Immutable
    private static final class User {
        private final String username;
        private final boolean activated;
        private final boolean shouldChangePassword;
        private final boolean lockedOut;
        private final long lastLoginAttempt;
        /**
         * Counts failures since the last success without pruning; only the list below is trimmed
         * by the restriction period.
         */
        private final int numberOfFailedAttemptsSinceSuccessful;
        private final boolean lastLoginSuccessful;
        private final long lastSuccessfulLogin;
        /**
         * Timestamps of recent failures in insertion order; its size is what triggers lockout in
         * authenticate.
         */
        private final ImmutableList<Long> failedLoginAttempts;

        /**
         * Defaults for a newly known user: activated, password change required, not locked, and no
         * login history.
         */
        public User(String username) {
            //noinspection ConstantConditions
            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }
            this.username = username;
            this.activated = true;
            this.shouldChangePassword = true;
            this.lockedOut = false;
            this.lastLoginAttempt = 0;
            this.failedLoginAttempts = CollectionUtils.emptyImmutableList();
            this.lastLoginSuccessful = false;
            this.lastSuccessfulLogin = 0;
            this.numberOfFailedAttemptsSinceSuccessful = 0;
        }

        /**
         * Full constructor used by readConfig and by every copy-on-change method; it rejects a
         * null name or a null failure list.
         */
        public User(String username, boolean activated, boolean shouldChangePassword, boolean lockedOut,
                    long lastLoginAttempt, long lastSuccessfulLogin, boolean lastLoginSuccessful,
                    int numberOfFailedAttemptsSinceSuccessful, List<Long> failedLoginAttempts) {
            //noinspection ConstantConditions
            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }
            if (failedLoginAttempts == null) {
                throw new IllegalArgumentException("failedLoginAttempts is null");
            }
            this.username = username;
            this.activated = activated;
            this.shouldChangePassword = shouldChangePassword;
            this.lockedOut = lockedOut;
            this.lastLoginAttempt = lastLoginAttempt;
            this.failedLoginAttempts = CollectionUtils.toImmutableList(failedLoginAttempts);
            this.lastLoginSuccessful = lastLoginSuccessful;
            this.lastSuccessfulLogin = lastSuccessfulLogin;
            this.numberOfFailedAttemptsSinceSuccessful = numberOfFailedAttemptsSinceSuccessful;
        }

        public String getUsername() {
            return username;
        }

        public boolean isActivated() {
            return activated;
        }

        public User setActivated(boolean activated) {
            if (this.activated == activated) {
                return this;
            }
            return new User(username, activated, shouldChangePassword, lockedOut, lastLoginAttempt,
                    lastSuccessfulLogin, lastLoginSuccessful, numberOfFailedAttemptsSinceSuccessful, failedLoginAttempts);
        }

        public long getLastLoginAttempt() {
            return lastLoginAttempt;
        }

        public boolean isLastLoginSuccessful() {
            return lastLoginSuccessful;
        }

        public long getLastSuccessfulLogin() {
            return lastSuccessfulLogin;
        }

        public boolean isLockedOut() {
            return lockedOut;
        }

        public User setLockedOut(boolean lockedOut) {
            if (this.lockedOut == lockedOut) {
                return this;
            }
            return new User(username, activated, shouldChangePassword, lockedOut, lastLoginAttempt,
                    lastSuccessfulLogin, lastLoginSuccessful, numberOfFailedAttemptsSinceSuccessful, failedLoginAttempts);
        }

        public boolean isShouldChangePassword() {
            return shouldChangePassword;
        }

        public User setShouldChangePassword(boolean shouldChangePassword) {
            if (this.shouldChangePassword == shouldChangePassword) {
                return this;
            }
            return new User(username, activated, shouldChangePassword, lockedOut, lastLoginAttempt,
                    lastSuccessfulLogin, lastLoginSuccessful, numberOfFailedAttemptsSinceSuccessful, failedLoginAttempts);
        }

        public List<Long> getFailedLoginAttempts() {
            return failedLoginAttempts;
        }

        public int getFailedLoginAttemptsSinceSuccessful() {
            return numberOfFailedAttemptsSinceSuccessful;
        }

        /**
         * Keeps earlier failures at or after time minus restrictionPeriod, appends time, marks the
         * last login as failed and increments the counter. A period of zero or less keeps every
         * earlier entry, so the window then grows until the next success.
         */
        public User addFailedLoginAttempt(long time, long restrictionPeriod) {
            ImmutableListBuilder<Long> newFailedLoginAttempts = new ImmutableListBuilder<Long>();
            //
            // Check the restriction period
            //
            if (restrictionPeriod <= 0) {
                //
                // Restriction period turned off
                //
                newFailedLoginAttempts.addAll(this.failedLoginAttempts);
            } else {
                //
                // Copy only the failed login attempts in the period
                //
                long keepAfter = time - restrictionPeriod;
                for (Long t : failedLoginAttempts) {
                    // The bound is inclusive: with keepAfter 40000, an entry at exactly 40000 is
                    // kept.
                    if (t >= keepAfter) {
                        newFailedLoginAttempts.add(t);
                    }
                }
            }
            newFailedLoginAttempts.add(time);

            return new User(username, activated, shouldChangePassword, lockedOut, time,
                    lastSuccessfulLogin, false, numberOfFailedAttemptsSinceSuccessful + 1, newFailedLoginAttempts.freeze());
        }

        /**
         * Records time as both the last attempt and the last success and clears all failure
         * history; the activation, lockout and password-change flags carry over unchanged.
         */
        public User addSuccessfulLoginAttempt(long time) {
            return new User(username, activated, shouldChangePassword, lockedOut,
                    time, time, true, 0, CollectionUtils.<Long>emptyImmutableList());
        }
    }
}
