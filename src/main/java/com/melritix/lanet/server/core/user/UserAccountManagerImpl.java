/*
 * Keeps an in-memory, lock-guarded cache of each user's account state (directory, role, activation
 * and lockout flags, device access, LDAP properties, display name), assembled from several user,
 * login and authentication managers. It republishes every cache change as a
 * UserAccountManagerEvent, both to ordinary listeners and, wrapped with a sequence number, to
 * out-of-band replication listeners. Most setters and removals only delegate to the owning
 * manager; the cache changes later, when that manager's event reaches one of the inner listener
 * classes. Nearly all public methods bracket their work with shutdownSynchronizer acquire and
 * release, and close unhooks the listeners before closing both dispatchers.
 */
package com.melritix.lanet.server.core.user;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationMethod;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccount;
import com.melritix.lanet.commons.core.user.UserAccountManagerEvent;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerBulkEvent;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerEvent;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerListener;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.login.LoginManagerEvent;
import com.melritix.lanet.server.core.security.login.LoginManagerListener;
import com.melritix.lanet.server.core.security.saml.SsoService;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.core.userid.UserIdManagerBulkEvent;
import com.melritix.lanet.server.core.userid.UserIdManagerEvent;
import com.melritix.lanet.server.core.userid.UserIdManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All reads and writes of the cache and the sequence counter happen while holding stateLock.
 * Cached User values are immutable, so a change swaps in a new User with userMap.put instead of
 * editing one in place.
 */
