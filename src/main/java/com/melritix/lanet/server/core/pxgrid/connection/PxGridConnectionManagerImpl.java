/*
 * Keeps one managed pxGrid connection, built from a username, a password and a set of hosts stored
 * under the "ise" node of a PropNodeStore, and feeds its events to a session-storage manager. The
 * constructor loads the stored config and starts the connection. It then schedules a health check
 * every five minutes that rebuilds a dead connection, and a sync at each local midnight that
 * checks stored sessions against the sessions ISE reports as active. Most public calls take and
 * release the ShutdownSynchronizer so close() can refuse new calls. The connection and its
 * reconnection manager are read and replaced under pxGridLock, while config is a volatile
 * reference that is swapped whole. authorize() and createAccount() work on their own short-lived
 * connections and leave the managed one alone.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import com.cisco.pxgrid.CapabilityRef;
import com.cisco.pxgrid.Configuration;
import com.cisco.pxgrid.GCLException;
import com.cisco.pxgrid.GridConnection;
import com.cisco.pxgrid.PasswordAuthenticationConfiguration;
import com.cisco.pxgrid.api.message.AccountCreateRequest;
import com.cisco.pxgrid.api.message.AccountCreateResponse;
import com.cisco.pxgrid.model.core.IPInterfaceIdentifier;
import com.cisco.pxgrid.model.identity.GetActiveSessionByIPAddressRequest;
import com.cisco.pxgrid.model.identity.GetActiveSessionByIPAddressResponse;
import com.cisco.pxgrid.model.net.Session;
import com.cisco.pxgrid.model.net.SessionState;
import com.cisco.pxgrid.stub.identity.SessionDirectoryFactory;
import com.google.gson.Gson;
import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;
import com.melritix.lanet.commons.core.netflow.util.StrictSingleScheduledTaskExecutor;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.rest.responses.PxGridConfigResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.ws.rs.core.Response;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PxGridConnectionManagerImpl implements PxGridConnectionManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ISE_NODE_KEY = "ise";

    /**
     * Caps how many distinct IP addresses one midnight sync queries ISE for.
     */
    private static final int MAXIMUM_NO_OF_SYNC_RECORDS = 50;

    private static final String CREATE_ACCOUNT_URL = "/pxgrid/api/AccountCreate";

    private static final String HTTPS = "https://";

    private static final String ISE_API_PORT = ":8910";

    private static final String HTTP_APPLICATION_JSON = "application/json";

    private static final String HTTP_ACCEPT = "Accept";

    private static final String HTTP_CONTENT_TYPE = "Content-Type";

    private static final String HTTP_POST_METHOD = "POST";

    public static final String PXGRID_CONNECTED_STATUS = "CONNECTED";

    public static final String PXGRID_DISCONNECTED_STATUS = "DISCONNECTED";

    public static final String PXGRID_NOT_CONFIGURED_STATUS = "NOT CONFIGURED";

    public static final String PXGRID_STARTING_STATUS = "STARTING";

    private final PropNodeStore configStore;

    private final TimeService timeService;

    /**
     * Guards every public entry point except stop() and restart(): acquire() returning false means
     * close() has begun, and the caller gets an IllegalStateException.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private static final String ERROR_PXGRID_CONNECTION_MANAGER_CLOSED = "PxGrid Connection Manager is closed";

    private final Object pxGridLock = new Object();

    private final PxGridSessionStorageManager pxGridSessionStorageManager;

    /**
     * Null before the first successful start() and after a stop() whose disconnect succeeded; only
     * replaced while pxGridLock is held.
     */
    @GuardedBy("pxGridLock")
    private GridConnection pxGrid;

    /**
     * Null when nothing is configured or after clearConfig(); it is never changed in place, only
     * replaced by a new instance.
     */
    private volatile PxGridProviderConfig config;

    /**
     * The state of its thread is used as a signal: TERMINATED means it has finished trying, and
     * WAITING is read by authorize() as awaiting approval.
     */
    private volatile PxGridReconnectionManager pxGridReconnectionManager;

    private final ScheduledExecutorService executorService;

    private final StrictSingleScheduledTaskExecutor midnightStrictExecutorService;

    /**
     * Constructor
     *
     * @param configStore                 propNode store
     * @param pxGridSessionStorageManager session storage manager
     * @param timeService                 time service
     */
    public PxGridConnectionManagerImpl(PropNodeStore configStore, PxGridSessionStorageManager pxGridSessionStorageManager, TimeService timeService) {
        ValidationUtils.checkNull(configStore);
        ValidationUtils.checkNull(pxGridSessionStorageManager);
        ValidationUtils.checkNull(timeService);

        this.configStore = configStore;
        this.timeService = timeService;
        this.pxGridSessionStorageManager = pxGridSessionStorageManager;
        // If the store read fails, start() is skipped and config stays null, but the scheduled
        // tasks below are still set up.
        try {
            this.config = readConfig();
            // Marks pxGrid as available in the storage manager only when a config was loaded.
            this.pxGridSessionStorageManager.updatePxGridStatus(config != null);

            start();
        } catch (PropNodeStoreException e) {
            LOGGER.debug("ISE configuration is not setup");
        }

        this.executorService = Executors.newSingleThreadScheduledExecutor(new FixedNameThreadFactory(getClass().getSimpleName()));
        this.midnightStrictExecutorService = StrictSingleScheduledTaskExecutor.newInstance(new FixedNameThreadFactory(getClass().getSimpleName()));

        // The first health check runs 15 minutes after construction and then every 5 minutes.
        executorService.scheduleAtFixedRate(this::checkConnectionStatus, 15, 5, TimeUnit.MINUTES);
        // The period is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day, starting from the
        // next local midnight.
        midnightStrictExecutorService.scheduleAtFixedRate(this::syncSessionsFromIse, getInitialDelayForNextMidnightTask(),
                24 * 60 * 60 * 1000, TimeUnit.MILLISECONDS, true);
    }

    /*
     * Returns the initial delay between the moment of calculation and the next occurrence of the midnight-time.
     */
    private long getInitialDelayForNextMidnightTask() {
        // Truncates the local date-time to the start of today, adds a day, and converts it in the
        // system zone before subtracting the time service's clock. For example, at 22:30 local
        // time this gives 1.5 h = 5,400,000 ms.
        return LocalDateTime.now().truncatedTo(ChronoUnit.DAYS).plusDays(1).
                atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - timeService.getCurrentTimeMillis();
    }

    /**
     * Start the pxGrid connection manager
     */
    @Override
    public void start() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }
        try {

            synchronized (pxGridLock) {

                // Throws NullPointerException when config is null. The catch below logs it and
                // leaves pxGrid as it was.
                PxGridProviderConfig pxGridConfiguration = new PxGridProviderConfig(config.getUserName(), config.getPassword(), config.getHosts());

                Configuration pxGridConfig = createConfig(pxGridConfiguration);
                pxGrid = new GridConnection(pxGridConfig);

                // The storage manager is attached both as a connection listener and as the
                // session-directory notification handler before the reconnection manager starts.
                pxGrid.addListener(pxGridSessionStorageManager);
                SessionDirectoryFactory.registerNotification(pxGrid, pxGridSessionStorageManager, null);

                pxGridReconnectionManager = new PxGridReconnectionManager(pxGrid);
                pxGridReconnectionManager.setRetryCounts(1);
                pxGridReconnectionManager.start();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to start PxGrid connection manager", e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private PxGridProviderConfig readConfig() throws PropNodeStoreException {
        ValidationUtils.checkNull(configStore, "configStore cannot be null");
        // getOrAddChild creates an empty "ise" node instead of failing when none exists. The
        // PxGridProviderConfig constructor then checks that the username and password are not
        // empty.
        return configStore.perform(root -> {
            final PropNode iseNode = root.getOrAddChild(ISE_NODE_KEY);

            final String password = ConfigPropNodeEncryptionUtils.decryptString(iseNode.getString("password"));
            final String username = iseNode.getString("username");
            final Set<String> hosts = new HashSet<>();

            final PropNode iseHosts = iseNode.getOrAddChild("hosts");
            // Child node names are ignored and only each child's "address" is read. Collecting
            // them into a set merges duplicate addresses.
            for (PropNode host : iseHosts.getChildren()) {
                final String address = host.getString("address");
                hosts.add(address);
            }

            return new PxGridProviderConfig(username, password, hosts);
        });
    }

    private void writeConfig() throws PropNodeStoreException {
        ValidationUtils.checkNull(configStore, "configStore cannot be null");

        configStore.perform(root -> {
            // Replacing the whole node removes the old host entries, so hosts dropped from config
            // do not survive the write.
            final PropNode iseNode = root.addOrReplaceChild(ISE_NODE_KEY);
            iseNode.putString("username", config.getUserName());
            // Stored encrypted, and decrypted again in readConfig().
            iseNode.putString("password", ConfigPropNodeEncryptionUtils.encryptString(config.getPassword()));

            final PropNode iseHosts = iseNode.addChild("hosts");
            for (String address : config.getHosts()) {
                // Each host gets a random child key starting with "_". readConfig() never reads
                // these keys.
                final PropNode addressNode = iseHosts.addChild("_" + UUID.randomUUID().toString());
                addressNode.putString("address", address);
            }

            return null;
        });
    }

    /**
     * Logs the underlying failure, then throws a new Exception that carries the message only,
     * without the cause.
     */
    private void writeConfigNoError() throws Exception {
        try {
            writeConfig();
            // The status flag is updated only after the write succeeds.
            pxGridSessionStorageManager.updatePxGridStatus(config != null);
        } catch (Exception e) {
            LOGGER.error("Unable to write pxGrid in config store.", e);
            throw new Exception("Unable to write pxGrid in config store.");
        }
    }

    /**
     * Removes the stored "ise" node, or does nothing if it is absent. It does not take the
     * synchronizer or change the in-memory config.
     */
    public void deleteConfig() throws PropNodeStoreException {
        configStore.perform(root -> {
            if (root.hasChild(ISE_NODE_KEY)) {
                root.removeChild(ISE_NODE_KEY);
            }
            return null;
        });
    }

    /**
     * Add or update PxGrid Server Config
     *
     * @param pxGridConfiguration config
     */
    @Override
    public void upsertPxGridServerConfig(PxGridProviderConfig pxGridConfiguration) throws Exception {
        ValidationUtils.checkNull(pxGridConfiguration, "config is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }

        try {
            // The in-memory config is replaced before the write, so it keeps the new value even if
            // the write fails. The running connection is not rebuilt here; restart() does that
            // from config.
            config = new PxGridProviderConfig(pxGridConfiguration.getUserName(), pxGridConfiguration.getPassword(), pxGridConfiguration.getHosts());
            writeConfigNoError();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public PxGridConfigResponse clearConfig() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }
        try {

            // Returns the old hosts and username with NOT CONFIGURED status. It returns null when
            // nothing was configured, or when the delete fails after config has already been set
            // to null. The live connection is left running.
            synchronized (pxGridLock) {
                PxGridProviderConfig oldConfig = config;
                if (oldConfig != null) {
                    config = null;
                    deleteConfig();
                    return new PxGridConfigResponse(oldConfig.getHosts(), oldConfig.getUserName(), PXGRID_NOT_CONFIGURED_STATUS);
                }
                return null;
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("failed to write ise config", e);
            return null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Connects with the given config, checks that the user is authorized and approved,
     * and subscribes to the session capabilities
     *
     * @param pxGridConfiguration config
     * @throws PxGridAuthorizationException if the user is not authorized or the host cannot be reached
     * @throws PxGridApprovalException      if the user is not approved
     * @throws PxGridConnectionException    if the host cannot be connected
     */
    @Override
    public void authorize(PxGridProviderConfig pxGridConfiguration) throws GCLException, InvalidPxGridOperationException,
            GeneralSecurityException, InterruptedException, PxGridAuthorizationException, PxGridApprovalException,
            PxGridConnectionException {
        ValidationUtils.checkNull(pxGridConfiguration);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }

        try {

            // Refuses to run while the managed reconnection manager's thread is still alive.
            if (this.pxGridReconnectionManager != null && !this.pxGridReconnectionManager.getThreadInstance().getState().equals(Thread.State.TERMINATED)) {
                throw new InvalidPxGridOperationException("Failed to complete the request. Setup is already running.");
            }

            // Uses a separate connection and reconnection manager, so the managed pxGrid is never
            // touched.
            Configuration pxGridConfig = createConfig(pxGridConfiguration);
            GridConnection pxGrid = new GridConnection(pxGridConfig);

            PxGridReconnectionManager pxGridReconnectionManager = new PxGridReconnectionManager(pxGrid);
            try {
                pxGridReconnectionManager.setRetryCounts(1);
                pxGridReconnectionManager.start();

                // Polls once a second, up to 20 times (about 20 s), until the thread ends or parks
                // in WAITING.
                int retryCount = 20;
                while (!pxGridReconnectionManager.getThreadInstance().getState().equals(Thread.State.TERMINATED)
                        && !pxGridReconnectionManager.getThreadInstance().getState().equals(Thread.State.WAITING)
                        && retryCount > 0) {
                    Thread.sleep(1000L);
                    retryCount--;
                }

                if (!pxGrid.isConnected()) {
                    String errorMessage = pxGridReconnectionManager.getErrorMessage();
                    if (errorMessage != null) {
                        // An error message that mentions SASL is reported as an authorization
                        // failure; any other error is reported as a failed host connection.
                        String message = errorMessage.contains("SASL") ? "User is not authorized" : "Failed to connect ISE host";
                        throw new PxGridAuthorizationException(message);
                    } else {
                        // With no error recorded, a thread parked in WAITING is taken to mean the
                        // account exists but is not yet approved.
                        if (pxGridReconnectionManager.getThreadInstance().getState().equals(Thread.State.WAITING)) {
                            throw new PxGridApprovalException("User is not approved");
                        }
                        throw new PxGridConnectionException("Failed to connect ISE host");
                    }
                }

                // Subscribing proves the account has session-directory permission. A failure
                // surfaces as a GCLException.
                subscribeCapabilities(pxGrid);
            } finally {

                // Disconnects unless the thread is in WAITING, then stops the thread if it has not
                // terminated. Either way the trial connection is torn down before returning.
                if (!pxGridReconnectionManager.getThreadInstance().getState().equals(Thread.State.WAITING)) {
                    pxGrid.disconnect();
                }

                if (!pxGridReconnectionManager.getThreadInstance().getState().equals(Thread.State.TERMINATED)) {
                    pxGridReconnectionManager.stop(false);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public String getUserName() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }
        try {
            if (config == null) {
                return null;
            }
            return config.getUserName();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public PxGridProviderConfig getConfig() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }
        try {
            return config;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public String getConnectionStatus() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }
        // Reports CONNECTED or DISCONNECTED for an existing connection, and NOT CONFIGURED only
        // when pxGrid is null, whatever config holds.
        try {
            synchronized (pxGridLock) {
                if (null != pxGrid) {
                    if (pxGrid.isConnected()) {
                        return PXGRID_CONNECTED_STATUS;
                    } else {
                        return PXGRID_DISCONNECTED_STATUS;
                    }
                } else {
                    return PXGRID_NOT_CONFIGURED_STATUS;
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void stop() {
        // Does not take the synchronizer, so close() can call it after shutdown has begun.
        synchronized (pxGridLock) {
            if (pxGrid != null) {
                try {
                    pxGrid.disconnect();
                    // pxGrid is cleared only when disconnect succeeds. If disconnect throws, the
                    // old reference remains.
                    pxGrid = null;
                } catch (GCLException e) {
                    LOGGER.error("Failed to disconnect the pxGrid connection", e);
                }
            }
            if (pxGridReconnectionManager != null && !pxGridReconnectionManager.getThreadInstance().getState().equals(Thread.State.TERMINATED)) {
                pxGridReconnectionManager.stop(true);
            }
        }
    }

    /**
     * Stop the pxGrid Connection Manager
     */
    @Override
    public void close() {
        // Executors are shut down first, so no health check can call restart() after the
        // connection is stopped.
        executorService.shutdown();
        midnightStrictExecutorService.shutdown();
        stop();

        // Waits for in-flight calls only if shutdown() reports true.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    @Override
    public String createAccount(String hostname, String username)
            throws IOException, GeneralSecurityException, GCLException, ParseException, UserExistsException {
        ValidationUtils.checkEmptyString(hostname, "hostname is null");
        ValidationUtils.checkEmptyString(username, "username is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }

        try {
            final String url = HTTPS + hostname + ISE_API_PORT + CREATE_ACCOUNT_URL;

            URL conn = new URL(url);
            HttpsURLConnection https = (HttpsURLConnection) conn.openConnection();

            https.setRequestMethod(HTTP_POST_METHOD);
            https.setRequestProperty(HTTP_CONTENT_TYPE, HTTP_APPLICATION_JSON);
            https.setRequestProperty(HTTP_ACCEPT, HTTP_APPLICATION_JSON);

            // Uses the same SSL context as the grid connections.
            https.setSSLSocketFactory(getSSLContext().getSocketFactory());
            https.setDoInput(true);
            https.setDoOutput(true);

            AccountCreateRequest request = new AccountCreateRequest();
            request.setUserName(username);

            final Gson gson = new Gson();

            // The JSON body is written and the stream closed before getResponseCode(), which is
            // what sends the request.
            try (final OutputStreamWriter out = new OutputStreamWriter(https.getOutputStream())) {
                gson.toJson(request, out);
                out.flush();
            }

            // HTTP 409 Conflict means the account name is taken.
            if (https.getResponseCode() == Response.Status.CONFLICT.getStatusCode()) {
                throw new UserExistsException("User already exists");
            }

            // HttpURLConnection throws IOException here for other error codes of 400 and above.
            try (final InputStreamReader in = new InputStreamReader(https.getInputStream())) {
                final AccountCreateResponse response = gson.fromJson(in, AccountCreateResponse.class);
                // Returns the password that ISE generated for the new account.
                return response.getPassword();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Restart
     */
    @Override
    public void restart() {
        // pxGrid is null between these two calls. When called from checkConnectionStatus() the
        // lock is already held, and the re-entrant monitor lets start() take it again.
        stop();
        start();
    }

    /**
     * Get the pxGrid connection instance
     *
     * @return pxgrid connection
     */
    @Override
    public GridConnection getGridConnectionInstance() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }

        try {
            synchronized (pxGridLock) {
                if (pxGrid != null && pxGrid.isConnected()) {
                    return pxGrid;
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
        // Reached when pxGrid is absent or disconnected.
        return null;
    }

    /**
     * Check if connection exists or not
     *
     * @return true if the pxGrid connection is connected
     */
    @Override
    public boolean isConnected() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_PXGRID_CONNECTION_MANAGER_CLOSED);
        }
        try {
            synchronized (pxGridLock) {
                return pxGrid != null && pxGrid.isConnected();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private Configuration createConfig(PxGridProviderConfig pxGridConfiguration) throws GeneralSecurityException {
        ValidationUtils.checkNull(pxGridConfiguration);

        final PasswordAuthenticationConfiguration passwordAuthenticationConfiguration = new PasswordAuthenticationConfiguration();

        // Answers every PasswordCallback with the configured password and ignores other callback
        // types.
        passwordAuthenticationConfiguration.setCallbackHandler(callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof PasswordCallback) {
                    PasswordCallback pcb = (PasswordCallback) callback;
                    pcb.setPassword(pxGridConfiguration.getPassword().toCharArray());
                }
            }
        });

        passwordAuthenticationConfiguration.setHosts(pxGridConfiguration.getHosts().toArray(new String[0]));
        passwordAuthenticationConfiguration.setUserName(pxGridConfiguration.getUserName());

        passwordAuthenticationConfiguration.setSslContext(getSSLContext());

        return passwordAuthenticationConfiguration;
    }

    private SSLContext getSSLContext() throws GeneralSecurityException {
        // Use the platform's default trust managers to validate certificate chains
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key managers means no client certificate is sent. Authentication relies on the
        // username and password set in createConfig().
        sslContext.init(null, null, new SecureRandom());
        return sslContext;
    }

    private void checkConnectionStatus() {
        if (config != null) {
            synchronized (pxGridLock) {
                // Restarts only when a connection exists, is down, and its reconnection thread has
                // finished. This leaves a manager that is still retrying alone.
                if (pxGrid != null && !pxGrid.isConnected()
                        && pxGridReconnectionManager != null
                        && pxGridReconnectionManager.getThreadInstance().getState().equals(Thread.State.TERMINATED)) {
                    restart();
                }
            }
        }
    }

    private void syncSessionsFromIse() {
        synchronized (pxGridLock) {
            // The lock is held only for this check. Each later query takes it again in
            // getActiveSessionByIPAddress().
            if (pxGrid == null || !pxGrid.isConnected()) {
                return;
            }
        }
        List<PxGridSessionInfoDto> pxGridSessionInfoDtoList = pxGridSessionStorageManager.getSessionByStartTime();
        Set<String> ipAddressSet = new HashSet<>();
        int count = 0;
        for (PxGridSessionInfoDto pxGridSessionInfoDto : pxGridSessionInfoDtoList) {
            try {
                // Only the first stored session for each IP address is checked.
                if (ipAddressSet.contains(pxGridSessionInfoDto.getIpAddress())) {
                    continue;
                }
                if (count < MAXIMUM_NO_OF_SYNC_RECORDS) {
                    // The count rises before the query, so failed queries also count toward the
                    // 50. After 50 distinct addresses the loop stops.
                    count++;
                    ipAddressSet.add(pxGridSessionInfoDto.getIpAddress());

                    Session session = getActiveSessionByIPAddress(pxGridSessionInfoDto.getIpAddress());
                    if (session != null && session.getGid() != null) {
                        // The same session ID with ISE reporting DISCONNECTED is passed to the
                        // storage manager as a change event.
                        if (session.getGid().equals(pxGridSessionInfoDto.getAuditSessionId())
                                && session.getState().equals(SessionState.DISCONNECTED)) {
                            pxGridSessionStorageManager.onChange(session);
                        } else if (!session.getGid().equals(pxGridSessionInfoDto.getAuditSessionId()) &&
                                session.getLastUpdateTime().getTimeInMillis() > pxGridSessionInfoDto.getStartTime().toEpochMilli()) {
                            // Rewrites the stored session with state DISCONNECTED and all three
                            // timestamps set to its own start time.
                            PxGridSessionInfoDto newPxGridSessionInfoDto = new PxGridSessionInfoDto(
                                    pxGridSessionInfoDto.getId(),
                                    pxGridSessionInfoDto.getAuditSessionId(),
                                    pxGridSessionInfoDto.getStartTime(),
                                    pxGridSessionInfoDto.getStartTime(),
                                    pxGridSessionInfoDto.getStartTime(),
                                    pxGridSessionInfoDto.getIpAddress(),
                                    pxGridSessionInfoDto.getUserName(),
                                    pxGridSessionInfoDto.getMacAddress(),
                                    SessionState.DISCONNECTED.toString(),
                                    pxGridSessionInfoDto.getAdUserResolvedDNs(),
                                    pxGridSessionInfoDto.getEndpointProfile());

                            pxGridSessionStorageManager.updateSession(newPxGridSessionInfoDto, pxGridSessionInfoDto.getAuditSessionId());
                        }
                    }
                } else {
                    break;
                }
            } catch (GCLException e) {
                LOGGER.error("Error while get active session for ip Address "
                        + pxGridSessionInfoDto.getIpAddress()
                        + ". Error=" + e.getMessage());
            } catch (Exception e) {
                LOGGER.error("Error while updating session for ip Address "
                        + pxGridSessionInfoDto.getIpAddress()
                        + ". Error=" + e.getMessage());
            }
        }
    }

    private Session getActiveSessionByIPAddress(String ipAddress) throws GCLException {
        try {
            CapabilityRef capRef = new CapabilityRef("SessionDirectory");

            GetActiveSessionByIPAddressRequest req = new GetActiveSessionByIPAddressRequest();
            IPInterfaceIdentifier ipintf = new IPInterfaceIdentifier();

            ipintf.setIpAddress(ipAddress);
            req.setIpInterface(ipintf);
            GetActiveSessionByIPAddressResponse resp;
            // Querying under the lock keeps stop() or restart() from swapping pxGrid mid-query. If
            // pxGrid became null, the resulting exception is wrapped below.
            synchronized (pxGridLock) {
                resp = (GetActiveSessionByIPAddressResponse) pxGrid.query(capRef, req);
            }

            if (resp == null)
                return null;

            return resp.getSession();
        } catch (Exception e) {
            // Every failure is rethrown as GCLException with the cause attached.
            throw new GCLException("Unable to get active session info by ip address.", e);
        }
    }

    @Override
    public void testConnection(String hostname, String username, String password) {
        ValidationUtils.checkEmptyString(hostname, "hostname is null");
        ValidationUtils.checkEmptyString(username, "username is null");
        ValidationUtils.checkEmptyString(password, "password is null");

        // Runs authorize() against the single given host. Every exception is discarded, so the
        // caller learns nothing of the outcome.
        try {
            Set<String> hosts = new HashSet<>();
            hosts.add(hostname);
            authorize(new PxGridProviderConfig(username, password, hosts));
        } catch (Exception ignore) {
        }
    }

    private void subscribeCapabilities(final GridConnection gridConnection) throws GCLException {
        try {
            CapabilityRef sessionDirectory = new CapabilityRef("SessionDirectory");
            CapabilityRef core = new CapabilityRef("Core");

            gridConnection.subscribeCapability(sessionDirectory);
            gridConnection.subscribeCapability(core);
        } catch (Exception e) {
            // Any subscription failure is reported as a missing session-client group permission.
            throw new GCLException("Permission denied. Please add the user to session client group.", e);
        }
    }
}
