/*
 * Keeps one in-memory statistics entry per user (role, login and logout times, durations,
 * round-trip time and any further concurrent sessions) and keeps it current from session and
 * user-manager events. The constructor fills the map from the activity storage, then the config
 * store, then the login manager's last successful login. Session events rebuild or mutate entries
 * under configLock and hand database inserts and updates to eventSerializingExecutor. Only the
 * master topology save time goes back to the config store, through writeConfigNoError and
 * persistenceExecutor. getClientStats exposes the map as responses for activated users.
 */
package com.melritix.lanet.server.monitor.clientstats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.session.SessionInfo.SessionType;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserLoginStats;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.audit.MongoDuplicateKeyException;
import com.melritix.lanet.server.audit.UserActivityStorageManager;
import com.melritix.lanet.server.audit.pojo.ActivityType;
import com.melritix.lanet.server.audit.pojo.UserActivity;
import com.melritix.lanet.server.audit.pojo.UserActivityDocument;
import com.melritix.lanet.server.audit.pojo.UserLoginLogoutActivity;
import com.melritix.lanet.server.audit.pojo.UserSessionDto;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionEvent.Type;
import com.melritix.lanet.server.core.session.SessionListener;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.rest.responses.ClientStatsResponse;
import com.melritix.lanet.server.rest.responses.UserOtherActiveSession;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service that keeps the Client Statistics of every user up to date on receiving User and Session events.
 * <br>
 * At construction of this class the client statistics are loaded as follows:
 * <ul>
 * <li>Step 1: Load the client statistics of the last session of every user from {@link UserActivityStorageManager}.</li>
 * <li>Step 2: Load the client statistics from {@link PropNodeStore} for the users not loaded at step 1. For the users
 * already loaded only the {@link ClientStats#lastMasterTopologySaveTime} is updated.</li>
 * <li>Step 3: For the remaining users create an entry from the last successful login known by {@link LoginManager}.</li>
 * </ul>
 * Note: Only the {@link ClientStats#lastMasterTopologySaveTime} is written into the PropNodeStore, whereas for DB the
 * insert and update happen on login and logout entry
 */
public class ClientStatisticsService implements SessionListener, UserManagerListener {

    /**
     * Shared logger for warnings about missing users or sessions and for persistence failures.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The DEFAULT_* constants are the values used for a user with no known session data; all are
     * null except DEFAULT_IS_ACTIVE, which is false.
     */
    private static final Long DEFAULT_LAST_LOGIN_TIME = null;

    private static final Long DEFAULT_LOGOUT_TIME = null;

    private static final Long DEFAULT_LOGGED_ON_DURATION = null;

    private static final boolean DEFAULT_IS_ACTIVE = false;

    private static final Long DEFAULT_LAST_MASTER_TOPOLOGY_SAVE_TIME = null;

    private static final String DEFAULT_SESSION_ID = null;

    private static final Long DEFAULT_IDLE_DURATION = null;

    private static final Long DEFAULT_CLIENT_TO_SERVER_RTT = null;

    private static final String DEFAULT_SESSION_TYPE = null;

    /**
     * Name of the config store node under the root that holds one child node per username.
     */
    private static final String CLIENT_STATS = "clientStats";
    /**
     * Key read for the last login time in a user node; writeClientStats never writes it, so it is
     * only present if it was stored by other means.
     */
    private static final String LAST_LOGIN_TIME = "lastLoginTime";
    /**
     * Key read for the logout time of a user node; when it is absent it can be derived from login
     * time plus logged-on duration in readClientStats.
     */
    private static final String LOGOUT_TIME = "LogoutTime";
    private static final String LOGGED_ON_DURATION = "loggedOnDuration";
    private static final String IDLE_DURATION = "idleDuration";
    /**
     * The only per-user key that writeClientStats stores.
     */
    private static final String LAST_MASTER_TOPOLOGY_SAVE_TIME = "lastMasterTopologySaveTime";
    /**
     * Stored as a string and turned back into a SessionType through SessionType.getEnumFromString.
     */
    private static final String SESSION_TYPE = "sessionType";
    private static final String CONNECTION_ID = "connectionId";
    /**
     * Upper bound on insert tries in insertSessionDocument, counting the first try; each try after
     * a duplicate key uses a fresh UUID.
     */
    private static final int MAX_INSERT_ATTEMPTS = 3;

    private final TimeService timeService;
    private final UserManager userManager;
    /**
     * Guards clientStatisticsMap; the same thread may take it again (for example the constructor
     * holds the write lock while readClientStats locks it too), which ReentrantReadWriteLock
     * allows.
     */
    private final ReadWriteLock configLock = new ReentrantReadWriteLock();
    private final PropNodeStore configStore;
    private final UserAccountManager userAccountManager;
    private final UserActivityStorageManager userActivityStorageManager;

    /**
     * Map used to hold client statistics entries, filled in the
     * {@link ClientStatisticsService#ClientStatisticsService} constructor.
     * <br>
     * /!\ This map uses the username (which is unique) as the key. Do not search through this map with the session uuid
     */
    @GuardedBy("configLock")
    private final Map<String, ClientStats> clientStatisticsMap = new HashMap<>();

    /**
     * Database inserts and updates of sessions are handed to this executor instead of being run
     * while configLock is held by the event thread.
     */
    private final SerialExecutor eventSerializingExecutor =
            new SerializingExecutor(this.getClass().getSimpleName() + "-EventGeneratingExecutor");

    /**
     * Runs config store writes started by writeConfigNoError, wrapping a single-thread executor.
     */
    private final SerialExecutor persistenceExecutor = new SkipToLastSerialExecutor(this.getClass()
            .getSimpleName() + " Persistence Executor"
            , Executors.newSingleThreadExecutor());

    /**
     * Every dependency is checked through ValidationUtils before use. The whole load runs under
     * the write lock, so no event handler can see a half-filled map.
     */
    public ClientStatisticsService(PropNodeStore configStore, UserManager userManager, LoginManager loginManager
            , TimeService timeService, UserAccountManager userAccountManager, UserActivityStorageManager userActivityStorageManager) {
        ValidationUtils.checkAllNull(configStore, userManager, loginManager, timeService, userAccountManager, userActivityStorageManager);
        this.configStore = configStore;
        this.timeService = timeService;
        this.userManager = userManager;
        this.userAccountManager = userAccountManager;
        this.userActivityStorageManager = userActivityStorageManager;
        configLock.writeLock().lock();
        try {
            // The user manager's list decides which users get entries; activity storage and config
            // store data for other users is not kept.
            List<String> usersInUserManager = this.userManager.getUsers();
            // step 1 and step 2
            readClientStats(usersInUserManager);
            // The key set is a live view of the map, so it reflects every entry added by steps 1
            // and 2.
            Set<String> usersInClientStats = clientStatisticsMap.keySet();
            // step 3
            Set<String> userSet = CollectionUtils.setDifference(usersInUserManager, usersInClientStats);
            if (!userSet.isEmpty()) {
                userSet.forEach(user -> {
                    try {
                        UserLoginStats userLoginStats = loginManager.getUserStats(user);
                        // A last successful login of 0 or less counts as none, so the entry gets a
                        // null login time instead of the epoch.
                        Long lastSuccessfulLogin = userLoginStats.getLastSuccessfulLogin() > 0 ? userLoginStats.getLastSuccessfulLogin() : null;
                        // A new random id is used because no activity document exists yet for this
                        // entry; the user is inactive and has an empty map of other sessions.
                        clientStatisticsMap.put(user, new ClientStats(UUID.randomUUID().toString(), userManager.getRole(user),
                                lastSuccessfulLogin, DEFAULT_LOGOUT_TIME, DEFAULT_LOGGED_ON_DURATION,
                                DEFAULT_IDLE_DURATION, DEFAULT_IS_ACTIVE, DEFAULT_LAST_MASTER_TOPOLOGY_SAVE_TIME, DEFAULT_CLIENT_TO_SERVER_RTT,
                                DEFAULT_SESSION_ID, null, new HashMap<>(), null, null, null));
                    } catch (NoSuchUserException nsue) {
                        // The user is then left out of the map, so later session events for them
                        // only log a warning.
                        LOGGER.warn("User not found in LoginManager: " + user);
                    }
                });
                // Persisted only when step 3 added users; the write itself happens on
                // persistenceExecutor once this thread releases the write lock.
                writeConfigNoError();
            }
        } catch (PropNodeStoreException pnse) {
            // A config store failure in step 2 skips step 3, leaving the map with only the entries
            // read from activity storage.
            LOGGER.error("Failed to read client statistics from config store.", pnse);
        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Internal method used to load the stored user sessions information from {@link UserActivityStorageManager} and
     * configuration database {@link PropNodeStore}
     * <br>
     * Step 1: The client statistics found in {@link UserActivityStorageManager} are added into the local map.
     * <br>
     * Step 2: The client statistics found in {@link PropNodeStore} are added into the local map if they meet the below
     * condition:
     * <ul>
     *     <li>The particular user is still available in {@link UserManager}, otherwise it is removed from the local
     *     map</li>
     *     <li>The particular user does not exist in local map for which entry created with the information from
     *     {@link UserActivityStorageManager} at step 1, otherwise only its last master topology save time is
     *     updated.</li>
     * </ul>
     *
     * @param usersInUserManager                    List of users found in {@link UserManager}
     * @throws PropNodeStoreException               The exception thrown while accessing property database layer
     */
    private void readClientStats(List<String> usersInUserManager) throws PropNodeStoreException {
        // Returns the last stored session per user, keyed by username; each entry whose key and
        // DTO username differ is skipped with a warning.
        Map<String, UserSessionDto> userSessions = userActivityStorageManager.getLastSessions(usersInUserManager);
        for (Map.Entry<String, UserSessionDto> sessionDtoEntry : userSessions.entrySet()) {
            String userName = sessionDtoEntry.getKey();
            UserSessionDto userSession = sessionDtoEntry.getValue();
            if (userName.equals(userSession.getUserName())) {
                configLock.writeLock().lock();
                try {
                    // The login time must be present, because toEpochMilli is called on it
                    // unconditionally.
                    Instant loginTime = userSession.getLoginTime();
                    Instant logoutTime = userSession.getLogoutTime();
                    // The stored UUID is reused as the entry id so later logout and duration
                    // updates address the same activity document. Duration is logout minus login,
                    // e.g. login 1_000 and logout 4_000 give 3_000; without a logout time both
                    // stay null.
                    clientStatisticsMap.put(userSession.getUserName(), new ClientStats(userSession.getUuid(),
                            userManager.getRole(userSession.getUserName()), loginTime.toEpochMilli(),
                            logoutTime != null ? logoutTime.toEpochMilli() : null,
                            logoutTime != null ? logoutTime.toEpochMilli() - loginTime.toEpochMilli() : null,
                            null, DEFAULT_IS_ACTIVE, DEFAULT_LAST_MASTER_TOPOLOGY_SAVE_TIME, DEFAULT_CLIENT_TO_SERVER_RTT,
                            DEFAULT_SESSION_ID, userSession.getSessionType(), new HashMap<>(), userSession.getConnectionId()
                            , userSession.getLogoutSource(), userSession.getLogoutDescription()));
                } catch (NoSuchUserException e) {
                    // A role lookup failure leaves this user without an entry from step 1, so step
                    // 2 or step 3 may still add one.
                    LOGGER.warn(e.getMessage(), e);
                } finally {
                    configLock.writeLock().unlock();
                }
            } else {
                LOGGER.warn(String.format("Invalid session entry found from database. The key User name and value username is different." +
                        " [{UserName : %s}, {SessionEntry: %s}]", userName, userSession));
            }
        }
        // The callback returns null because only its side effects on the map are needed; nothing
        // is read when the store has no clientStats node.
        configStore.perform(root -> {
            if (root.hasChild(CLIENT_STATS)) {
                PropNode clientStatsRootNode = root.getChild(CLIENT_STATS);
                configLock.writeLock().lock();
                try {
                    // Each child node is named after a username, matching how writeClientStats
                    // creates them.
                    clientStatsRootNode.getChildren().forEach(userNode -> {
                        String userName = userNode.getName();
                        // Read before the user check so it can also be applied to entries already
                        // created in step 1.
                        Long lastMasterTopologySaveTime = userNode.getLong(LAST_MASTER_TOPOLOGY_SAVE_TIME, DEFAULT_LAST_MASTER_TOPOLOGY_SAVE_TIME);
                        if (userManager.hasUser(userName)) {
                            // Only users without a step 1 entry are built from the config store,
                            // so activity storage data always wins for the session fields.
                            if (clientStatisticsMap.get(userName) == null) {
                                try {
                                    Role role = userManager.getRole(userName);
                                    Long lastLoginTime = userNode.getLong(LAST_LOGIN_TIME, DEFAULT_LAST_LOGIN_TIME);
                                    Long logoutTime = userNode.getLong(LOGOUT_TIME, DEFAULT_LOGOUT_TIME);
                                    Long loggedOnDuration = userNode.getLong(LOGGED_ON_DURATION, DEFAULT_LOGGED_ON_DURATION);
                                    Long idleDuration = userNode.getLong(IDLE_DURATION, DEFAULT_IDLE_DURATION);
                                    String sessionTypeString = userNode.getString(SESSION_TYPE, DEFAULT_SESSION_TYPE);
                                    // A null string keeps the session type null instead of being
                                    // passed to getEnumFromString.
                                    SessionType sessionType = sessionTypeString != null ? SessionInfo.SessionType.getEnumFromString(sessionTypeString) : null;
                                    // Missing logout time is derived from the stored values, e.g.
                                    // login 10_000 plus duration 2_500 gives logout 12_500.
                                    if (logoutTime == null && lastLoginTime != null && loggedOnDuration != null) {
                                        logoutTime = lastLoginTime + loggedOnDuration;
                                    }
                                    String connectionId = userNode.getString(CONNECTION_ID, null);

                                    // A new random id is used since the config store holds none;
                                    // it becomes the id of the session document inserted below.
                                    ClientStats clientStats = new ClientStats(UUID.randomUUID().toString(), role,
                                            lastLoginTime, logoutTime, loggedOnDuration, idleDuration, DEFAULT_IS_ACTIVE, lastMasterTopologySaveTime,
                                            DEFAULT_CLIENT_TO_SERVER_RTT, DEFAULT_SESSION_ID, sessionType, new HashMap<>(), connectionId, null, null);
                                    clientStatisticsMap.put(userName, clientStats);
                                    // Only complete sessions (both login and logout known) are
                                    // copied into activity storage, so that on a later start step
                                    // 1 can find them.
                                    if (lastLoginTime != null && logoutTime != null) {
                                        // The copy gets a session id made of a fixed text plus the
                                        // entry id, and LogoutSource.UNKNOWN with a fixed
                                        // description, because the config store holds neither a
                                        // session id nor a logout source.
                                        eventSerializingExecutor.execute(() -> insertSessionDocument(toUserActivityDocument(userName,
                                                new ClientStats(clientStats.getId(), clientStats.getRole(),
                                                        clientStats.getLastLoginTime(), clientStats.getLogoutTime(), clientStats.getLoggedOnDuration()
                                                        , clientStats.getIdleDuration(), clientStats.isActive(), clientStats.getLastMasterTopologySaveTime()
                                                        , clientStats.getClientToServerRtt(), "Dummy ID: " + clientStats.getId(),
                                                        clientStats.getSessionType(),
                                                        clientStats.getUserOtherActiveSessions(), clientStats.getConnectionId(),
                                                        LogoutSource.UNKNOWN, "Unable to get logout source because this session was logged out before 7.0.0."))));
                                    }
                                } catch (NoSuchUserException e) {
                                    LOGGER.warn(e.getMessage(), e);
                                }
                            } else {
                                // For users already loaded in step 1 only the topology save time
                                // comes from the config store.
                                clientStatisticsMap.get(userName).setLastMasterTopologySaveTime(lastMasterTopologySaveTime);
                            }
                        } else {
                            // Users no longer known to the user manager are dropped from the map,
                            // which also drops them from the next writeClientStats.
                            clientStatisticsMap.remove(userName);
                        }
                    });
                } finally {
                    configLock.writeLock().unlock();
                }
            }
            return null;
        });
    }

    /**
     * Write the client statistics from the internal map into the PropNodeStore.
     */
    private void writeClientStats() throws PropNodeStoreException  {
        // The clientStats node is replaced as a whole, so users removed from the map disappear
        // from the store on the next write.
        configStore.perform(root -> {
            PropNode clientStatsRootNode = root.addOrReplaceChild(CLIENT_STATS);
            configLock.readLock().lock();
            try {
                clientStatisticsMap.forEach((userName, clientStats) -> {
                    PropNode userNode = clientStatsRootNode.addChild(userName);
                    // Each user node gets only the topology save time; all other statistics live
                    // in activity storage.
                    userNode.putLong(LAST_MASTER_TOPOLOGY_SAVE_TIME, clientStats.getLastMasterTopologySaveTime());
                });
            } finally {
                configLock.readLock().unlock();
            }
            return null;
        });
    }

    /**
     * Starts a store write without reporting failure to the caller; errors are only logged.
     */
    private void writeConfigNoError() {
        // The task takes the read lock itself, so when called while the caller holds the write
        // lock it waits until that lock is released and then sees the finished changes.
        persistenceExecutor.execute(() -> {
            configLock.readLock().lock();
            try {
                // writeClientStats takes the read lock again inside the store callback, which the
                // reentrant lock allows on the same thread.
                writeClientStats();
                LOGGER.debug("Client Statistics successfully updated in config store: {}", clientStatisticsMap);
            } catch (Exception e) {
                LOGGER.error("failed to update client statistics in config store", e);
            } finally {
                configLock.readLock().unlock();
            }
        });
    }

    /**
     * Returns the client statistics of the activated users from the local map
     */
    public List<ClientStatsResponse> getClientStats() {
        // A new list is filled under the read lock, so callers get a snapshot of the responses
        // instead of the guarded map.
        List<ClientStatsResponse> clientStatsResponses = new ArrayList<>();
        configLock.readLock().lock();
        try {
            clientStatisticsMap.forEach((userName, clientStats) -> {
                try {
                    // Users the account manager does not report as activated are left out; unknown
                    // users are skipped with a warning.
                    if (userAccountManager.isUserActivated(userName)) {
                        clientStatsResponses.add(new ClientStatsResponse(userName, clientStats));
                    }
                } catch (NoSuchUserException e) {
                    LOGGER.warn(String.format("User not found in UserAccountManager : %s", userName));
                }
            });
        } finally {
            configLock.readLock().unlock();
        }
        return clientStatsResponses;
    }

    @Override
    public void sessionEvent(SessionEvent sessionEvent) {
        SessionInfo sessionInfo = sessionEvent.getSessionInfo();
        // Events without session info or without a session type are ignored entirely.
        if (sessionInfo != null && sessionInfo.getSessionType() != null) {
            configLock.writeLock().lock();
            try {
                String userName = sessionInfo.getUsername();
                // One timestamp from timeService is used for every duration computed for this
                // event, so values within one event stay consistent.
                long currentTime = timeService.getCurrentTimeMillis();
                ClientStats oldClientStats = clientStatisticsMap.get(userName);
                // An event for a user with no entry only logs; no entry is created here.
                if (oldClientStats == null) {
                    LOGGER.warn(String.format("Client statistics not found while session event for the user %s", userName));
                } else {
                    if (sessionEvent.getType() == Type.SESSION_STARTED) {
                        try {
                            Long lastAccessTime = sessionInfo.getLastAccessTime();
                            // Build the userOtherActiveSession Map
                            Map<String, UserOtherActiveSession> userOtherActiveSessions = oldClientStats.getUserOtherActiveSessions();
                            // A start while the user already has an active session moves that
                            // session into the map of other sessions, keyed by its session id
                            // string. Missing durations are filled from now, e.g. last login
                            // 10_000 and now 25_000 give 15_000.
                            if (oldClientStats.isActive()) { // Another session is already active
                                userOtherActiveSessions.put(oldClientStats.getSessionId(),
                                        new UserOtherActiveSession(oldClientStats.getId(),
                                                oldClientStats.getLastLoginTime(),
                                                oldClientStats.getLoggedOnDuration() == null ?
                                                        currentTime - oldClientStats.getLastLoginTime() : oldClientStats.getLoggedOnDuration(),
                                                oldClientStats.getIdleDuration() == null ?
                                                        currentTime - oldClientStats.getLastLoginTime() : oldClientStats.getIdleDuration(),
                                                oldClientStats.getClientToServerRtt(), oldClientStats.getSessionType(),
                                                oldClientStats.getConnectionId()));
                            }
                            // The role is read again because the new ClientStats needs it and it
                            // may differ from the cached one.
                            Role role = userManager.getRole(userName);
                            // The new current session gets a fresh UUID, login time now, duration
                            // 0, idle time now minus last access, and reuses the same map of other
                            // sessions so they carry over.
                            ClientStats clientStats = new ClientStats(UUID.randomUUID().toString(), role, currentTime, DEFAULT_LOGOUT_TIME,
                                    0L, lastAccessTime != null? currentTime - lastAccessTime: null, true, oldClientStats.getLastMasterTopologySaveTime(),
                                    DEFAULT_CLIENT_TO_SERVER_RTT, sessionInfo.getSessionId().getSessionIdString(), sessionInfo.getSessionType(),
                                    userOtherActiveSessions, sessionInfo.getConnectionId(), null, null);
                            clientStatisticsMap.put(userName, clientStats);
                            // Store the session (Insert with retry)
                            eventSerializingExecutor.execute(() -> insertSessionDocument(toUserActivityDocument(userName, clientStats)));
                        } catch (NoSuchUserException nsue) {
                            LOGGER.error("User not found in user manager for store client statistics", nsue);
                        }
                    } else if (sessionEvent.getType() == Type.SESSION_STOPPED) {
                        try {
                            // Missing logout source and description default to UNKNOWN and
                            // "Unknown", both in the map and in the database update.
                            LogoutSource logoutSource = sessionInfo.getLogoutSource() == null ? LogoutSource.UNKNOWN : sessionInfo.getLogoutSource();
                            String logoutDescription = sessionInfo.getLogoutDescription() == null ? "Unknown" : sessionInfo.getLogoutDescription();
                            // Atomic holders let the id and duration be set in the branches below
                            // and read by the later database lambda; id stays null when the
                            // session is not found.
                            AtomicReference<String> id = new AtomicReference<>();
                            AtomicReference<Long> loggedOnDuration = new AtomicReference<>(0L);
                            String sessionIdString = sessionInfo.getSessionId().getSessionIdString();
                            // Get the information
                            if (oldClientStats.getSessionId().equals(sessionIdString)) { // Its the current active session
                                id.set(oldClientStats.getId());
                                loggedOnDuration.set(oldClientStats.getLoggedOnDuration());
                                // If there is no other active session available then update the information with default values
                                if (oldClientStats.getUserOtherActiveSessions().isEmpty()) {
                                    // With no other sessions the user becomes inactive with logout
                                    // now and duration now minus login, e.g. login 5_000 and now
                                    // 9_000 give 4_000.
                                    clientStatisticsMap.put(userName, new ClientStats(id.get(), userManager.getRole(userName),
                                            oldClientStats.getLastLoginTime(), currentTime, currentTime - oldClientStats.getLastLoginTime(),
                                            DEFAULT_IDLE_DURATION, DEFAULT_IS_ACTIVE, oldClientStats.getLastMasterTopologySaveTime(), DEFAULT_CLIENT_TO_SERVER_RTT,
                                            DEFAULT_SESSION_ID, oldClientStats.getSessionType(), oldClientStats.getUserOtherActiveSessions(), oldClientStats.getConnectionId()
                                            , logoutSource, logoutDescription));
                                } else { // There are some other active session of the same user, so pick the last one and update the client stats information accordingly.
                                    Map<String, UserOtherActiveSession> userOtherActiveSessionsMap = oldClientStats.getUserOtherActiveSessions();
                                    AtomicLong loginTime = new AtomicLong(0);
                                    AtomicReference<String> lastUserOtherActiveSessionId = new AtomicReference<>("");
                                    // Picks the other session with the latest login time; the
                                    // empty-string check makes the first entry win even when its
                                    // login time is not above 0. E.g. sessions A at 100 and B at
                                    // 300 select B.
                                    userOtherActiveSessionsMap.forEach((sessionId, userOtherActiveSession) -> {
                                        if ("".equals(lastUserOtherActiveSessionId.get()) || userOtherActiveSession.getLoginTime() > loginTime.get()) {
                                            lastUserOtherActiveSessionId.set(sessionId);
                                            loginTime.set(userOtherActiveSession.getLoginTime());
                                        }
                                    });
                                    if (userOtherActiveSessionsMap.containsKey(lastUserOtherActiveSessionId.get())) {
                                        // The chosen session leaves the other-sessions map and
                                        // becomes the active current session, keeping its own id,
                                        // durations and round-trip time.
                                        UserOtherActiveSession session = userOtherActiveSessionsMap.remove(lastUserOtherActiveSessionId.get());
                                        clientStatisticsMap.put(userName, new ClientStats(session.getId(), oldClientStats.getRole(),
                                                session.getLoginTime(), DEFAULT_LOGOUT_TIME, session.getLoggedOnDuration(), session.getIdleDuration(),
                                                true, oldClientStats.getLastMasterTopologySaveTime(), session.getClientToServerRtt(),
                                                lastUserOtherActiveSessionId.get(), session.getSessionType(), userOtherActiveSessionsMap, session.getConnectionId(),
                                                null, null));
                                    }
                                }
                            } else { // session is inactive, check in the other active sessions.
                                // A stopped session that is not current is only removed from the
                                // other-sessions map; the current session stays untouched.
                                Map<String, UserOtherActiveSession> userOtherActiveSessions = oldClientStats.getUserOtherActiveSessions();
                                if (userOtherActiveSessions.containsKey(sessionIdString)) {
                                    id.set(userOtherActiveSessions.get(sessionIdString).getId());
                                    loggedOnDuration.set(userOtherActiveSessions.get(sessionIdString).getLoggedOnDuration());
                                    userOtherActiveSessions.remove(sessionIdString);
                                } else {
                                    LOGGER.warn(String.format("Session ID[%s] not found in active sessions map for user %s. " , sessionIdString, userName));
                                }
                            }
                            // Update the information into the database
                            if (id.get() != null) {
                                eventSerializingExecutor.execute(() -> userActivityStorageManager.updateLogoutEntry(id.get(),
                                        Instant.ofEpochMilli(currentTime), loggedOnDuration.get(), logoutSource, logoutDescription));
                            }
                        } catch (NoSuchUserException nsue) {
                            LOGGER.error("User not found in user manager for store client statistics on session stopped event." +
                                    " Updating logout time of all the sessions of that user", nsue);
                            // When the role lookup shows the user is gone, the entry is dropped
                            // and the logouts of its current and other sessions are written.
                            ClientStats removedClientStats = clientStatisticsMap.remove(userName);
                            eventSerializingExecutor.execute(() -> updateLogoutEntriesOfRemovedUser(removedClientStats, sessionInfo));
                        }
                    } else if (sessionEvent.getType() == Type.LAST_ACCESS_TIME_UPDATED) {
                        Long lastAccessTime = sessionInfo.getLastAccessTime();
                        SessionId sessionId = sessionInfo.getSessionId();
                        // Duration updates only apply while the user has an active session and all
                        // inputs are present.
                        if (userName != null && lastAccessTime != null && sessionId != null && oldClientStats.isActive()) {
                            // For the current session the cached object is changed in place, e.g.
                            // login 1_000, now 61_000 and last access 55_000 give duration 60_000
                            // and idle time 6_000.
                            if (oldClientStats.getSessionId().equals(sessionId.getSessionIdString()) && oldClientStats.getLastLoginTime() != null) {
                                // Update the current login logout time duration in local map
                                Long loggedOnDuration = currentTime - oldClientStats.getLastLoginTime();
                                Long idleDuration = sessionInfo.getLastAccessTime() != null ? currentTime - sessionInfo.getLastAccessTime() : null;
                                oldClientStats.setLoggedOnDuration(loggedOnDuration);
                                oldClientStats.setIdleDuration(idleDuration);
                                if (sessionInfo.getLastAccessTime() != null) {
                                    // Update the current login logout time duration in DB
                                    eventSerializingExecutor.execute(() -> userActivityStorageManager.updateLoggedOnDuration(oldClientStats.getId(), loggedOnDuration));
                                }
                            } else { // Update the other session up-time into the local caching map directly
                                // For a non-current session the matching other-session entry is
                                // updated in place and its own document id gets the new duration.
                                oldClientStats.getUserOtherActiveSessions().forEach((s, userOtherActiveSession) -> {
                                    if (s.equals(sessionId.getSessionIdString())) {
                                        long loggedOnDuration = currentTime - userOtherActiveSession.getLoginTime();
                                        userOtherActiveSession.setLoggedOnDuration(loggedOnDuration);
                                        userOtherActiveSession.setIdleDuration(sessionInfo.getLastAccessTime() != null ? currentTime - sessionInfo.getLastAccessTime() : null);
                                        eventSerializingExecutor.execute(() -> userActivityStorageManager.updateLoggedOnDuration(userOtherActiveSession.getId(), loggedOnDuration));
                                    }
                                });
                            }
                        }
                    }
                }
            } finally {
                configLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void userManagerEvent(UserManagerEvent event) {
        configLock.writeLock().lock();
        try {
            String userName = event.getUsername();
            // Each case changes the map under the write lock; other event types are ignored.
            switch (event.getType()) {
                case USER_ADDED:
                    // A new user starts inactive with a fresh id, no times and an empty map of
                    // other sessions, and the store is rewritten so the user gets a node.
                    clientStatisticsMap.put(userName, new ClientStats(UUID.randomUUID().toString(), event.getRole(),
                            DEFAULT_LAST_LOGIN_TIME, DEFAULT_LOGOUT_TIME, DEFAULT_LOGGED_ON_DURATION,
                            DEFAULT_IDLE_DURATION, DEFAULT_IS_ACTIVE, DEFAULT_LAST_MASTER_TOPOLOGY_SAVE_TIME, DEFAULT_CLIENT_TO_SERVER_RTT
                            , DEFAULT_SESSION_ID, null, new HashMap<>(), null, null, null));
                    writeConfigNoError();
                    break;
                case USER_ROLE_CHANGED:
                    // The role field is final, so a changed role is applied by building a copy
                    // that keeps every other value, including the same map of other sessions.
                    ClientStats clientStats = clientStatisticsMap.get(userName);
                    clientStatisticsMap.put(userName, new ClientStats(clientStats.getId(), event.getRole(),
                            clientStats.getLastLoginTime(),
                            clientStats.getLogoutTime(), clientStats.getLoggedOnDuration(),
                            clientStats.getIdleDuration(), clientStats.isActive(), clientStats.getLastMasterTopologySaveTime(),
                            clientStats.getClientToServerRtt(), clientStats.getSessionId(), clientStats.getSessionType(),
                            clientStats.getUserOtherActiveSessions(), clientStats.getConnectionId(), clientStats.getLogoutSource()
                            , clientStats.getLogoutDescription()));
                    // No store write follows, since the role is not part of what writeClientStats
                    // stores.
                    break;
                case USER_REMOVED:
                    // Removal drops the user's node on the next store write; their activity
                    // documents are not touched here.
                    clientStatisticsMap.remove(userName);
                    writeConfigNoError();
                    break;
                default:
                    break;
            }
        } finally {
            configLock.writeLock().unlock();
        }
    }

    @Override
    public void userManagerBulkEvent(UserManagerBulkEvent event) {
        configLock.writeLock().lock();
        try {
        // Same handling as userManagerEvent for many users at once, with a single store write
        // after the whole list.
        switch(event.getType()) {
            case USERS_ADDED:
                for (UserInfo userInfo : event.getUserInfoList()) {
                    clientStatisticsMap.put(userInfo.getUsername(), new ClientStats(UUID.randomUUID().toString(), userInfo.getRole(),
                            DEFAULT_LAST_LOGIN_TIME, DEFAULT_LOGOUT_TIME, DEFAULT_LOGGED_ON_DURATION,
                            DEFAULT_IDLE_DURATION, DEFAULT_IS_ACTIVE, DEFAULT_LAST_MASTER_TOPOLOGY_SAVE_TIME, DEFAULT_CLIENT_TO_SERVER_RTT
                            , DEFAULT_SESSION_ID, null, new HashMap<>(), null, null, null));
                }
                writeConfigNoError();
                break;
            case USERS_REMOVED:
                event.getUserInfoList().stream()
                        .map(UserInfo::getUsername)
                        .forEach(clientStatisticsMap::remove);
                writeConfigNoError();
                break;
            default:
                break;
        }
        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Records now as the user's topology save time and persists it; users without an entry are
     * ignored and nothing is written.
     */
    public void masterTopologyChanged(String userName) {
        configLock.writeLock().lock();
        try {
            if (clientStatisticsMap.containsKey(userName)) {
                clientStatisticsMap.get(userName).setLastMasterTopologySaveTime(timeService.getCurrentTimeMillis());
                writeConfigNoError();
            }
        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Internal method used to update the logout entries of an deleted user.
     * <br>
     * The Ids of the current session and of all the other active user sessions are retrieved from the
     * {@param clientStats}. For each of them {@link UserActivityStorageManager#updateLogoutEntry} is called with the
     * logout source and description of the provided {@param sessionInfo}.
     * @param clientStats   Last client stats of the removed user
     * @param sessionInfo   Session information
     */
    private void updateLogoutEntriesOfRemovedUser(ClientStats clientStats, SessionInfo sessionInfo) {
        // The time comes from Instant.now() rather than timeService, and runs on
        // eventSerializingExecutor after the entry has left the map.
        ValidationUtils.checkAllNull(clientStats, sessionInfo);
        // Without a login time the user never had a session, so nothing is updated.
        if (clientStats.getLastLoginTime() != null) {
            Long currentTime = Instant.now().toEpochMilli();
            Map<String, Long> idToLoggedOnDurationMap = new HashMap<>();
            // The map holds one duration per document id, e.g. login 2_000 and now 7_000 give
            // 5_000 for the current session and the same rule applies to each other session.
            idToLoggedOnDurationMap.put(clientStats.getId(), currentTime - clientStats.getLastLoginTime());
            clientStats.getUserOtherActiveSessions().values().forEach(session -> idToLoggedOnDurationMap.put(session.getId(), currentTime - session.getLoginTime()));
            // The logout source and description of the triggering session are passed as given, for
            // every session of the user.
            idToLoggedOnDurationMap.forEach((key, value) -> userActivityStorageManager.updateLogoutEntry(key,
                    Instant.ofEpochMilli(currentTime), value, sessionInfo.getLogoutSource(), sessionInfo.getLogoutDescription()));
        }
    }

    /**
     * Updates the Client-Server roundtrip time for a particular session.
     * <br>
     * The session is matched by comparing the session id strings, first with the current session and then with the
     * other active sessions of the user.
     */
    public void updateClientToServerRtt(long roundTripTime, String userName, SessionId sessionId) {
        // Both arguments are checked before the lock is taken, so bad input never blocks other
        // lock users.
        ValidationUtils.checkNull(userName);
        ValidationUtils.checkNull(sessionId);
        configLock.writeLock().lock();
        try {
            ClientStats clientStats = clientStatisticsMap.get(userName);
            if (clientStats != null) {
                // The current session is tried first; only when its id differs are the other
                // sessions searched.
                if (sessionId.getSessionIdString().equals(clientStats.getSessionId())) {
                    clientStats.setClientToServerRtt(roundTripTime);
                } else {
                    Map<String, UserOtherActiveSession> userOtherActiveSessionsMap = clientStats.getUserOtherActiveSessions();
                    if (userOtherActiveSessionsMap.containsKey(sessionId.getSessionIdString())) {
                        userOtherActiveSessionsMap.get(sessionId.getSessionIdString()).setClientToServerRtt(roundTripTime);
                    } else {
                        LOGGER.warn(String.format("Session id[%s] not found for update the client to server round trip time for user %s",
                                sessionId.getSessionIdString(), userName));
                    }
                }
            } else {
                // An unknown user only logs at info level; the measurement is dropped.
                LOGGER.info("Client to server round trip time cannot be updated for " + userName
                        + ", because the user does not exists");
            }
        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Transform the {@link ClientStats} to {@link UserActivityDocument} for session.
     */
    private UserActivityDocument toUserActivityDocument(String userName, ClientStats clientStats) {
        // The login time must be present because it is unboxed by Instant.ofEpochMilli and also
        // used as both timestamps of the document.
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkAllNull(clientStats, clientStats.getLastLoginTime());
        Instant currentTimeInstant = Instant.ofEpochMilli(clientStats.getLastLoginTime());
        // The session id string is wrapped in a SessionId so the document and its activity carry
        // the same identifier.
        SessionId sessionId = new SessionId(clientStats.getSessionId());
        // A missing logout time stays null in the document rather than becoming the epoch.
        Instant logoutTime = clientStats.getLogoutTime() == null ? null : Instant.ofEpochMilli(clientStats.getLogoutTime());
        UserLoginLogoutActivity loginLogoutActivity = new UserLoginLogoutActivity(sessionId, currentTimeInstant,
                logoutTime, clientStats.getLoggedOnDuration(), clientStats.getConnectionId(), clientStats.getSessionType()
                , clientStats.getRole(), clientStats.getLogoutSource(), clientStats.getLogoutDescription());
        UserActivity<UserLoginLogoutActivity> loginActivity = new UserActivity<>(loginLogoutActivity);
        // The entry id becomes the document id; that link lets later logout and duration updates
        // find this document.
        return new UserActivityDocument(clientStats.getId(), userName, ActivityType.SESSION, sessionId
                , currentTimeInstant, currentTimeInstant, loginActivity);
    }

    /**
     * Inserts the {@link UserActivityDocument} into MongoDB via {@link UserActivityStorageManager}.
     * <br>
     * Insert Retry mechanism is implemented for the insert command which fails in 1 case i.e. DuplicateKeyException is
     * thrown while insertion and resolved immediately via changing the stored id and inserting the Document again with
     * other id and keeps on retrying the insertion command till {@link ClientStatisticsService#MAX_INSERT_ATTEMPTS}
     * times. If it still fails to insert the Document, then a warning is logged.
     */
    private void insertSessionDocument(UserActivityDocument userActivityDocument) {
        // The original id is kept so changeClientStatsId can find the cached entry if a retry
        // changes it.
        int insertAttempt = 0;
        String existingId = userActivityDocument.getId();
        while (insertAttempt < MAX_INSERT_ATTEMPTS) {
            try {
                // Success on the first try leaves insertAttempt at 0, so no log and no id change
                // follow.
                userActivityStorageManager.insertUserActivity(userActivityDocument);
                break;
            } catch (MongoDuplicateKeyException e) {
                insertAttempt++;
                // Each duplicate key swaps in a fresh UUID before the next try.
                userActivityDocument.setId(UUID.randomUUID().toString());
                LOGGER.warn(String.format("Session Insert command failed in %s attempts. %s",
                        insertAttempt, e.getMessage()));
            }
        }
        // Equal to MAX_INSERT_ATTEMPTS only when every try hit a duplicate key, in which case the
        // cached id is left as it was.
        if (insertAttempt == MAX_INSERT_ATTEMPTS) {
            LOGGER.warn(String.format("Session insert command failed in %s attempts due to duplicate id: %s. %s",
                    MAX_INSERT_ATTEMPTS, userActivityDocument.getId(), userActivityDocument));
        } else if (insertAttempt != 0) {
            LOGGER.info(String.format("Session inserted in MongoDB in %s attempts. %s", insertAttempt, userActivityDocument));
            // After a later success, e.g. one failure then success giving insertAttempt 1, the
            // cache is updated to the id that was actually stored.
            changeClientStatsId(userActivityDocument.getUserName(), existingId, userActivityDocument.getId());
        }
    }

    /**
     * Update the Id (UUID of the session) in the local map because of Insert retry mechanism triggered.
     * <br>
     * The username is used as the key. {@link ClientStats#getId()} is invoked to compare current id with
     * {@param existingId}. If both are not equals then its compared with {@link UserOtherActiveSession#getId()}
     * <br>
     * @param userName      Username
     * @param existingId    Existing id which is no longer used to identify the entry
     * @param newId         New Id with which existing id to replaced
     */
    private void changeClientStatsId(String userName, String existingId, String newId) {
        // The id is matched against the current session first and then against other sessions,
        // because by the time an insert finishes the session may have moved into the
        // other-sessions map.
        ValidationUtils.checkAllNull(userName, existingId, newId);
        configLock.writeLock().lock();
        try {
            ClientStats clientStats = clientStatisticsMap.get(userName);
            if (clientStats != null) {
                if (clientStats.getId().equals(existingId)) {
                    // The id field is final, so the entry is rebuilt with the new id and every
                    // other value kept, including the shared map of other sessions.
                    clientStatisticsMap.put(userName, new ClientStats(newId, clientStats.getRole(),
                            clientStats.getLastLoginTime(), clientStats.getLogoutTime(),
                            clientStats.getLoggedOnDuration(), clientStats.getIdleDuration(),
                            clientStats.isActive, clientStats.getLastMasterTopologySaveTime(),
                            clientStats.getClientToServerRtt(), clientStats.getSessionId(),
                            clientStats.getSessionType(), clientStats.getUserOtherActiveSessions(),
                            clientStats.getConnectionId(), clientStats.getLogoutSource(),
                            clientStats.getLogoutDescription()));
                } else { // Its inactive session, hence check in the other active session list for Id
                    Map<String, UserOtherActiveSession> userOtherActiveSessionMap = clientStats.getUserOtherActiveSessions();
                    // Only the first session with the old id is updated; the map is keyed by
                    // session id, so its key is reused for the replacement entry.
                    List<Entry<String, UserOtherActiveSession>> session = userOtherActiveSessionMap.entrySet()
                            .stream().filter(sessionEntry -> sessionEntry.getValue().getId().equals(existingId))
                            .collect(Collectors.toList());
                    if (!session.isEmpty()) {
                        String sessionId = session.get(0).getKey();
                        UserOtherActiveSession userOtherActiveSession = session.get(0).getValue();
                        // The replacement keeps every value of the old other-session entry except
                        // its id.
                        userOtherActiveSessionMap.put(sessionId, new UserOtherActiveSession(newId,
                                userOtherActiveSession.getLoginTime(), userOtherActiveSession.getLoggedOnDuration(),
                                userOtherActiveSession.getIdleDuration(), userOtherActiveSession.getClientToServerRtt(),
                                userOtherActiveSession.getSessionType(), userOtherActiveSession.getConnectionId()));
                    } else {
                        LOGGER.warn(String.format("Unable to find the session with given id : %s for update the client stats id", existingId));
                    }
                }
            } else {
                LOGGER.warn(String.format("Unable to find the user : %s for update the client stats id", userName));
            }
        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Cached statistics of one user's current or last session. id, role, login and logout times,
     * the active flag, session type and connection id are final, so changing them means building a
     * new instance; durations, round-trip time and topology save time are changed in place.
     */
    public static class ClientStats {


        /**
         * Id of the session document in activity storage; logout and duration updates address the
         * document by it.
         */
        private final String id;
        private final Role role;
        private final Long lastLoginTime;
        private final Long logoutTime;
        /**
         * True while the session described by this entry is running; other running sessions are
         * held in userOtherActiveSessions.
         */
        private final boolean isActive;
        private Long idleDuration;
        private Long lastMasterTopologySaveTime;
        private Long loggedOnDuration;
        private Long clientToServerRtt;
        private String sessionId;
        /**
         * Keyed by session id string; the same mutable map instance is passed from one ClientStats
         * to the next for a user, so changes to it apply to whichever instance is current.
         */
        private final Map<String, UserOtherActiveSession> userOtherActiveSessions;
        private final SessionType sessionType;
        private final String connectionId;
        private LogoutSource logoutSource;
        private String logoutDescription;

        ClientStats(String id, Role role, Long lastLoginTime, Long logoutTime, Long loggedOnDuration,
                    Long idleDuration, boolean isActive, Long lastMasterTopologySaveTime,
                    Long clientToServerRtt, String sessionId, SessionType sessionType,
                    Map<String, UserOtherActiveSession> userOtherActiveSessions, String connectionId
                    , LogoutSource logoutSource, String logoutDescription) {
            // Id, role and the other-sessions map are checked through ValidationUtils; all other
            // values may be null.
            ValidationUtils.checkAllNull(id, role, userOtherActiveSessions);
            this.id = id;
            this.role = role;
            this.lastLoginTime = lastLoginTime;
            this.logoutTime = logoutTime;
            this.loggedOnDuration = loggedOnDuration;
            this.idleDuration = idleDuration;
            this.isActive = isActive;
            this.lastMasterTopologySaveTime = lastMasterTopologySaveTime;
            this.clientToServerRtt = clientToServerRtt;
            this.sessionId = sessionId;
            this.sessionType = sessionType;
            this.userOtherActiveSessions = userOtherActiveSessions;
            this.connectionId = connectionId;
            this.logoutSource = logoutSource;
            this.logoutDescription = logoutDescription;
        }

        public String getId() {
            return id;
        }

        public Role getRole() {
            return role;
        }

        public Long getLastLoginTime() {
            return lastLoginTime;
        }

        public Long getLogoutTime() {
            return logoutTime;
        }

        public Long getLoggedOnDuration() {
            return loggedOnDuration;
        }

        public void setLoggedOnDuration(Long loggedOnDuration) {
            this.loggedOnDuration = loggedOnDuration;
        }

        public boolean isActive() {
            return isActive;
        }

        public Long getLastMasterTopologySaveTime() {
            return lastMasterTopologySaveTime;
        }

        public void setLastMasterTopologySaveTime(Long lastMasterTopologySaveTime) {
            this.lastMasterTopologySaveTime = lastMasterTopologySaveTime;
        }

        public Long getIdleDuration() {
            return idleDuration;
        }

        public void setIdleDuration(Long idleDuration) {
            this.idleDuration = idleDuration;
        }

        public Long getClientToServerRtt() {
            return clientToServerRtt;
        }

        public void setClientToServerRtt(Long clientToServerRtt) {
            this.clientToServerRtt = clientToServerRtt;
        }

        public String getSessionId() {
            return sessionId;
        }

        public SessionType getSessionType() {
            return sessionType;
        }

        public Map<String, UserOtherActiveSession> getUserOtherActiveSessions() {
            return userOtherActiveSessions;
        }

        public String getConnectionId() {
            return connectionId;
        }

        public LogoutSource getLogoutSource() {
            return logoutSource;
        }

        public String getLogoutDescription() {
            return logoutDescription;
        }
    }
}