@ThreadSafe
public final class UserAccountManagerImpl implements OobReplicableUserAccountManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_USER_ACCOUNT_MANAGER_CLOSED = "User Account Manager is closed";
    /**
     * Collaborators that hold the real user data. This class mirrors what they report and forwards
     * writes to them.
     */
    private final UserManager userManager;
    private final LoginManager loginManager;
    private final UserIdManager userIdManager;
    private final StoredAuthenticationManager storedAuthenticationManager;
    private final LdapAuthenticationManager ldapAuthenticationManager;
    private final TacacsServerAuthenticationManagerImpl tacacsServerAuthenticationManagerImpl;
    private final RadiusAuthenticationManagerImpl radiusAuthenticationManagerImpl;
    private final SsoService ssoService;

    /**
     * Listener instances are kept in fields so that close can unregister the very objects the
     * constructor registered.
     */
    private final UserManagerListener userManagerListener = new UserManagerListenerImpl();
    private final LoginManagerListener loginManagerListener = new LoginManagerListenerImpl();
    private final UserIdManagerListener userIdManagerListener = new UserIdManagerListenerImpl();
    private final LdapAuthenticationManagerListener ldapAuthenticationManagerListener =
            new LdapAuthenticationManagerListenerImpl();

    /**
     * Dispatcher for ordinary account-event listeners. It shares the
     * SerialExecutors.EVENT_DISPATCH_EXECUTOR with the replication dispatcher below.
     */
    private final EventDispatcher<UserAccountManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(
            UserAccountManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    /**
     * Dispatcher for replication listeners. They receive each account event wrapped in a
     * ReplicableEvent that carries its sequence number.
     */
    private final EventDispatcher<ReplicableListener> replicableEventDispatcher = EventDispatcher.makeDispatcher(
            ReplicableListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Gates public calls: acquire fails once close has started shutdown, and that failure is
     * turned into an IllegalStateException.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final Object stateLock = new Object();
    /**
     * Cache keyed by username exactly as given. Lookups do no lowercasing, so "Alice" and "alice"
     * are different keys here, even though addUser lowercases new names.
     */
    @GuardedBy("stateLock")
    private final Map<String, User> userMap = new HashMap<>();
    /**
     * Starts at 0 and is shared by fired events and state snapshots. Each one takes the current
     * value and increments it; past Integer.MAX_VALUE the int wraps to a negative number.
     */
    @GuardedBy("stateLock")
    private int nextSequenceNumber;


    /**
     * Listeners are registered before the cache is filled, and the fill runs inside stateLock. A
     * listener callback on another thread that needs stateLock therefore waits until every known
     * user has been cached.
     */
    public UserAccountManagerImpl(UserManager userManager,
                                  LoginManager loginManager,
                                  StoredAuthenticationManager storedAuthenticationManager,
                                  LdapAuthenticationManager ldapAuthenticationManager,
                                  UserIdManager userIdManager,
                                  TacacsServerAuthenticationManagerImpl tacacsAuthenticationManager,
								  RadiusAuthenticationManagerImpl radiusAuthenticationManager,
								  SsoService ssoService) {
        ValidationUtils.checkNull(userManager);
        ValidationUtils.checkNull(loginManager);
        ValidationUtils.checkNull(storedAuthenticationManager);
        ValidationUtils.checkNull(ldapAuthenticationManager);
        ValidationUtils.checkNull(userIdManager);
        ValidationUtils.checkNull(tacacsAuthenticationManager);
		ValidationUtils.checkNull(radiusAuthenticationManager);
		ValidationUtils.checkNull(ssoService);

        this.userManager = userManager;
        this.loginManager = loginManager;
        this.storedAuthenticationManager = storedAuthenticationManager;
        this.ldapAuthenticationManager = ldapAuthenticationManager;
        this.userIdManager = userIdManager;
        this.tacacsServerAuthenticationManagerImpl = tacacsAuthenticationManager;
		this.radiusAuthenticationManagerImpl = radiusAuthenticationManager;
		this.ssoService = ssoService;

        userManager.addUserManagerListener(userManagerListener);
        userIdManager.addUserIdManagerListener(userIdManagerListener);
        loginManager.addLoginManagerListener(loginManagerListener);
        ldapAuthenticationManager.addLdapAuthenticationManagerListener(ldapAuthenticationManagerListener);

        synchronized (stateLock) {
            // Each user is queried one collaborator at a time. If any of these calls throws
            // NoSuchUserException, that user is logged and left out of the cache, and the loop
            // goes on with the rest.
            for (String username : userManager.getUsers()) {
                try {
                    // Get fresh user info.
                    UserDirectory directory = userManager.getDirectory(username);
                    Role role = userManager.getRole(username);
                    boolean activated = loginManager.isUserActivated(username);
                    boolean lockedOut = loginManager.isUserLockedOut(username);
                    UserDeviceAccess deviceAccess = userManager.getUserDeviceAccess(username);
                    LdapAuthenticationUserProperties ldapUserProperties =
                            ldapAuthenticationManager.getAuthenticationUserProperties(username);
                    String displayName = userManager.getDisplayName(username);

                    // Cache user info.
                    userMap.put(username,
                                new User(username, directory, role, activated, lockedOut, deviceAccess,
                                         ldapUserProperties, displayName));
                } catch (NoSuchUserException nsue) {
                    LOGGER.error("failed to get info for user: " + username, nsue);
                }
            }
        }
    }

    /**
     * A second or concurrent call returns at once, because shutdown() reports that shutdown is
     * already under way.
     */
    public void close() {
        // Shutdown in progress or already shut down.
        if (!shutdownSynchronizer.shutdown()) {
            return;
        }

        // Remove listeners first,
        // ensuring that no new tasks are submitted to the dispatcher thread
        // after the dispatcher thread is stopped.

        userManager.removeUserManagerListener(userManagerListener);
        loginManager.removeLoginManagerListener(loginManagerListener);
        userIdManager.removeUserIdManagerListener(userIdManagerListener);
        ldapAuthenticationManager.removeLdapAuthenticationManagerListener(ldapAuthenticationManagerListener);

        // Both dispatchers are closed only after the four listeners are removed, so no manager
        // callback can fire into a closed dispatcher.
        eventDispatcher.close();
        replicableEventDispatcher.close();

        shutdownSynchronizer.waitForShutdown();
    }

    @Override
    public void addUserAccountManagerListener(UserAccountManagerListener listener) {
        // The null check comes before acquire, so a null listener raises IllegalArgumentException
        // even after close, not IllegalStateException.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeUserAccountManagerListener(UserAccountManagerListener listener) {
        // Same checks and gating as add. Removal goes straight to the dispatcher and does not
        // touch the cache.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    // State accessor methods.

    @Override
    public List<String> getUsers() {
        // Returns a new list that the caller owns, copied under the lock. Its order follows
        // HashMap iteration and is unspecified.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                return new ArrayList<>(userMap.keySet());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<UserInfo> getUserInfos() {
        // Builds a fresh UserInfo per cached user, keeping the raw activated and lockedOut flags
        // apart. The replication snapshot, by contrast, merges them into one flag.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                List<UserInfo> userInfos = new ArrayList<>();
                for (User user : userMap.values()) {
                    userInfos.add(new UserInfo(user.username,
                                               user.directory,
                                               user.role,
                                               user.activated,
                                               user.lockedOut,
                                               user.deviceAccess,
                                               user.ldapUserProperties,
                                               user.displayName));
                }
                return userInfos;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    // CRUD operations.
    
    @Override
	public void addUser(String username,
						String password,
						UserDirectory directory,
						Role role,
						LdapAuthenticationUserProperties ldapUserProperties,
						String displayName, String aaaUserName,
						String ssoUserName,
						SessionInfo sessionInfo,
						UserActivitySource userActivitySource)
            throws UserExistsException, PasswordConstraintsException {
        // Creates a user through the managers; the cache entry appears only when the user
        // manager's USER_ADDED event arrives. Username, directory and role must be non-null;
        // password, LDAP properties and the AAA and SSO names are used only where the chosen
        // directory or a non-null password needs them.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (directory == null) {
            throw new IllegalArgumentException("directory is null");
        }
        if (role == null) {
            throw new IllegalArgumentException("role is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            // Validate user
            username = username.toLowerCase();
            if (userManager.hasUser(username)) {
                throw new UserExistsException("user exists: " + username);
            }
            // A null password skips both this conformance check and the later resetPassword call,
            // so no stored password is set.
            if (password != null && !storedAuthenticationManager.isConformingPassword(password)) {
                throw new PasswordConstraintsException();
            }
            // For an LDAP user the method returns without adding anything and without throwing
            // when the properties are null, or when they name a server id that is missing from the
            // user-id manager's provider config map. A null server id passes this check.
            if (directory == UserDirectory.LDAP) {
                if (ldapUserProperties == null) {
                    return;
                }
                if (ldapUserProperties.getLdapServerId() != null && 
                        !this.userIdManager.getLdapProviderConfigMap().containsKey(
                        ldapUserProperties.getLdapServerId())) {
                    return;
                }
            }
            // Apply change.
            userManager.addUser(username, directory, role, displayName, sessionInfo, userActivitySource);

            if (password != null) {
                storedAuthenticationManager.resetPassword(username, password);
            }
            // Only one enable call runs, chosen by directory: LDAP gets the properties, RADIUS and
            // TACACS get aaaUserName, SSO gets ssoUserName. Other directories get no enable call.
            if (directory == UserDirectory.LDAP) {
                ldapAuthenticationManager.enableUser(username, ldapUserProperties);
            }
            else if(directory == UserDirectory.RADIUS) {
            	this.radiusAuthenticationManagerImpl.enableUser(username, aaaUserName);
            }
            else if(directory == UserDirectory.TACACS) {
                this.tacacsServerAuthenticationManagerImpl.enableUser(username, aaaUserName);
            }else if(directory == UserDirectory.SSO) {
                this.ssoService.enableUser(username, ssoUserName);
			}
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Bulk-adds users found on one LDAP server. If ldapServerId is not in the provider config map,
     * nothing is added and no error is raised. Otherwise only users that the user manager does not
     * already know are passed on, each enabled for FULL_DN authentication with its DN.
     */
    @Override
    public void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo,
            UserActivitySource userActivitySource) {
        ValidationUtils.checkNull(usersList, "usersList is null");
        ValidationUtils.checkNull(role, "role is null");
        ValidationUtils.checkEmptyString(ldapServerId, "ldapServerId is null");
        List<LdapFoundUser> ldapUsersList = new ArrayList<>();
        Map<String, LdapAuthenticationUserProperties> ldapUserMap = new HashMap<>();
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            // Validate users
            if (ldapServerId == null || !this.userIdManager.getLdapProviderConfigMap().containsKey(ldapServerId)) {
                return;
            }

            for (LdapFoundUser ldapUser : usersList) {
                // Every hasUser check runs before the batch is added, so two entries whose account
                // names lowercase to the same name both pass. The properties map then keeps only
                // the later entry, while the list passed to the user manager holds both.
                String username = ldapUser.getAccountName().toLowerCase();
                if (!userManager.hasUser(username)) {
                    ldapUsersList.add(ldapUser);
                    ldapUserMap.put(username, new LdapAuthenticationUserProperties(LdapAuthenticationMethod.FULL_DN,
                    		ldapUser.getDn() , null, ldapServerId));
                }
            }
            
            // The user manager gets the filtered LdapFoundUser list; the LDAP manager then gets
            // the properties keyed by lowercased name. An empty input still makes both calls, with
            // empty collections.
            userManager.addUsers(ldapUsersList, role, ldapServerId, sessionInfo, userActivitySource);
    
            ldapAuthenticationManager.enableUsers(ldapUserMap);
        } finally {
            shutdownSynchronizer.release();
        }        
    }

    @Override
    public void removeUser(String username, SessionInfo sessionInfo, UserActivitySource userActivitySource)
            throws NoSuchUserException {
        // Delegates only. The cache entry is dropped in the USER_REMOVED handler, which also calls
        // removeUser on the RADIUS, TACACS or SSO manager when the event names that directory.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            // Change is not applied here. It is applied when we're notified.
            userManager.removeUser(username, sessionInfo, userActivitySource);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeUsers(List<LdapFoundUser> users, SessionInfo sessionInfo,
            UserActivitySource userActivitySource) {
        // Delegates the whole list to the user manager. The cache is updated when the matching
        // USERS_REMOVED bulk event arrives.
        ValidationUtils.checkNull(users, "users list is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            userManager.removeUsers(users, sessionInfo, userActivitySource);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void resetPassword(String username, String password) {
        // Sets the new password, then clears lockout with a null session and a fixed activity
        // source naming this class. The password is not checked for null or conformance here. A
        // NoSuchUserException is logged and the method still returns normally; if the reset is the
        // call that throws, the unlock is skipped.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            storedAuthenticationManager.resetPassword(username, password);
            loginManager.setUserLockedOut(
                    username, false, null, new UserActivitySource(UserAccountManagerImpl.class.getSimpleName(), "User Unlocked"));
        } catch (NoSuchUserException e) {
            LOGGER.error(String.format("User not found while resetting password : %s", username), e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    // Property accessor methods.

    @Override
    public UserDirectory getDirectory(String username) throws NoSuchUserException {
        // Reads the cache only, matching the name exactly. A name with no entry gives
        // NoSuchUserException, even if the user manager would find it under a different letter
        // case.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                return user.getDirectory();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Role getRole(String username) throws NoSuchUserException {
        // Same cache lookup as getDirectory. The role comes from the cached User, so it reflects
        // the last USER_ROLE_CHANGED event received.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                return user.getRole();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setRole(String username,
                        Role role,
                        SessionInfo sessionInfo,
                        UserActivitySource userActivitySource) throws NoSuchUserException {
        // The cache is updated by the USER_ROLE_CHANGED handler. There, User.setRole also writes
        // the new role into the cached device access.
        ValidationUtils.checkNull(username, "username is null");
        ValidationUtils.checkNull(role, "role is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            // Change is not applied here. It is applied when we're notified.
            userManager.setRole(username, role, sessionInfo, userActivitySource);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean isUserActivated(String username) throws NoSuchUserException {
        // Returns the combined flag activated && !lockedOut, not the raw activation flag. For
        // example, activated=true with lockedOut=true gives false.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                return user.isAccountActivated();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setUserActivated(String username,
                                 boolean activated,
                                 SessionInfo sessionInfo,
                                 UserActivitySource userActivitySource) throws NoSuchUserException {
        // Activation also clears any lockout, so the account becomes usable. Deactivation leaves
        // the lockout flag as it is.
        ValidationUtils.checkNull(username, "username is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            // Change is not applied here. It is applied when we're notified.
            loginManager.setUserActivated(username, activated, sessionInfo, userActivitySource);
            // Example: with activated=false and lockedOut=true, activating alone keeps the
            // combined flag false, so no event is fired. The unlock then flips it to true and
            // USER_ACTIVATED is fired, if the login manager reports both changes.
            if (activated) {
                loginManager.setUserLockedOut(
                        username, false, sessionInfo, userActivitySource);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        // The supplier only builds its string if the hook calls it, and the hook's body is empty.
        logInvocationDebugMessage(() -> "getUserDeviceAccess(" + username + ")");
        try {
            synchronized (stateLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                return user.getDeviceAccess();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess,
                                    SessionInfo sessionInfo,
                                    UserActivitySource userActivitySource) throws NoSuchUserException {
        // The target user is not passed separately; the whole access object goes to the user
        // manager. The USER_DEVICE_ACCESS_CHANGED handler later replaces the cached value.
        ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        logInvocationDebugMessage(() -> "setUserDeviceAccess(" + userDeviceAccess + ")");
        try {
            // Change is not applied here. It is applied when we're notified.
            userManager.setUserDeviceAccess(userDeviceAccess, sessionInfo, userActivitySource);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public LdapAuthenticationUserProperties getLdapUserProperties(String username) throws NoSuchUserException {
        // May return null. A user created through the single USER_ADDED path is cached without
        // LDAP properties until an LDAP manager event fills them in, and non-LDAP users usually
        // keep null.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                User user = userMap.get(username);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + username);
                }
                return user.getLdapAuthenticationProperties();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeUsersByLdapServerId(String ldapServerId) {
        // Walks the cache under stateLock and calls removeUser for each LDAP user whose properties
        // name this server id. Users with null properties are skipped, and the removal uses the
        // current session info with a fixed activity source.
        if (ldapServerId == null) {
            throw new IllegalArgumentException("ldapServerId is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                for (User user : userMap.values()) {
                    if (user.getDirectory().equals(UserDirectory.LDAP)) {                        
                        if (user.getLdapAuthenticationProperties() != null) {                            
                            if (ldapServerId.equals(user.getLdapAuthenticationProperties().getLdapServerId())) {
        
                                // A NoSuchUserException for one user is logged, and the loop moves
                                // on to the remaining users.
                                try {
                                    removeUser(user.getUsername(), CurrentSession.getSessionInfo(),
                                            new UserActivitySource("Java Client", "User removed due to ldap delete"));
                                } catch (NoSuchUserException e) {
                                    LOGGER.error("no such user exception while removing user by ldap server id", e);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties)
            throws NoSuchUserException {
        // Both arguments must be non-null. The cached properties change when the LDAP manager
        // fires USER_ADDED or USER_SETTINGS_CHANGED for this user.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (userProperties == null) {
            throw new IllegalArgumentException("userProperties is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            // Change is not applied here. It is applied when we're notified.
            ldapAuthenticationManager.enableUser(username, userProperties);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    // Other methods.

    private void fireUserAccountManagerEvent(UserAccountManagerEvent event) {
        // Every caller already holds stateLock, which is what guards the nextSequenceNumber++
        // here. The replication event is sent before the plain one. Example: if a snapshot took
        // number 5, the next event fired is wrapped with 6.
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }

        // Fire OOB replication event.
        replicableEventDispatcher.getDispatchingProxy().replicableEvent(
                new ReplicableEvent<>(nextSequenceNumber++, null, event, false));

        // Fire non-replication event.
        eventDispatcher.getDispatchingProxy().userAccountManagerEvent(event);
    }

    /**
     * Applies a login-manager activation change to the cache. The raw flag is always stored when
     * it differs, but an event fires only if the combined activated && !lockedOut value flips.
     * Example: with lockedOut=true, activated false→true stays false overall, so the cache updates
     * and no event is fired.
     */
    private void updateUserActivated(String username, boolean activated) {
        synchronized (stateLock) {
            User user = userMap.get(username);
            if (user != null) {
                if (user.isActivated() != activated) {
                    boolean oldAccountActivated = user.isAccountActivated();                    
                    user = user.setActivated(activated);
                    userMap.put(username, user);
                    boolean newAccountActivated = user.isAccountActivated();

                    if (oldAccountActivated != newAccountActivated) {
                        UserAccountManagerEvent.Type type =
                                (newAccountActivated
                                 ? UserAccountManagerEvent.Type.USER_ACTIVATED
                                 : UserAccountManagerEvent.Type.USER_DEACTIVATED);
                        // Events about the flags carry only the type, username and directory;
                        // every other field is null.
                        fireUserAccountManagerEvent(
                                new UserAccountManagerEvent(
                                        type, username, user.getDirectory(), null, null, null, null, null, null, null));
                    }
                }
            } else {
                LOGGER.error("can't find cached user info: " + username);
            }
        }
    }

    /**
     * Mirror of updateUserActivated for the lockout flag. Example: with activated=true, lockedOut
     * false→true moves the combined flag from true to false and fires USER_DEACTIVATED. With
     * activated=false, no event is fired.
     */
    private void updateUserLockedOut(String username, boolean lockedOut) {
        synchronized (stateLock) {
            User user = userMap.get(username);
            if (user != null) {
                if (user.isLockedOut() != lockedOut) {
                    boolean oldAccountActivated = user.isAccountActivated();
                    user = user.setLockedOut(lockedOut);
                    userMap.put(username, user);
                    boolean newAccountActivated = user.isAccountActivated();

                    if (oldAccountActivated != newAccountActivated) {
                        UserAccountManagerEvent.Type type =
                                (newAccountActivated
                                 ? UserAccountManagerEvent.Type.USER_ACTIVATED
                                 : UserAccountManagerEvent.Type.USER_DEACTIVATED);
                        fireUserAccountManagerEvent(
                                new UserAccountManagerEvent(
                                        type, username, user.getDirectory(), null, null, null, null, null, null, null));
                    }
                }
            } else {
                LOGGER.error("can't find cached user info: " + username);
            }
        }
    }

    // OOB Replication methods.

    @Override
    public void addOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
        // Registers a replication listener without a snapshot. Events fired before this call are
        // not replayed to it.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            replicableEventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            replicableEventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ReplicableState<List<UserAccount>> getOobReplicableState() {
        // Builds a snapshot of every cached user, with activation merged into one flag, and
        // consumes one sequence number. Events fired later get larger numbers, until the counter
        // wraps.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                List<UserAccount> userAccounts = new ArrayList<>(userMap.size());
                for (User user : userMap.values()) {
                    userAccounts.add(user.toUserAccount());
                }
                return new ReplicableState<>(nextSequenceNumber++, userAccounts);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Registers the listener and takes the snapshot in one stateLock hold. Every event is fired
     * from code that holds stateLock, so no event falls between registration and snapshot, and
     * each event the listener receives is numbered after the snapshot.
     */
    @Override
    public ReplicableState<List<UserAccount>> getOobReplicableState(
            ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            // To preserve sync between listening and getting the initial 
            // ReplicableState, lock other threads from making updates
            synchronized(stateLock) {
                replicableEventDispatcher.addListener(listener);

                List<UserAccount> userAccounts = new ArrayList<>(userMap.size());
                for (User user : userMap.values()) {
                    userAccounts.add(user.toUserAccount());
                }
                return new ReplicableState<>(nextSequenceNumber++, userAccounts);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Direct pass-through to the LDAP manager. It neither uses the cache nor checks the shutdown
     * state.
     */
    @Override
	public LdapFoundUsers findAllUsersOnLdapServer() {
		return this.ldapAuthenticationManager.findAllLdapUsers();
	}
    

    @Override
    public String getDisplayName(String userName) throws NoSuchUserException {
        // Same exact-key cache lookup as the other getters. The value comes from the last
        // display-name event or add event received.
        if (userName == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                User user = userMap.get(userName);
                if (user == null) {
                    throw new NoSuchUserException("no such user: " + userName);
                }
                return user.getDisplayName();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setDisplayName(String userName, String displayName) throws NoSuchUserException {
        // Both values must pass the empty-string check. The cache is updated by the
        // USER_DISPLAY_NAME_CHANGED handler.
        ValidationUtils.checkEmptyString(userName, "userName is null or empty");
        ValidationUtils.checkEmptyString(displayName, "displayName is null or empty");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            userManager.setDisplayName(userName, displayName);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean hasUser(String username) {
        // Checks the cache with the name as given. addUser, addUsers and the user-id listener
        // instead ask the user manager, and addUser checks the lowercased name.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            synchronized (stateLock) {
                return userMap.containsKey(username);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Re-points existing users at new DNs on the given server, with FULL_DN authentication. Names
     * unknown to the user manager, after lowercasing, are dropped without error. Unlike addUsers,
     * the server id is not checked against the provider config map here.
     */
    @Override
    public void updateUsers(List<LdapFoundUser> usersList, String ldapServerId) {
        ValidationUtils.checkNull(usersList, "usersList is null");
        ValidationUtils.checkEmptyString(ldapServerId, "ldapServerId is null");
        Map<String, LdapAuthenticationUserProperties> ldapUserMap = new HashMap<>();
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_USER_ACCOUNT_MANAGER_CLOSED);
        }
        try {
            // Validate users
            for (LdapFoundUser ldapUser : usersList) {
                String username = ldapUser.getAccountName().toLowerCase();
                if (userManager.hasUser(username)) {                   
                    ldapUserMap.put(username, new LdapAuthenticationUserProperties(LdapAuthenticationMethod.FULL_DN,
                    		ldapUser.getDn() , null, ldapServerId));
                }
            }
            
            // The cached properties change only when the LDAP manager later reports
            // USERS_SETTINGS_CHANGED or a matching single-user event.
            ldapAuthenticationManager.updateUsers(ldapUserMap);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    // Activity logger methods

    // Debug logging hook; currently does nothing.
    private void logInvocationDebugMessage(Supplier<String> methodName) {
    }

    // Listeners.

    private class UserManagerListenerImpl implements UserManagerListener {

        /**
         * Each case changes the cache and fires the translated event in one stateLock hold, so
         * sequence numbers follow the order of cache changes. Types with no case are ignored.
         */
        @Override
        public void userManagerEvent(UserManagerEvent event) {
            switch (event.getType()) {
                case USER_ADDED:
                    // Update cached user info.
                    synchronized (stateLock) {
                        // A single added user is always cached as activated=true, lockedOut=false
                        // and with null LDAP properties, whatever the login manager holds. put
                        // overwrites any entry already cached under that name.
                        User user = new User(
                                event.getUsername(),
                                event.getDirectory(),
                                event.getRole(),
                                true,
                                false,
                                event.getUserDeviceAccess(),
                                null,
                                event.getDisplayName());
                        userMap.put(event.getUsername(), user);
                        fireUserAccountManagerEvent(
                                new UserAccountManagerEvent(
                                        UserAccountManagerEvent.Type.USER_ADDED,
                                        event.getUsername(),
                                        event.getDirectory(),
                                        event.getRole(),
                                        null,
                                        event.getUserDeviceAccess(),
                                        null,
                                        null,
                                        event.getDisplayName(),
                                        null));
                    }
                    break;
                case USER_REMOVED:
                    // Update cached user info.
                    synchronized (stateLock) {
                        String userName = event.getUsername();
                        // The directory-specific cleanup and the event happen only if an entry was
                        // cached. The directory comes from the event, not from the cached User,
                        // and LDAP or other directories get no cleanup call here.
                        if (userMap.remove(userName) != null) {
                            UserDirectory userDirectory = event.getDirectory();
                            if (userDirectory.equals(UserDirectory.RADIUS)) {
                                radiusAuthenticationManagerImpl.removeUser(userName);
                            }else if (userDirectory.equals(UserDirectory.TACACS)) {
                                tacacsServerAuthenticationManagerImpl.removeUser(userName);
                            }else if (userDirectory.equals(UserDirectory.SSO)) {
                                ssoService.removeUser(userName);
							}
                            fireUserAccountManagerEvent(
                                    new UserAccountManagerEvent(
                                            UserAccountManagerEvent.Type.USER_REMOVED,
                                            userName,
                                            userDirectory,
                                            event.getRole(),
                                            null,
                                            event.getUserDeviceAccess(),
                                            null,
                                            null,
                                            event.getDisplayName(),
                                            null));
                        } else {
                            LOGGER.error("can't find cached user info: " + event.getUsername());
                        }
                    }
                    break;
                case USER_ROLE_CHANGED:
                    // Update cached user info.
                    synchronized (stateLock) {                        
                        // The event fires with the new and old role even when the role did not
                        // change; in that case User.setRole hands back the same instance.
                        User user = userMap.get(event.getUsername());
                        if (user != null) {
                            user = user.setRole(event.getRole());
                            userMap.put(event.getUsername(), user);
                            fireUserAccountManagerEvent(
                                    new UserAccountManagerEvent(
                                            UserAccountManagerEvent.Type.USER_ROLE_CHANGED,
                                            event.getUsername(),
                                            event.getDirectory(),
                                            event.getRole(),
                                            event.getOldRole(),
                                            null,
                                            null,
                                            null,
                                            null,
                                            null));
                        } else {
                            LOGGER.error("can't find cached user info: " + event.getUsername());
                        }
                    }
                    break;
                case USER_DEVICE_ACCESS_CHANGED:
                    // Update cached user info.
                    synchronized (stateLock) {
                        // The event carries both the new and the old device access. It fires even
                        // when setDeviceAccess found them equal and kept the cached instance.
                        User user = userMap.get(event.getUsername());
                        if (user != null) {
                            user = user.setDeviceAccess(event.getUserDeviceAccess());
                            userMap.put(event.getUsername(), user);
                            fireUserAccountManagerEvent(
                                    new UserAccountManagerEvent(
                                            UserAccountManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED,
                                            event.getUsername(),
                                            event.getDirectory(),
                                            null,
                                            null,
                                            event.getUserDeviceAccess(),
                                            event.getOldUserDeviceAccess(),
                                            null,
                                            null,
                                            null));
                        } else {
                            LOGGER.error("can't find cached user info: " + event.getUsername());
                        }
                    }
                    break;
                case USER_DISPLAY_NAME_CHANGED:
                    // Update cached user info.
                    synchronized (stateLock) {
                        // Unlike the other cases, a missing cache entry is ignored here without
                        // logging, and no event is fired.
                        User user = userMap.get(event.getUsername());
                        if (user != null) {
                            user = user.setDisplayName(event.getDisplayName());
                            userMap.put(event.getUsername(), user);
                            fireUserAccountManagerEvent(
                                    new UserAccountManagerEvent(
                                            UserAccountManagerEvent.Type.USER_DISPLAY_NAME_CHANGED,
                                            event.getUsername(),
                                            event.getDirectory(),
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            event.getDisplayName(),
                                            event.getOldDisplayName()));
                        }
                    }
                    break;
                default:
            }
        }

        /**
         * The bulk paths fire one event per user, so a batch of n users uses n sequence numbers.
         */
        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            switch (event.getType()) {
                case USERS_ADDED:
                    // Update cached user info.
                    synchronized (stateLock) {
                        // Unlike the single USER_ADDED path, bulk additions take the activation,
                        // lockout and LDAP properties from each UserInfo.
                        for (UserInfo userInfo : event.getUserInfoList()) {
                            User user = new User(
                                    userInfo.getUsername(),
                                    userInfo.getDirectory(),
                                    userInfo.getRole(),
                                    userInfo.isActivated(),
                                    userInfo.isLockedOut(),
                                    userInfo.getUserDeviceAccess(),
                                    userInfo.getLdapUserProperties(),
                                    userInfo.getDisplayName());
                            userMap.put(userInfo.getUsername(), user);
                            fireUserAccountManagerEvent(
                                    new UserAccountManagerEvent(
                                            UserAccountManagerEvent.Type.USER_ADDED,
                                            userInfo.getUsername(),
                                            userInfo.getDirectory(),
                                            userInfo.getRole(),
                                            null,
                                            userInfo.getUserDeviceAccess(),
                                            null,
                                            null,
                                            userInfo.getDisplayName(),
                                            null));
                        }
                    }
                    break;
                case USERS_REMOVED:
                    // Update cached user info.
                    synchronized (stateLock) {
                        // Users with no cache entry are skipped without logging. This path only
                        // drops cache entries and fires events; it makes no RADIUS, TACACS or SSO
                        // removal calls.
                        for (UserInfo userInfo : event.getUserInfoList()) {
                            // Validate user
                            User user = userMap.remove(userInfo.getUsername());
                            if (user != null) {
                                fireUserAccountManagerEvent(
                                        new UserAccountManagerEvent(
                                                UserAccountManagerEvent.Type.USER_REMOVED,
                                                userInfo.getUsername(),
                                                userInfo.getDirectory(),
                                                userInfo.getRole(),
                                                null,
                                                userInfo.getUserDeviceAccess(),
                                                null,
                                                null,
                                                userInfo.getDisplayName(),
                                                null));
                            }
                        }
                    }
                default:
            }
        }
    }

    /**
     * Turns user-id manager events into calls on this class's own addUser, removeUser, addUsers,
     * removeUsers and updateUsers. Those calls apply the same validation and shutdown gating as
     * external callers get.
     */
    private class UserIdManagerListenerImpl implements UserIdManagerListener {

        @Override
        public void userIdManagerEvent(UserIdManagerEvent event) {
            String userName = event.getUserName();
            switch (event.getType()) {
                case USER_ADDED:
                    // hasUser is checked with the name as received, while addUser lowercases it.
                    // The user is added as LDAP with no password and no AAA or SSO name. Any
                    // exception, including IllegalStateException after close, is logged and not
                    // passed back to the user-id manager.
                    try {
                        // verifying that the user does not exist in the server 
                        // and adding it as an LDAP user
                        if (!userManager.hasUser(event.getUserName())) {
                            addUser(
                                    event.getUserName(),
                                    null,
                                    UserDirectory.LDAP,
                                    event.getRole(),
                                    event.getLdapUserProperties(),
                                    event.getDisplayName(),
                                    null,
                                    null,
                                    event.getSessionInfo(),
                                    event.getUserActivitySource());
                        }

                    } catch (UserExistsException e) {
                        LOGGER.warn("User already exist while adding user " + userName);
                    } catch (Exception e) {
                        LOGGER.error("Unexpected error while adding user " + userName, e);
                    }
                    break;
                case USER_REMOVED:
                    // Only a user stored in the LDAP directory is removed. A user of another
                    // directory with the same name is left in place.
                    try {
                        // removing the user if it is found in the server as an LDAP user
                        UserDirectory userDirectory = userManager.getDirectory(userName);
                        if (userDirectory.equals(UserDirectory.LDAP)) {
                            removeUser(
                                    userName,
                                    event.getSessionInfo(),
                                    event.getUserActivitySource());
                        }
                    } catch (NoSuchUserException e) {
                        LOGGER.warn("User " + userName + " not found.");
                    } catch (Exception e) {
                        LOGGER.error("Unexpected error while removing user " + userName, e);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void userIdManagerBulkEvent(UserIdManagerBulkEvent event) {
            // Unlike the single-user handler, nothing here catches exceptions. An
            // IllegalStateException after close, or a validation failure, goes back to whoever
            // delivered the bulk event.
            switch (event.getType()) {
                case USERS_ADDED:
                    addUsers(
                            event.getLdapUsers(),
                            event.getRole(),
                            event.getLdapServerId(),
                            event.getSessionInfo(),
                            event.getUserActivitySource());
                    break;
                case USERS_REMOVED:
                    removeUsers(
                            event.getLdapUsers(),
                            event.getSessionInfo(),
                            event.getUserActivitySource());
                    break;
                case USERS_UPDATED:
                    updateUsers(event.getLdapUsers(), event.getLdapServerId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps the four login events onto the two flag updaters; these decide whether an activation
     * event is fired. Other event types are ignored.
     */
    private class LoginManagerListenerImpl implements LoginManagerListener {

        @Override
        public void loginManagerEvent(LoginManagerEvent event) {
            switch (event.getType()) {
                case USER_ACTIVATED:
                    updateUserActivated(event.getUsername(), true);
                    break;
                case USER_DEACTIVATED:
                    updateUserActivated(event.getUsername(), false);
                    break;
                case USER_LOCKED_OUT:
                    updateUserLockedOut(event.getUsername(), true);
                    break;
                case USER_UNLOCKED_OUT:
                    updateUserLockedOut(event.getUsername(), false);
                    break;
                default:
            }
        }
    }

    private class LdapAuthenticationManagerListenerImpl implements LdapAuthenticationManagerListener {

        @Override
        public void ldapAuthenticationManagerEvent(LdapAuthenticationManagerEvent event) {
            // Adding and changing LDAP settings are handled the same way: the cached properties
            // are replaced and USER_LDAP_SETTINGS_CHANGED is fired, with the directory fixed to
            // LDAP and not read from the cached User.
            switch (event.getType()) {
                case USER_ADDED:
                case USER_SETTINGS_CHANGED:
                    // Update cached user info.
                    synchronized (stateLock) {
                        User user = userMap.get(event.getUsername());
                        if (user != null) {
                            user = user.setLdapAuthenticationProperties(event.getUserProperties());
                            userMap.put(event.getUsername(), user);
                            fireUserAccountManagerEvent(
                                    new UserAccountManagerEvent(
                                            UserAccountManagerEvent.Type.USER_LDAP_SETTINGS_CHANGED,
                                            event.getUsername(),
                                            UserDirectory.LDAP,
                                            null,
                                            null,
                                            null,
                                            null,
                                            event.getUserProperties(),
                                            null,
                                            null));
                        } else {
                            LOGGER.error("can't find cached user info: " + event.getUsername());
                        }
                    }
                    break;
                default:
            }
        }

        @Override
        public void ldapAuthenticationManagerBulkEvent(LdapAuthenticationManagerBulkEvent event) {
            // Applies each map entry in turn. Usernames with no cache entry are skipped without
            // logging, and each cached one fires its own event.
            switch (event.getType()) {
                case USERS_ADDED:
                case USERS_SETTINGS_CHANGED:
                    // Update cached users info.
                    synchronized (stateLock) {
                        Map<String, LdapAuthenticationUserProperties> usersMap = event.getUsersMap();
                        for (String username : usersMap.keySet()) {
                            User user = userMap.get(username);
                            if (user != null) {
                                user = user.setLdapAuthenticationProperties(usersMap.get(username));
                                userMap.put(username, user);
                                fireUserAccountManagerEvent(
                                        new UserAccountManagerEvent(
                                                UserAccountManagerEvent.Type.USER_LDAP_SETTINGS_CHANGED,
                                                username,
                                                UserDirectory.LDAP,
                                                null,
                                                null,
                                                null,
                                                null,
                                                usersMap.get(username),
                                                null,
                                                null));
                            }
                        }
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Immutable snapshot of one cached user. Each setter returns the same instance when the value
     * is unchanged, and otherwise a copy built through the validating constructor.
     */
    @Immutable
    private static class User {

        private final String username;
        private final UserDirectory directory;
        private final Role role;
        private final boolean activated;
        private final boolean lockedOut;
        private final UserDeviceAccess deviceAccess;
        private final LdapAuthenticationUserProperties ldapUserProperties;
        private final String displayName;


        public User(String username,
                    UserDirectory directory,
                    Role role,
                    boolean activated,
                    boolean lockedOut,
                    UserDeviceAccess deviceAccess,
                    LdapAuthenticationUserProperties ldapUserProperties,
                    String displayName) {
            // ldapUserProperties is the only reference field that is not passed through
            // ValidationUtils, so it alone may legitimately be null.
            ValidationUtils.checkEmptyString(username, "username is null or empty");
            ValidationUtils.checkNull(role, "role is null");
            ValidationUtils.checkNull(directory, "directory is null");
            ValidationUtils.checkNull(deviceAccess, "deviceAccess is null");
            ValidationUtils.checkEmptyString(displayName, "displayName is null");

            this.username = username;
            this.directory = directory;
            this.role = role;
            this.activated = activated;
            this.lockedOut = lockedOut;
            this.deviceAccess = deviceAccess;
            this.ldapUserProperties = ldapUserProperties;
            this.displayName = displayName;
        }

        /**
         * Merges the two flags into one for replication. Example: activated=true and
         * lockedOut=true become an account reported as not activated.
         */
        public UserAccount toUserAccount() {
            return new UserAccount(
                    username, directory, role, isAccountActivated(), deviceAccess, ldapUserProperties, displayName);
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

        /**
         * Compares roles by reference. A changed role is also written into the device access, so
         * the two stay in step.
         */
        public User setRole(Role role) {
            if (this.role == role) {
                return this;
            }
            return new User(
                    username,
                    directory,
                    role,
                    activated,
                    lockedOut,
                    deviceAccess.setRole(role),
                    ldapUserProperties,
                    displayName);
        }

        public boolean isActivated() {
            return activated;
        }

        /**
         * A changed flag yields a copy with every other field kept, including the lockout flag.
         */
        public User setActivated(boolean activated) {
            if (this.activated == activated) {
                return this;
            }
            return new User(
                    username, directory, role, activated, lockedOut, deviceAccess, ldapUserProperties, displayName);
        }

        public boolean isLockedOut() {
            return lockedOut;
        }

        /**
         * Same pattern as setActivated. Callers compare isAccountActivated before and after to
         * decide whether to fire an event.
         */
        public User setLockedOut(boolean lockedOut) {
            if (this.lockedOut == lockedOut) {
                return this;
            }
            return new User(
                    username, directory, role, activated, lockedOut, deviceAccess, ldapUserProperties, displayName);
        }

        /**
         * Combined account state: true only when activated is true and lockedOut is false; the
         * other three combinations give false.
         */
        public boolean isAccountActivated() {
            return activated && !lockedOut;
        }

        public UserDeviceAccess getDeviceAccess() {
            return deviceAccess;
        }

        /**
         * Uses Objects.equals, so the comparison with the incoming value does not dereference it.
         * Callers still fire their event even when this returns the same instance.
         */
        public User setDeviceAccess(UserDeviceAccess deviceAccess) {
            if (Objects.equals(this.deviceAccess, deviceAccess)) {
                return this;
            }
            return new User(
                    username, directory, role, activated, lockedOut, deviceAccess, ldapUserProperties, displayName);
        }

        public LdapAuthenticationUserProperties getLdapAuthenticationProperties() {
            return ldapUserProperties;
        }

        /**
         * Null-safe comparison, so clearing the properties to null or setting them from null both
         * work without a dereference.
         */
        public User setLdapAuthenticationProperties(LdapAuthenticationUserProperties ldapUserProperties) {
            if (Objects.equals(this.ldapUserProperties, ldapUserProperties)) {
                return this;
            }
            return new User(
                    username, directory, role, activated, lockedOut, deviceAccess, ldapUserProperties, displayName);
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * The current displayName was validated by the constructor, so calling equals on it is
         * safe. A new value, including null, is compared and then passed through that same
         * validation.
         */
        public User setDisplayName(String displayName) {
            if (this.displayName.equals(displayName)) {
                return this;
            }
            return new User(
                    username, directory, role, activated, lockedOut, deviceAccess, ldapUserProperties, displayName);
        }
    }
}
