/*
 * Tracks logged-in Java client and web client sessions on top of Apache Shiro. It caps Java client
 * logins by license, applies a global timeout and per-user timeouts saved in a PropNodeStore, and
 * logs out idle web sessions from a sweep that runs each minute. A login goes through the private
 * login path: it authenticates the Shiro Subject, stores a SessionRecord in sessionRecordMap under
 * stateLock and fires events. Records leave either through the Shiro listener callbacks, which
 * call removeSession, or through logoutWebClient for web sessions. Maps, timeouts and the sequence
 * counter are guarded by stateLock, the Java client count by loginLock, and all event work is
 * queued on one executor. init() must run after construction to start the sweep and attach the
 * Shiro and user-manager listeners, and close() detaches them again.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.encoding.Codec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.netflow.util.StrictSingleScheduledTaskExecutor;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.login.JavaClientSsoAuthenticationToken;
import com.melritix.lanet.commons.core.security.login.LoginException;
import com.melritix.lanet.commons.core.security.login.LoginParameters;
import com.melritix.lanet.commons.core.security.login.UsernamePasswordLoginParameters;
import com.melritix.lanet.commons.core.security.login.WindowsDomainAccount;
import com.melritix.lanet.commons.core.security.login.WindowsLoginParameters;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.session.SessionUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.usercodec.UserCodecGenerator;
import com.melritix.lanet.server.core.session.InvalidSessionIdException;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionListener;
import com.melritix.lanet.server.core.session.SessionManagerState;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdInfo;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SessionsSecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.AbstractValidatingSessionManager;
import org.apache.shiro.subject.Subject;

/**
 * A session manager implementation designed for use with Apache Shiro. Java client and web client sessions are
 * tracked, and web client sessions are monitored for expiration.
 */
@ThreadSafe
public final class SessionManagerImpl implements ReplicableSessionManager, LicensePropertiesChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shiro's own default timeout and validation period, applied in init. Each tracked session
     * then gets its own timeout at login: the effective interval for Java clients, and -1 for web
     * sessions, which Shiro treats as never timing out, so this class's sweep has to expire them
     * instead.
     */
    private static final long SHIRO_GLOBAL_SESSION_TIMEOUT_MILLIS = 60000;
    private static final long SHIRO_SESSION_VALIDATION_INTERVAL_MILLIS = 10000;
    /**
     * Used both as the period of the expiry sweep and as the floor in
     * setGlobalSessionTimeoutInterval, where a requested 30000 ms is raised to 60000 ms.
     */
    private static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * Session attribute keys that record who ended a session and why. They are set before a
     * session is stopped and read back in ShiroSessionListener.onStop, which falls back to UNKNOWN
     * and "Unknown" unless both are present.
     */
    private static final String LOGOUT_BY_FIELD = "logoutSource";
    private static final String LOGOUT_DESCRIPTION = "logoutDescription";
    /**
     * Timeout changes on Shiro sessions and all event dispatch are submitted here rather than run
     * inline. Code that holds stateLock can therefore queue the work without calling into sessions
     * or listeners while the lock is held.
     */
    private final SerialExecutor eventSerializingExecutor = new SerializingExecutor(getClass().getSimpleName() + "-EventGeneratingExecutor");
    /**
     * Delivers SessionEvents to the listeners registered through addSessionListener and
     * removeSessionListener.
     */
    private final EventDispatcher<SessionListener> sessionListenerEventDispatcher = new EventDispatcher<>(SessionListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Guards the session maps, both timeout settings, the sequence counter and the two replicable
     * dispatchers, so that a state snapshot and the update numbering always agree.
     */
    private final Object stateLock = new Object();

    /**
     * One counter numbers both update events and state snapshots, so a replicating listener can
     * place a snapshot among the updates it receives. It is only incremented while stateLock is
     * held.
     */
    @GuardedBy("stateLock")
    private int nextSequenceNumber;

    /**
     * Out-of-band replication listeners. They receive update events from
     * fireReplicableUpdateEvent, but never state events; their snapshot is returned directly by
     * getOobReplicableState.
     */
    @GuardedBy("stateLock")
    private final EventDispatcher<ReplicableListener> oobEventDispatcher = EventDispatcher.makeDispatcher(
        ReplicableListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * In-band replication listeners. They receive update events and also state events, which are
     * queued by requestIbReplicableState.
     */
    @GuardedBy("stateLock")
    private final EventDispatcher<ReplicableListener> ibEventDispatcher = EventDispatcher.makeDispatcher(
        ReplicableListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * One record per tracked session, keyed by the Shiro session id. An entry is added by a
     * successful login and removed by removeSession or by logoutWebClient.
     */
    @GuardedBy("stateLock")
    private final Map<SessionId, SessionRecord> sessionRecordMap = new HashMap<>();

    /**
     * Global timeout in milliseconds. It starts at 900000 (15 minutes) and is overwritten by
     * readConfig when the store has a sessions node.
     */
    @GuardedBy("stateLock")
    private long globalSessionTimeoutInterval = 900000L;

    /**
     * Per-user timeout overrides keyed by username. readConfig lowercases the keys. A user with no
     * entry falls back to the global interval.
     */
    @GuardedBy("stateLock")
    private final Map<String, Long> userSessionTimeoutIntervalMap = new HashMap<>();

    /**
     * Holds entries only for web sessions and maps each one to its current access token.
     * validateSession checks for an entry here, and stopSession(String) searches the values to
     * find a session by its token.
     */
    @GuardedBy("stateLock")
    private final Map<SessionId, String> sessionIdToAccessTokenMap = new HashMap<>();

    /**
     * Runs the expiry sweep. It is started by init and shut down by close.
     */
    private final StrictSingleScheduledTaskExecutor sessionValidationScheduler;

    /**
     * Makes the limit check and the increment of javaClientSessionCount one step, so two Java
     * client logins running at the same time cannot both pass the limit.
     */
    private final Object loginLock = new Object();

    /**
     * Number of admitted Java client logins. login increments it and removeSession decrements it.
     */
    @GuardedBy("loginLock")
    private int javaClientSessionCount;

    @GuardedBy("loginLock")
    private final PropNodeStore configStore;

    private final UserManager userManager;

    private final UserCodecGenerator userCodecGenerator;

    private final ServerLicensePropertiesService serverLicensePropertiesService;
    private final UserIdManager userIdManager;
    private final LdapAuthenticationManager ldapAuthenticationManager;

    /**
     * Both listeners are attached in init and detached in close.
     */
    private final UserManagerListener userManagerListener = new UserManagerListenerImpl();

    private final org.apache.shiro.session.SessionListener shiroSessionListener = new ShiroSessionListener();

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * Checks every dependency for null and loads the saved timeouts. A PropNodeStoreException from
     * readConfig aborts construction. The scheduler is created here, but nothing is scheduled
     * until init.
     */
    public SessionManagerImpl(PropNodeStore configStore, UserManager userManager,
                              UserCodecGenerator userCodecGenerator, ServerLicensePropertiesService serverLicensePropertiesService,
                              UserIdManager userIdManager, LdapAuthenticationManager ldapAuthenticationManager) throws PropNodeStoreException {

        ValidationUtils.checkNull(serverLicensePropertiesService, "license properties service is null");
        ValidationUtils.checkNull(configStore, "configStore is null");
        ValidationUtils.checkNull(userManager, "userManager is null");
        ValidationUtils.checkNull(userCodecGenerator, "userCodecGenerator is null");
        ValidationUtils.checkNull(userIdManager, "userIdManager is null");
        ValidationUtils.checkNull(ldapAuthenticationManager, "ldapAuthenticationManager is null");

        this.configStore = configStore;
        this.userManager = userManager;
        this.userCodecGenerator = userCodecGenerator;
        this.serverLicensePropertiesService = serverLicensePropertiesService;
        this.userIdManager = userIdManager;
        this.ldapAuthenticationManager = ldapAuthenticationManager;

        this.sessionValidationScheduler = StrictSingleScheduledTaskExecutor.newInstance
            (new FixedNameThreadFactory(this.getClass().getSimpleName()));

        // readConfig writes fields guarded by stateLock, so it is called under that lock even
        // during construction.
        synchronized (stateLock) {
            readConfig();
        }
    }

    @Override
    public void init() {
        // The first delay is the time left until the next whole minute, so every sweep lands on a
        // minute boundary. For example, at 10:15:42.300 the target is 10:16:00 and the delay is
        // 17700 ms.
        synchronized (stateLock) {
            // A scheduler that triggers every minute to check the active sessions and monitor their state.
            sessionValidationScheduler.scheduleAtFixedRate(this::logoutExpiredWebSessionsAndUpdateSessionInfo,
                ChronoUnit.MILLIS.between(LocalTime.now(), LocalTime.now().plusMinutes(1).truncatedTo(ChronoUnit.MINUTES)),
                ONE_MINUTE_IN_MILLIS, TimeUnit.MILLISECONDS, true);

            // cleanup timeout intervals for removed users
            boolean changed = false;

            // Drops saved per-user overrides whose user no longer exists. The store is rewritten
            // only if at least one entry was removed.
            Iterator<String> iter = userSessionTimeoutIntervalMap.keySet().iterator();

            while (iter.hasNext()) {
                String username = iter.next();

                if (!userManager.hasUser(username)) {
                    iter.remove();
                    changed = true;
                }
            }

            if (changed) {
                writeConfigNoError();
            }
        }

        // Shiro's stop and expiration callbacks are what take Java client sessions out of
        // sessionRecordMap, so this registration is required for the session count and the record
        // map to shrink.
        getShiroSessionManager().getSessionListeners().add(shiroSessionListener);
        userManager.addUserManagerListener(userManagerListener);
        // This is only Shiro's default for sessions that have no timeout of their own; login
        // overrides it on each tracked session.
        getShiroSessionManager().setGlobalSessionTimeout(SHIRO_GLOBAL_SESSION_TIMEOUT_MILLIS);
        getShiroSessionManager().setSessionValidationInterval(SHIRO_SESSION_VALIDATION_INTERVAL_MILLIS);
    }

    /**
     * Only the first call does the teardown. It detaches the listeners and stops the sweep before
     * calling waitForShutdown on the synchronizer.
     */
    public void close() {
        if (shutdown.shutdown()) {
            getShiroSessionManager().getSessionListeners().remove(shiroSessionListener);
            userManager.removeUserManagerListener(userManagerListener);

            sessionValidationScheduler.shutdown();

            shutdown.waitForShutdown();
        }
    }

    @Override
    public void addSessionListener(SessionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Most public methods follow this pattern: acquire up front, reject the call when acquire
        // fails, and release in finally. Each successful acquire needs exactly one matching
        // release, because close waits on the same synchronizer.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            sessionListenerEventDispatcher.addListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void removeSessionListener(SessionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            sessionListenerEventDispatcher.removeListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public SessionInfo getSessionInfo(SessionId sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            SessionRecord sessionRecord;

            synchronized (stateLock) {
                sessionRecord = sessionRecordMap.get(sessionId);
            }

            return (sessionRecord != null) ? sessionRecord.getSessionInfo() : null;

        } finally {
            shutdown.release();
        }
    }

    @Override
    public List<SessionInfo> getSessionInfos() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            List<SessionRecord> sessionRecords;

            synchronized (stateLock) {
                // The records are copied under the lock and turned into SessionInfo objects
                // afterwards, so no Shiro session call is made while stateLock is held.
                sessionRecords = new ArrayList<>(sessionRecordMap.values());
            }

            return sessionRecords.stream().map(SessionRecord::getSessionInfo).collect(Collectors.toList());

        } finally {
            shutdown.release();
        }
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<SessionManagerState, SessionEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                //noinspection unchecked
                oobEventDispatcher.addListener((ReplicableListener) listener);
            }

        } finally {
            shutdown.release();
        }
    }

    public void removeOobReplicableListener(ReplicableListener<SessionManagerState, SessionEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                //noinspection unchecked
                oobEventDispatcher.removeListener((ReplicableListener) listener);
            }

        } finally {
            shutdown.release();
        }
    }

    @Override
    public ReplicableState<SessionManagerState> getOobReplicableState() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            List<SessionRecord> sessionRecords;
            int sequenceNumber;
            long globalSessionTimeoutInterval;
            Map<String, Long> userSessionTimeoutIntervalMap;

            synchronized (stateLock) {
                sessionRecords = new ArrayList<>(this.sessionRecordMap.values());
                sequenceNumber = nextSequenceNumber++;
                globalSessionTimeoutInterval = this.globalSessionTimeoutInterval;
                userSessionTimeoutIntervalMap = new HashMap<>(this.userSessionTimeoutIntervalMap);
            }

            return new ReplicableState<>(sequenceNumber, new SessionManagerState(
                sessionRecords.stream().map(SessionRecord::getSessionInfo).collect(Collectors.toList()),
                globalSessionTimeoutInterval, userSessionTimeoutIntervalMap));

        } finally {
            shutdown.release();
        }
    }

    /**
     * Registers the listener and copies the state in the same locked block. No update can
     * therefore be numbered between this snapshot and the first update the listener can receive.
     */
    public ReplicableState<SessionManagerState> getOobReplicableState(ReplicableListener<SessionManagerState, SessionEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            List<SessionRecord> sessionRecords;
            int sequenceNumber;
            long globalSessionTimeoutInterval;
            Map<String, Long> userSessionTimeoutIntervalMap;

            synchronized (stateLock) {
                //noinspection unchecked
                oobEventDispatcher.addListener((ReplicableListener) listener);
                sessionRecords = new ArrayList<>(this.sessionRecordMap.values());
                sequenceNumber = nextSequenceNumber++;
                globalSessionTimeoutInterval = this.globalSessionTimeoutInterval;
                userSessionTimeoutIntervalMap = new HashMap<>(this.userSessionTimeoutIntervalMap);
            }


            return new ReplicableState<>(sequenceNumber, new SessionManagerState(
                sessionRecords.stream().map(SessionRecord::getSessionInfo).collect(Collectors.toList()),
                globalSessionTimeoutInterval, userSessionTimeoutIntervalMap));

        } finally {
            shutdown.release();
        }
    }

    /**
     * In-band listeners get the same update events as out-of-band ones, and also receive the state
     * events from requestIbReplicableState.
     */
    public void addIbReplicableListener(ReplicableListener<SessionManagerState, SessionEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                //noinspection unchecked
                ibEventDispatcher.addListener((ReplicableListener) listener);
            }
        } finally {
            shutdown.release();
        }
    }

    public void removeIbReplicableListener(ReplicableListener<SessionManagerState, SessionEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                //noinspection unchecked
                ibEventDispatcher.removeListener((ReplicableListener) listener);
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * Does not return the snapshot. It is queued as a numbered state event and delivered to every
     * in-band listener.
     */
    public void requestIbReplicableState() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                fireReplicableStateEvent();
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * Adds the listener and queues a snapshot in one locked step. The snapshot's sequence number
     * lets the listener tell which earlier updates it already covers.
     */
    public void requestIbReplicableState(ReplicableListener<SessionManagerState, SessionEvent> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                //noinspection unchecked
                ibEventDispatcher.addListener((ReplicableListener) listener);
                fireReplicableStateEvent();
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void login(SessionId sessionId, LoginParameters loginParameters, String connectionId) throws LoginException {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        if (loginParameters == null) {
            throw new IllegalArgumentException("loginParameters is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            Subject subject = new Subject.Builder().sessionId(sessionId.getSessionIdString()).buildSubject();
            AuthenticationToken authenticationToken = getAuthenticationToken(loginParameters, sessionId);
            login(subject, authenticationToken, SessionInfo.SessionType.JAVA_CLIENT, null, connectionId);

        } finally {
            shutdown.release();
        }
    }

    /**
     * Web client entry point. The access token is required; it is stored for the session and later
     * checked by validateSession, refreshAccessToken and stopSession(String).
     */
    @Override
    public void loginWeb(final Subject subject, final AuthenticationToken authenticationToken,
                         final String accessToken, String connectionId) throws LoginException {

        ValidationUtils.checkNull(subject, "subject is null");
        ValidationUtils.checkNull(authenticationToken, "authenticationToken is null");
        ValidationUtils.checkNull(accessToken, "accessToken is null");

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            login(subject, authenticationToken, SessionInfo.SessionType.WEB, accessToken, connectionId);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Shared login path. The order of steps matters: Shiro authenticates first, then the session
     * limit is checked for Java clients only, then the record is stored and events are fired. Web
     * logins do not count against the limit.
     */
    private void login(Subject subject, AuthenticationToken authenticationToken, SessionInfo.SessionType sessionType,
                       String accessToken, String connectionId) throws LoginException {

        ValidationUtils.checkNull(subject, "Subject is null");
        ValidationUtils.checkNull(authenticationToken, "authenticationToken is null");
        ValidationUtils.checkNull(sessionType, "sessionType is null");

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            String username = authenticationToken.getPrincipal().toString();

            Session session = subject.getSession();

            // A subject that is already authenticated is rejected before any login attempt, so one
            // Shiro session cannot be counted twice.
            if (subject.isAuthenticated()) {
                throw new LoginException("already logged in");
            }

            LOGGER.info("attempting login for: " + username);

            // Records whether Shiro accepted the credentials, so that the failure path logs the
            // subject out only when a Shiro login actually happened.
            boolean loggedIn = false;

            // attempt login
            try {
                try {
                    subject.login(authenticationToken);
                    loggedIn = true;
                } catch (AuthenticationException ae) {
                    throw new LoginException("authentication failed for: " + username, ae);
                }

                if (sessionType == SessionInfo.SessionType.JAVA_CLIENT) {
                    // avoid session queueing logins to ensure we never go above the login limit
                    synchronized (loginLock) {
                        // Shiro has already accepted the credentials at this point. With a
                        // multi-user license the limit is 10, so the eleventh concurrent Java
                        // client is refused; with a single-user license the second one is. Either
                        // way the catch below logs the subject out again.
                        if (javaClientSessionCount >= getMaxJavaClientSessionsLimit()) {
                            throw new LoginException(new GenericLoginException(
                                String.format("The maximum number of login sessions (%s) has been reached.",
                                    getMaxJavaClientSessionsLimit()
                                )));
                        }

                        LOGGER.info("login successful for: " + username);
                        javaClientSessionCount++;
                    }
                }

            } catch (LoginException le) {
                // A LoginException from authentication or from the limit is rethrown unchanged.
                // Any other exception is logged and wrapped in a new LoginException.
                LOGGER.info("login failed for: " + username);

                if (loggedIn) {
                    subject.logout();
                }

                throw le;

            } catch (Exception e) {
                LOGGER.error("unexpected login error for: " + username, e);
                throw new LoginException("login failed for: " + username, e);
            }

            Role role = SessionUtils.getRoleOrNull(subject);
            // The codec is built from the username and the raw credentials and goes into the
            // replicated SESSION_STARTED event. registerSession builds its own codec from the same
            // inputs for the local event.
            Codec codec = userCodecGenerator.generate(username, getCredentials(authenticationToken));
            // The id is read from the subject's session as it stands after login, not taken from
            // the caller's SessionId.
            SessionId sessionId = new SessionId(subject.getSession().getId().toString());
            SessionInfo sessionInfo = new SessionInfo(sessionId, username, role, System.currentTimeMillis(),
                sessionType, connectionId, null, null);

            boolean previouslyLoggedIn = false;

            // If subject is not previously added, add it.
            synchronized (stateLock) {
                Long userSessionTimeout = userSessionTimeoutIntervalMap.get(username);
                // A user override wins over the global value. For example, an override of 300000
                // applies even when the global interval is 900000; with no override, 900000
                // applies.
                long effectiveSessionTimeout = (userSessionTimeout != null) ? userSessionTimeout : globalSessionTimeoutInterval;

                // The timeout is applied through the executor so the Shiro session is not called
                // while stateLock is held. Web sessions get -1 so Shiro never expires them, and a
                // touch so that their last access time starts at login, which is what the minute
                // sweep compares.
                if (sessionType == SessionInfo.SessionType.JAVA_CLIENT) {
                    eventSerializingExecutor.execute(() -> session.setTimeout(effectiveSessionTimeout));
                } else if (sessionType == SessionInfo.SessionType.WEB) {
                    eventSerializingExecutor.execute(() -> {
                        session.setTimeout(-1);
                        session.touch();
                    });
                }

                // If the id is already tracked, the existing record is kept and no event is fired,
                // so a repeated login cannot produce a second SESSION_STARTED event for the same
                // session.
                if (!sessionRecordMap.containsKey(sessionId)) {
                    // The record stores the raw per-user override, which may be null, not the
                    // effective value. A later global change can then tell which sessions follow
                    // the global interval.
                    SessionRecord sessionRecord = new SessionRecord(sessionId, session, username, role,
                        userSessionTimeout, sessionType, connectionId, null, null);

                    sessionRecordMap.put(sessionId, sessionRecord);

                    // Generates a session event
                    SessionEvent sessionEvent = new SessionEvent(SessionEvent.Type.SESSION_STARTED,
                        sessionInfo, codec, null, null, null);

                    fireReplicableUpdateEvent(() -> sessionEvent);

                } else {
                    previouslyLoggedIn = true;
                }
            }

            // Local listener events are fired only for newly stored sessions, and only after
            // stateLock has been released.
            if (!previouslyLoggedIn) {
                // Generates a session event for that session only if it was not previously
                // added to the session list.
                // Otherwise there will be duplicate entries for the same session.

                // Web client logins also update the sessionIdToAccessTokenMap
                if (sessionType == SessionInfo.SessionType.JAVA_CLIENT) {
                    registerSession(sessionInfo, authenticationToken);
                } else if (sessionType == SessionInfo.SessionType.WEB) {
                    registerWebSession(sessionInfo, authenticationToken, accessToken);
                }

            }

        } finally {
            shutdown.release();
        }
    }

    /**
     * Registers a web session and puts the mapping (sessionId --> accessToken)
     * in sessionIdToAccessTokenMap so that later can be used to validate the activity of the
     * associated session.
     *
     * @param sessionInfo         {@link SessionInfo}
     * @param authenticationToken {@link AuthenticationToken}
     * @param accessToken         access token of the web session
     */
    private void registerWebSession(SessionInfo sessionInfo, AuthenticationToken authenticationToken, String accessToken) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            // The token is stored before the start event is queued, so validateSession accepts the
            // session as soon as listeners could learn of it.
            synchronized (stateLock) {
                // Supposed to always be non-null since web login
                sessionIdToAccessTokenMap.put(sessionInfo.getSessionId(), accessToken);
            }

            registerSession(sessionInfo, authenticationToken);
        } finally {
            shutdown.release();
        }
    }


    /**
     * Fires a new session event informing that a session has been started.
     *
     * @param sessionInfo         {@link SessionInfo} of new session
     * @param authenticationToken Attributtes for the authentication token (credentials...)
     */
    private void registerSession(SessionInfo sessionInfo, AuthenticationToken authenticationToken) {
        // Builds a fresh codec and queues the local SESSION_STARTED event. Replicated listeners
        // have already been sent their own start event by login.
        Codec codec = userCodecGenerator.generate(authenticationToken.getPrincipal().toString(),
            getCredentials(authenticationToken));

        SessionEvent sessionEvent = new SessionEvent(SessionEvent.Type.SESSION_STARTED, sessionInfo,
            codec, null, null, null);

        fireSessionEvent(() -> sessionEvent);
        syncListeners();
    }

    private String getCredentials(AuthenticationToken authenticationToken) {
        ValidationUtils.checkNull(authenticationToken);

        // A password token's char array becomes a String. Any other token type uses the toString
        // of its credentials.
        if (authenticationToken instanceof UsernamePasswordToken) {
            return new String(((UsernamePasswordToken) authenticationToken).getPassword());
        }

        return authenticationToken.getCredentials().toString();
    }

    private void unregisterSession(SessionInfo sessionInfo) {
        ValidationUtils.checkNull(sessionInfo);

        // Generates a session event
        SessionEvent sessionEvent = new SessionEvent(SessionEvent.Type.SESSION_STOPPED, sessionInfo,
            null, null, sessionInfo.getUsername(), null);
        fireSessionEvent(() -> sessionEvent);
        syncListeners();
    }

    private void syncListeners() {
        sessionListenerEventDispatcher.syncListeners();
    }

    @Override
    public void logout(SessionId sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            Subject subject = new Subject.Builder().sessionId(sessionId.getSessionIdString()).buildSubject();

            // session is stopped and removed from the session list when shiro calls SessionListener.onStop()
            subject.getSession().setAttribute(LOGOUT_BY_FIELD, LogoutSource.SELF.getDisplayName());
            subject.getSession().setAttribute(LOGOUT_DESCRIPTION, "Self Logged out.");
            subject.logout();

        } finally {
            shutdown.release();
        }
    }

    /**
     * Removes a web session from the sessionRecordMap and
     * from the sessionIdToAccessTokenMap.
     *
     * @param sessionId to be removed
     * @throws InvalidSessionIdException - Generated when the provided session ID does not match the session record exists
     */
    private void logoutWebClient(SessionId sessionId) throws InvalidSessionIdException {
        // Throws InvalidSessionIdException when no record exists, so a second logout for the same
        // id fails. The session leaves both maps and the replicated event is queued in one locked
        // step; stopping the Shiro session and the local event come after the lock is released.
        ValidationUtils.checkNull(sessionId);

        boolean removed = false;
        SessionRecord sessionRecord;

        synchronized (stateLock) {
            if (!sessionRecordMap.containsKey(sessionId) || sessionRecordMap.get(sessionId) == null) {
                // Log that the session has been not found
                LOGGER.warn(String.format("Invalid session id %s found while logout session", sessionId));
                throw new InvalidSessionIdException("Invalid Session ID ", sessionId.getSessionIdString());
            }
            sessionRecord = sessionRecordMap.remove(sessionId);
            sessionIdToAccessTokenMap.remove(sessionId);

            if (sessionRecord != null && sessionRecord.getSession() != null) {
                removed = true;
                SessionInfo stoppedSessionInfo = sessionRecord.getSessionInfo();
                // The event uses the record as stored, so any logout source and description that
                // the caller put into the map first travel with it.
                fireReplicableUpdateEvent(() ->
                    new SessionEvent(SessionEvent.Type.SESSION_STOPPED, stoppedSessionInfo, null, null, null, null));
            }
        }

        // When Shiro reports this stop through onStop, the record is already gone, so
        // removeSession finds nothing and does not decrement the Java client count for a web
        // session.
        if (removed) {
            // Stop and unregister session
            sessionRecord.getSession().stop();
            unregisterSession(sessionRecord.getSessionInfo());
        }
    }

    /**
     * Finds expired web sessions and stops them to logout the user.
     * For all other sessions an update message is sent with the last access time info.
     */
    private void logoutExpiredWebSessionsAndUpdateSessionInfo() {
        // Works in two phases. Under the lock it copies the records, reads the clock once and
        // works out each session's effective timeout. Outside the lock it reads last access times,
        // fires LAST_ACCESS_TIME_UPDATED for every session it keeps, and collects the web sessions
        // that have expired.
        Set<SessionId> sessionIdsToBeLogout = new HashSet<>();
        Map<SessionId, Long> sessionTimeoutIntervalMap = new HashMap<>();
        Map<SessionId, SessionRecord> sessionIdSessionRecordMap;
        long currentTime;

        synchronized (stateLock) {
            sessionIdSessionRecordMap = new HashMap<>(sessionRecordMap);
            currentTime = System.currentTimeMillis();

            sessionRecordMap.forEach((sessionId, sessionRecord) -> {
                Long sessionTimeout = sessionRecord.getUserSessionTimeout();
                sessionTimeout = sessionTimeout == null ? globalSessionTimeoutInterval : sessionTimeout;
                sessionTimeoutIntervalMap.put(sessionId, sessionTimeout);
            });
        }

        sessionIdSessionRecordMap.forEach((sessionId, sessionRecord) -> {
            SessionInfo sessionInfo = sessionRecord.getSessionInfo();
            Long sessionTimeout = sessionTimeoutIntervalMap.get(sessionId);
            Long lastAccessTime;
            // 900000 is used only for an id with no computed timeout, and matches the initial
            // global default.
            sessionTimeout = sessionTimeout == null ? 900000L : sessionTimeout;
            lastAccessTime = sessionInfo.getLastAccessTime();

            // If the web token expires mark as an expired token to be logged out.
            if (sessionRecord.getSessionType() == SessionInfo.SessionType.WEB
                && (lastAccessTime == null || currentTime - lastAccessTime > sessionTimeout)) {
                sessionIdsToBeLogout.add(sessionId);
            } else {
                SessionEvent sessionEvent = new SessionEvent(SessionEvent.Type.LAST_ACCESS_TIME_UPDATED, sessionInfo,
                    null, null, sessionRecord.getUsername(), null);
                fireSessionEvent(() -> sessionEvent);
            }

        });

        // Each expired session is marked SERVER and "Session Expired." before logout. If its
        // record disappeared in the meantime, logoutWebClient throws; the error is logged and the
        // remaining sessions are still handled.
        sessionIdsToBeLogout.forEach(sessionId -> {
            try {
                synchronized (stateLock) {
                    SessionRecord sessionRecord = sessionRecordMap.get(sessionId);
                    if (sessionRecord != null) {
                        // Set the logout source and description to the session record
                        sessionRecordMap.put(sessionId,
                            sessionRecord.setLogoutSourceAndDescription(LogoutSource.SERVER, "Session Expired."));
                    }
                }
                logoutWebClient(sessionId);
            } catch (Exception e) {
                LOGGER.error(String.format("Unable to logout the session after expiration : %s", sessionId), e);
            }
        });
    }

    /**
     * Update the associated access token's value.
     *
     * @param sessionId        Session ID that the token is associated with
     * @param oldAccessToken   Old access token's value
     * @param newAccessToken   Current access token's value
     */
    @Override
    public void refreshAccessToken(SessionId sessionId, String oldAccessToken, String newAccessToken) {
        // Replaces the token only when the stored token equals oldAccessToken. An unknown session
        // or a token mismatch leaves the mapping as it was and only logs a warning.
        ValidationUtils.checkNull(sessionId);
        ValidationUtils.checkEmptyString(oldAccessToken);
        ValidationUtils.checkEmptyString(newAccessToken);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {

            synchronized (stateLock) {
                if (sessionIdToAccessTokenMap.containsKey(sessionId) &&
                    sessionIdToAccessTokenMap.get(sessionId).equals(oldAccessToken)) {
                    sessionIdToAccessTokenMap.put(sessionId, newAccessToken);
                } else {
                    LOGGER.warn(String.format("Unable to update access token because the old token is not exist for session : %s", sessionId));
                }
            }

        } finally {
            shutdown.release();
        }
    }

    @Override
    public boolean validateSession(Subject subject) {
        ValidationUtils.checkNull(subject);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {

                SessionId sessionId = new SessionId(subject.getSession().getId().toString());

                if (sessionIdToAccessTokenMap.containsKey(sessionId)) {
                    // That is to set back the last access time as current time
                    subject.getSession().touch();
                    return true;
                } else {
                    // If the access token is not found, then the token is not valid
                    return false;
                }
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public long getGlobalSessionTimeoutInterval() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                return globalSessionTimeoutInterval;
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void setGlobalSessionTimeoutInterval(long interval) {
        // Negative values are rejected, and values under one minute are raised to 60000, so a
        // request of 0 stores 60000. Setting the current value again does nothing: nothing is
        // saved and no event is fired.
        if (interval < 0) {
            throw new IllegalArgumentException("interval is negative");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            final long adjustedInterval = interval < ONE_MINUTE_IN_MILLIS ? ONE_MINUTE_IN_MILLIS : interval;

            synchronized (stateLock) {
                // On a change the new value is saved and the replicated update is queued. Then
                // Java client sessions without an override get the new timeout, and finally the
                // local event is queued.
                if (this.globalSessionTimeoutInterval != adjustedInterval) {
                    this.globalSessionTimeoutInterval = adjustedInterval;
                    writeConfigNoError();

                    SessionEvent event = new SessionEvent(SessionEvent.Type.GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED,
                        null, null, adjustedInterval, null, null);

                    fireReplicableUpdateEvent(() -> event);

                    for (SessionRecord sessionRecord : sessionRecordMap.values()) {
                        // java client sessions get their timeout reset when changing back to global
                        // (they are already set for users with a specific timeout)
                        // note that we don't need to worry about web client sessions because they do not timeout
                        if (sessionRecord.getUserSessionTimeout() == null &&
                            sessionRecord.getSessionType() == SessionInfo.SessionType.JAVA_CLIENT) {
                            eventSerializingExecutor.execute(() -> sessionRecord.getSession().setTimeout(adjustedInterval));
                        }
                    }

                    fireSessionEvent(() -> event);
                }
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public Long getUserSessionTimeoutInterval(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                return userSessionTimeoutIntervalMap.get(username);
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void setUserSessionTimeoutInterval(String username, Long interval) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            // check if user exists
            if (userManager.hasUser(username)) {
                setUserSessionTimeoutIntervalInternal(username, interval);
            }

        } finally {
            shutdown.release();
        }
    }

    /**
     * Used when the license changes to single-user. Admin Java client sessions and all web
     * sessions stay open.
     */
    private void closeAllNonAdminRoleJavaClientSessions() {
        closeSessions(
            sessionRecord -> !Role.ADMIN.equals(sessionRecord.getRole()) &&
                sessionRecord.getSessionType() == SessionInfo.SessionType.JAVA_CLIENT,
            "User logged out due to license changed to single user license."
        );
    }

    private void closeAllJavaClientSessions() {
        closeSessions(
            sessionRecord -> sessionRecord.getSessionType() == SessionInfo.SessionType.JAVA_CLIENT,
            "User has been logged out due to license changed."
        );
    }

    /**
     * Marks each matching session as a SERVER logout with the given description while holding the
     * lock, then stops the sessions outside it. Their records are removed later by onStop, which
     * picks up these attributes.
     */
    private void closeSessions(Predicate<SessionRecord> filter, String logoutDescription) {
        List<Session> sessions = new ArrayList<>();

        synchronized (stateLock) {
            sessionRecordMap.values().stream()
                .filter(filter)
                .forEach(sessionRecord -> {
                    sessionRecord.getSession().setAttribute(LOGOUT_BY_FIELD, LogoutSource.SERVER.getDisplayName());
                    sessionRecord.getSession().setAttribute(LOGOUT_DESCRIPTION, logoutDescription);
                    sessions.add(sessionRecord.getSession());
                });
        }

        sessions.stream().forEach(Session::stop);
    }

    /**
     * put and remove return the previous value, so comparing it with the new one detects a call
     * that changes nothing. For example, setting 300000 when 300000 is already stored, or clearing
     * a user with no override, writes nothing and fires no event.
     */
    private void setUserSessionTimeoutIntervalInternal(String username, Long interval) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        synchronized (stateLock) {
            Long oldInterval = interval == null ?
                userSessionTimeoutIntervalMap.remove(username) : userSessionTimeoutIntervalMap.put(username, interval);

            if (!Objects.equals(interval, oldInterval)) {
                writeConfigNoError();

                SessionEvent event = new SessionEvent(SessionEvent.Type.USER_SESSION_TIMEOUT_INTERVAL_CHANGED,
                    null, null, null, username, interval);

                // Affected records store the raw override. Their Java client sessions get the
                // effective timeout, so clearing an override with a global of 900000 sets them to
                // 900000, while web sessions keep their -1.
                long effectiveInterval = (interval != null) ? interval : globalSessionTimeoutInterval;

                sessionRecordMap.entrySet().forEach(entry -> {
                    SessionRecord sessionRecord = entry.getValue();

                    if (sessionRecord.getUsername().equals(username)) {
                        SessionRecord updatedSessionRecord = sessionRecord.setUserSessionTimeout(interval);
                        entry.setValue(updatedSessionRecord);
                        if (sessionRecord.getSessionType() == SessionInfo.SessionType.JAVA_CLIENT) {
                            eventSerializingExecutor.execute(() -> updatedSessionRecord.getSession().setTimeout(effectiveInterval));
                        }
                    }
                });

                // The replicated update is queued before the local event, so both are numbered and
                // submitted under the same lock.
                fireReplicableUpdateEvent(() -> event);
                fireSessionEvent(() -> event);
            }
        }
    }

    /**
     * Replaces only the records whose role actually differs, and fires one replicated and one
     * local SESSION_INFO_CHANGED event for each changed session. A user with no sessions produces
     * no events.
     */
    private void setRole(String username, Role role) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (role == null) {
            throw new IllegalArgumentException("role is null");
        }

        List<SessionEvent> events = new ArrayList<>();

        synchronized (stateLock) {
            sessionRecordMap.entrySet().forEach(entry -> {
                SessionRecord sessionRecord = entry.getValue();

                if (sessionRecord.getUsername().equals(username)) {
                    if (!sessionRecord.getRole().equals(role)) {
                        SessionRecord updatedSessionRecord = sessionRecord.setRole(role);
                        entry.setValue(updatedSessionRecord);

                        Supplier<SessionEvent> eventSupplier = () ->
                            new SessionEvent(SessionEvent.Type.SESSION_INFO_CHANGED, updatedSessionRecord.getSessionInfo(),
                                null, null, null, null);

                        fireReplicableUpdateEvent(eventSupplier);
                        fireSessionEvent(eventSupplier);
                    }
                }
            });
        }
    }

    /**
     * Returns a copy, so callers cannot change the guarded map. Unlike most public methods, it
     * does not go through the shutdown synchronizer.
     */
    @Override
    public Map<String, Long> getUserSessionTimeoutIntervalMap() {
        synchronized (stateLock) {
            return new HashMap<>(userSessionTimeoutIntervalMap);
        }
    }

    /**
     * The supplier runs on the executor, so an event built inside it reflects session state at
     * dispatch time rather than at the moment of the call.
     */
    private void fireSessionEvent(Supplier<SessionEvent> sessionEventSupplier) {
        eventSerializingExecutor.execute(() -> sessionListenerEventDispatcher
            .getDispatchingProxy().sessionEvent(sessionEventSupplier.get()));
    }


    /**
     * Callers must hold stateLock, because the sequence number is taken here. Numbering at call
     * time keeps the numbers in the order of the state changes, even though the event itself is
     * built later on the executor. The same event goes to both listener groups.
     */
    private void fireReplicableUpdateEvent(Supplier<SessionEvent> sessionEventSupplier) {
        if (sessionEventSupplier == null) {
            throw new IllegalArgumentException("sessionEventSupplier is null");
        }

        int sequenceNumber = nextSequenceNumber++;

        eventSerializingExecutor.execute(() -> {
            ReplicableEvent<SessionManagerState, SessionEvent> event = ReplicableEvent.createUpdateEvent(
                sequenceNumber, sessionEventSupplier.get());

            oobEventDispatcher.getDispatchingProxy().replicableEvent(event);
            ibEventDispatcher.getDispatchingProxy().replicableEvent(event);
        });
    }

    /**
     * Callers must hold stateLock. The records, counter and timeouts are copied now, but the
     * SessionInfo objects are built on the executor, so last access times are read at dispatch.
     * Only in-band listeners receive the result.
     */
    private void fireReplicableStateEvent() {
        List<SessionRecord> sessionRecords = new ArrayList<>(this.sessionRecordMap.values());

        int sequenceNumber = nextSequenceNumber++;
        long globalSessionTimeoutInterval = this.globalSessionTimeoutInterval;
        Map<String, Long> userSessionTimeoutIntervalMap = new HashMap<>(this.userSessionTimeoutIntervalMap);

        eventSerializingExecutor.execute(() -> {
            ReplicableEvent<SessionManagerState, SessionEvent> event = ReplicableEvent.createStateEvent(sequenceNumber,
                new SessionManagerState(
                    sessionRecords.stream().map(SessionRecord::getSessionInfo).collect(Collectors.toList()),
                    globalSessionTimeoutInterval, userSessionTimeoutIntervalMap));

            ibEventDispatcher.getDispatchingProxy().replicableEvent(event);
        });
    }

    /**
     * Removes a session from the session list and generates the corresponding event.
     *
     * @param sessionId         Session id
     * @param logoutSource      Logout source of the session {@link LogoutSource}
     * @param logoutDescription Logout description of the session
     * @return true if session has been removed successfully otherwise false
     */
    private boolean removeSession(SessionId sessionId, LogoutSource logoutSource, String logoutDescription) {
        SessionRecord sessionRecord;
        boolean removed;

        synchronized (stateLock) {
            sessionRecord = sessionRecordMap.remove(sessionId);
            if (sessionRecord != null) {
                sessionRecord = sessionRecord.setLogoutSourceAndDescription(logoutSource, logoutDescription);
                SessionInfo sessionInfo = sessionRecord.getSessionInfo();
                fireReplicableUpdateEvent(() ->
                    new SessionEvent(SessionEvent.Type.SESSION_STOPPED, sessionInfo, null, null, null, null));
            }
        }

        if (sessionRecord != null) {
            synchronized (loginLock) {
                // The count is updated under loginLock, after stateLock has been released, so the
                // two locks are never held at the same time here.
                javaClientSessionCount--;
            }

            unregisterSession(sessionRecord.getSessionInfo());
        }

        removed = sessionRecord != null;
        return removed;
    }

    private static AbstractValidatingSessionManager getShiroSessionManager() {
        // Expects Shiro's configured security manager to be a SessionsSecurityManager whose
        // session manager is an AbstractValidatingSessionManager. Any other configuration throws
        // ClassCastException.
        SessionsSecurityManager securityManager = (SessionsSecurityManager) SecurityUtils.getSecurityManager();

        return (AbstractValidatingSessionManager) securityManager.getSessionManager();
    }

    private void readConfig() throws PropNodeStoreException {
        // Reads sessions/timeoutInterval and one timeoutInterval from each child of
        // sessions/users, lowercasing the child names. Without a sessions node the defaults stay
        // unchanged.
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                if (root.hasChild("sessions")) {
                    PropNode sessionsNode = root.getChild("sessions");
                    globalSessionTimeoutInterval = sessionsNode.getLong("timeoutInterval");
                    PropNode usersNode = sessionsNode.getChild("users");

                    for (PropNode userNode : usersNode) {
                        String username = userNode.getName().toLowerCase();
                        long userTimeout = userNode.getLong("timeoutInterval");
                        userSessionTimeoutIntervalMap.put(username, userTimeout);
                    }
                }

                return null;
            }
        });
    }

    private void writeConfig() throws PropNodeStoreException {
        // Replaces the whole sessions node on every write, so an override removed from memory also
        // disappears from the store.
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                PropNode sessionsNode = root.addOrReplaceChild("sessions");
                sessionsNode.putLong("timeoutInterval", globalSessionTimeoutInterval);
                PropNode usersNode = sessionsNode.addChild("users");

                for (Map.Entry<String, Long> entry : userSessionTimeoutIntervalMap.entrySet()) {
                    PropNode userNode = usersNode.addChild(entry.getKey());
                    userNode.putLong("timeoutInterval", entry.getValue());
                }

                return null;
            }
        });
    }

    /**
     * A failed save is only logged. The in-memory change stays in effect, and the next successful
     * write persists it.
     */
    private void writeConfigNoError() {
        try {
            writeConfig();
        } catch (Exception e) {
            LOGGER.error("failed to save session manager data", e);
        }
    }

    @Override
    public void stopSession(SessionId sessionId, LogoutSource logoutSource, String logoutDescription)
        throws InvalidSessionIdException {
        ValidationUtils.checkAllNull(sessionId, logoutSource, logoutDescription);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            synchronized (stateLock) {
                SessionRecord sessionRecord = sessionRecordMap.get(sessionId);

                if (sessionRecord == null) {
                    throw new InvalidSessionIdException("Invalid Session Id found", sessionId.getSessionIdString());
                }

                if (sessionRecord.getSessionType() == SessionInfo.SessionType.WEB) {
                    sessionRecordMap.put(sessionId,
                        sessionRecord.setLogoutSourceAndDescription(logoutSource, logoutDescription));
                    logoutWebClient(sessionId);
                } else {
                    // session is stopped and removed from the session list when shiro calls SessionListener.onStop()
                    eventSerializingExecutor.execute(() -> {
                        Session session = sessionRecord.getSession();
                        session.setAttribute(LOGOUT_BY_FIELD, logoutSource.getDisplayName());
                        session.setAttribute(LOGOUT_DESCRIPTION, logoutDescription);

                        session.stop();
                    });
                }
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * Stops the web client session associated with the given access token.
     *
     * @param authorizationToken access token of the web session
     * @throws InvalidSessionIdException Generated when the provided session ID does not match the session record exists
     */
    @Override
    public void stopSession(String authorizationToken)
        throws InvalidSessionIdException {
        ValidationUtils.checkEmptyString(authorizationToken, "authorization token is null.");

        if (!shutdown.acquire()) {
            throw new IllegalStateException("session manager is closed");
        }

        try {
            SessionId sessionId = null;

            synchronized (stateLock) {

                for (Map.Entry<SessionId, String> sessionIdToAccessTokenEntry : sessionIdToAccessTokenMap.entrySet()) {
                    if (sessionIdToAccessTokenEntry.getValue().equals(authorizationToken)) {
                        sessionId = sessionIdToAccessTokenEntry.getKey();
                        break;
                    }
                }

                if (sessionId == null) {
                    throw new IllegalStateException("The token id is found as invalid...");
                }

                SessionRecord sessionRecord = sessionRecordMap.get(sessionId);

                if (sessionRecord != null) {
                    // Set the logout source and description to the session record
                    sessionRecord = sessionRecord.setLogoutSourceAndDescription(LogoutSource.SELF, "Self Logged out.");
                    sessionRecordMap.put(sessionId, sessionRecord);
                }
            }

            logoutWebClient(sessionId);

        } finally {
            shutdown.release();
        }
    }

    /**
     * Keeps sessions in step with user changes. A removed user loses their override, and then each
     * of their sessions is stopped as a SERVER logout; the ids are collected under the lock and
     * the sessions stopped outside it, and failures are only logged. A role change is copied onto
     * the user's records.
     */
    private class UserManagerListenerImpl implements UserManagerListener {

        @Override
        public void userManagerEvent(UserManagerEvent event) {
            switch (event.getType()) {
                case USER_REMOVED:
                    setUserSessionTimeoutIntervalInternal(event.getUsername(), null);

                    final String username = event.getUsername();
                    List<SessionId> sessionIds;

                    synchronized (stateLock) {
                        sessionIds = sessionRecordMap.values().stream()
                            .filter(sessionRecord -> sessionRecord.getUsername().equals(username))
                            .map(SessionRecord::getSessionId)
                            .collect(Collectors.toList());
                    }

                    sessionIds.forEach(sessionId -> {
                        try {
                            stopSession(sessionId, LogoutSource.SERVER, "User has been removed.");
                        } catch (InvalidSessionIdException e) {
                            LOGGER.warn(String.format("unable to stop session [%s] of removed user %s",
                                sessionId, event.getUsername()));
                        }
                    });
                    break;

                case USER_ROLE_CHANGED:
                    setRole(event.getUsername(), event.getRole());
                    break;

                default:
                    break;
            }
        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            switch (event.getType()) {
                // Handles each user in the bulk event the same way as a single removal, one user
                // after another.
                case USERS_REMOVED:
                    for (UserInfo userInfo : event.getUserInfoList()) {
                        setUserSessionTimeoutIntervalInternal(userInfo.getUsername(), null);

                        final String username = userInfo.getUsername();
                        List<SessionId> sessionIds;

                        synchronized (stateLock) {
                            sessionIds = sessionRecordMap.values().stream()
                                .filter(sessionRecord -> sessionRecord.getUsername().equals(username))
                                .map(SessionRecord::getSessionId)
                                .collect(Collectors.toList());
                        }

                        sessionIds.forEach(sessionId -> {
                            try {
                                stopSession(sessionId, LogoutSource.SERVER, "User has been removed.");
                            } catch (InvalidSessionIdException e) {
                                LOGGER.warn(String.format("unable to stop session [%s] of removed user %s",
                                    sessionId, userInfo.getUsername()));
                            }
                        });
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Receives Shiro session callbacks. Starts are ignored, because records are created only by
     * login. Expiration and stop both go to removeSession.
     */
    private class ShiroSessionListener implements org.apache.shiro.session.SessionListener {

        @Override
        public void onStart(Session session) {
        }

        @Override
        public void onExpiration(Session session) {
            // Session ids in this class are strings, so the Shiro id is cast directly to String.
            SessionId sessionId = new SessionId((String) session.getId());

            if (!removeSession(sessionId, LogoutSource.SERVER, "Session Expired.")) {
                LOGGER.warn("received session expired event for unknown session: " + sessionId);
            }
        }

        @Override
        public void onStop(Session session) {
            SessionId sessionId = new SessionId((String) session.getId());
            Object logoutBy = session.getAttribute(LOGOUT_BY_FIELD);
            Object logoutDescription = session.getAttribute(LOGOUT_DESCRIPTION);

            LogoutSource logoutSourceEnum = LogoutSource.UNKNOWN;
            String logoutDescriptionString = "Unknown";

            // Both attributes must be present. A session that Shiro stops or invalidates on its
            // own has neither and is reported as UNKNOWN with "Unknown".
            if (logoutBy != null && logoutDescription != null) {
                logoutSourceEnum = LogoutSource.getEnumFromString((String) logoutBy);
                logoutDescriptionString = (String) logoutDescription;
            }

            if (!removeSession(sessionId, logoutSourceEnum, logoutDescriptionString)) {
                // might be stopped and removed from listener list if session is invalidated
                LOGGER.warn("received session stopped event for unknown session: " + sessionId);
            }
        }
    }

    /**
     * Immutable snapshot of one tracked session. Each set method returns a new record, and the
     * caller has to put it back into sessionRecordMap, as setRole and entry.setValue do, or the
     * change is lost. The id, session, username, role and type must be non-null; the timeout
     * override, connection id and logout fields may be null.
     */
    private static class SessionRecord {
        private final SessionId sessionId;
        private final Session session;
        private final String username;
        private final String connectionId;
        private final Role role;
        private final Long userSessionTimeout;
        private final SessionInfo.SessionType sessionType;
        private final LogoutSource logoutSource;
        private final String logoutDescription;

        SessionRecord(SessionId sessionId, Session session, String username, Role role, Long userSessionTimeout,
                      SessionInfo.SessionType sessionType, String connectionId, LogoutSource logoutSource,
                      String logoutDescription) {
            ValidationUtils.checkNull(sessionId, "sessionId is null");
            ValidationUtils.checkNull(session, "session is null");
            ValidationUtils.checkNull(username, "username is null");
            ValidationUtils.checkNull(role, "role is null");
            ValidationUtils.checkNull(sessionType, "sessionType is null");

            this.sessionId = sessionId;
            this.session = session;
            this.username = username;
            this.role = role;
            this.userSessionTimeout = userSessionTimeout;
            this.sessionType = sessionType;
            this.connectionId = connectionId;
            this.logoutSource = logoutSource;
            this.logoutDescription = logoutDescription;
        }

        SessionId getSessionId() {
            return sessionId;
        }

        Session getSession() {
            return session;
        }

        String getUsername() {
            return username;
        }

        Role getRole() {
            return role;
        }

        String getConnectionId() {
            return connectionId;
        }

        SessionRecord setRole(Role role) {
            if (role == null) {
                throw new IllegalArgumentException("role is null");
            }

            return new SessionRecord(sessionId, session, username, role, userSessionTimeout, sessionType, connectionId,
                logoutSource, logoutDescription);
        }

        /**
         * Reads the last access time from the live Shiro session on every call. If that read
         * fails, for example because the session is already stopped, the time is left null and a
         * warning is logged.
         */
        SessionInfo getSessionInfo() {
            Long lastAccessTime;

            try {
                Date lastAccessDate = session.getLastAccessTime();

                lastAccessTime = lastAccessDate.getTime();
            } catch (Exception e) {
                // It is possible to get access time exception when the session is destroyed by the server.
                LOGGER.warn(String.format("Unable to get last access time from session : %s", sessionId));
                lastAccessTime = null;
            }

            return new SessionInfo(sessionId, username, role, lastAccessTime, sessionType, connectionId,
                logoutSource, logoutDescription);
        }

        Long getUserSessionTimeout() {
            return userSessionTimeout;
        }

        SessionRecord setUserSessionTimeout(Long userSessionTimeout) {
            return new SessionRecord(sessionId, session, username, role, userSessionTimeout, sessionType, connectionId,
                logoutSource, logoutDescription);
        }

        SessionInfo.SessionType getSessionType() {
            return sessionType;
        }

        LogoutSource getLogoutSource() {
            return logoutSource;
        }

        /**
         * Returns a copy that carries the logout source and description; the record it was called
         * on is left unchanged.
         */
        SessionRecord setLogoutSourceAndDescription(LogoutSource logoutSource, String logoutDescription) {
            ValidationUtils.checkAllNull(logoutSource, logoutDescription);

            return new SessionRecord(sessionId, session, username, role, userSessionTimeout, sessionType, connectionId,
                logoutSource, logoutDescription);
        }

        String getLogoutDescription() {
            return logoutDescription;
        }
    }

    private int getMaxJavaClientSessionsLimit() {
        // A single-user license allows one Java client session; any other license allows ten.
        return serverLicensePropertiesService.getLicenseFeatures().isSingleUserLicense() ? 1 : 10;
    }

    @Override
    public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures,
                                         LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
        if (!newLicenseMiscProperties.isLicenseValid() || !newLicenseFeatures.equalsTechnologyModules(oldLicenseFeatures)) {
            closeAllJavaClientSessions();
        } else {
            // we only log out clients if we have changed from a multi-user license to a single user license.
            // changing from a multi-user license to another multi-user license with less than 10 user sessions
            // (the max number of java client sessions) would not require any session to be logged out
            if (!oldLicenseFeatures.isSingleUserLicense() && newLicenseFeatures.isSingleUserLicense()) {
                closeAllNonAdminRoleJavaClientSessions();
            }
        }
    }

    /**
     * TRADITIONAL parameters become a UsernamePasswordToken. Any other login type is treated as
     * Windows single sign-on and requires at least one LDAP configuration. The account is first
     * looked up by its SID; if found, the mapped account name must exist as a user. If not, the
     * lowercased Windows username must exist, be set up for LDAP, and have a search base that
     * contains the login's domain.
     */
    private AuthenticationToken getAuthenticationToken(LoginParameters loginParameters, SessionId sessionId)
        throws LoginException {
        ValidationUtils.checkNull(loginParameters);
        ValidationUtils.checkNull(sessionId);

        if (loginParameters.getLoginType() == LoginParameters.LoginType.TRADITIONAL) {
            UsernamePasswordLoginParameters usernamePassword = (UsernamePasswordLoginParameters) loginParameters;

            return new UsernamePasswordToken(
                usernamePassword.getUsername(), usernamePassword.getPassword());
        }

        if (userIdManager.getLdapProviderConfigMap().isEmpty() &&
            ldapAuthenticationManager.getLdapAuthenticationProperties().getBaseDNList().isEmpty()) {
            throw new LoginException(new GenericLoginException(
                "LDAP server is not added to LiveNX"));
        }

        WindowsDomainAccount windowsDomainAccount =
            ((WindowsLoginParameters) loginParameters).getWindowsDomainAccount();

        String userSid = windowsDomainAccount.getObjectSid();
        UserIdInfo userIdInfo = userIdManager.getUserMap().get(userSid);

        // Lowercased so the name matches the lowercased keys and user names used elsewhere in this
        // class.
        String userName = windowsDomainAccount.getUserName().toLowerCase();
        // Check if its user sid exist on the LDAP then check if the user name exist on LiveNX
        if (userIdInfo == null) {
            // Check if user exists in LiveNX.
            if (userManager.hasUser(userName)) {
                LdapAuthenticationUserProperties authenticationUserProperties =
                    ldapAuthenticationManager.getAuthenticationUserProperties(userName);

                if (authenticationUserProperties == null) {
                    throw new LoginException(new GenericLoginException(
                        String.format("The User (%s) is not added as LDAP user to LiveNX", userName)));
                }

                String searchBase = authenticationUserProperties.getAuthenticationMethodValue();
                List<String> existingUserDomainComponents = getDomainsFromSearchBase(searchBase);

                // Compares the domain against single components. A search base of
                // "OU=Staff,DC=corp,DC=example" gives corp and example, so a login domain of
                // "CORP" matches, while "corp.example" does not match any single component.
                if (!existingUserDomainComponents.contains(windowsDomainAccount.getDomain().toLowerCase())) {
                    LOGGER.warn(String.format(
                        "The (%s) domain of user (%s) doesn't match with the (%s) domain of the existing user.",
                        windowsDomainAccount.getDomain().toLowerCase(), userName,
                        String.join(".", existingUserDomainComponents)));
                    throw new LoginException(new GenericLoginException(String.format(
                        "The (%s) domain doesn't match with the domain of LDAP server added in LiveNX.", windowsDomainAccount.getDomain().toLowerCase())));
                }
            } else {
                throw new LoginException(
                    new GenericLoginException(String.format("User does not exist in LiveNX: %s", userName)));
            }
        } else {
            // Take the user name from LiveNX if its user sid exist, not from LDAP.
            userName = userIdInfo.getAccountName();

            // Check user exist on LiveNX.
            if (!userManager.hasUser(userName)) {
                throw new LoginException(
                    new GenericLoginException(String.format("User does not exist in LiveNX: %s", userName)));
            }
        }
        return new JavaClientSsoAuthenticationToken(userName, sessionId.getSessionIdString());
    }

    /**
     * Extracts the dc values of a search base. For "OU=Staff, DC=corp,DC=example", removing
     * commas, plus signs and whitespace gives "ou=staffdc=corpdc=example". Cutting at the first
     * "dc=" and splitting yields "", "corp" and "example", and the empty part is dropped. A search
     * base without "dc=" gives an empty list.
     */
    private List<String> getDomainsFromSearchBase(String searchBase) {
        ValidationUtils.checkEmptyString(searchBase);
        //Remove separators and spaces from base dn
        searchBase = searchBase.replaceAll("[,+ \\s]", "").toLowerCase();
        List<String> domainComponents = new ArrayList<>();
        //Start at the first domain component
        int dcIndex = searchBase.indexOf("dc=");
        if (dcIndex < 0) {
            return domainComponents;
        }
        String dcForming = searchBase.substring(dcIndex);
        //Split the domain component list
        String[] domainComponentsArray = dcForming.split("dc=");
        //Fill the domain components
        for (String domainComponent : domainComponentsArray) {
            if (!domainComponent.isEmpty()) {
                domainComponents.add(domainComponent);
            }
        }
        return domainComponents;
    }
}
