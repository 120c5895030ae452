/*
 * Keeps the SAML single sign-on configuration and a map from local user names to SSO user names,
 * both loaded from a PropNodeStore when the service is built and written back to it on a
 * background thread. Settings live in a volatile field that the request-building and logout paths
 * read without locking. All access to the users map goes through usersMapLock. Every public
 * user-map method first acquires the shutdown synchronizer and releases it in a finally block.
 * Every change that needs persisting queues one task that rewrites the whole users node and then
 * the SAML node.
 */
package com.melritix.lanet.server.core.security.saml;

import com.google.common.base.Strings;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.server.core.session.InvalidSessionIdException;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.rest.responses.SamlRequestParametersResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.config.InitializationService;
import org.opensaml.saml.saml2.core.SessionIndex;

public class SsoServiceImpl implements SsoService {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SSO_USERS_NODE_KEY = "ssoUsers";
    private static final String SSO_USER_NAME_KEY = "ssoUserName";
    private static final String SAML_NODE_KEY = "saml";
    private static final String ENTITY_ID_KEY = "entityId";
    private static final String CONSUMER_URL_KEY = "consumerUrl";
    private static final String SP_LOGOUT_URL_KEY = "spLogoutUrl";
    private static final String IDP_SSO_URL_KEY = "identityProviderSsoUrl";
    private static final String IDP_TRUST_URL_KEY = "identityProviderTrustUrl";
    private static final String ENCODED_IDP_CERTIFICATE_KEY = "identityEncodedCertificate";
    private static final String SSO_ENABLED_KEY = "enabled";
    private static final String SSO_TYPE_KEY = "ssoType";

    /**
     * Null until settings are loaded or saved; getSamlSettings, generateEncodedSamlRequest and
     * logout treat null as "not configured".
     */
    private volatile SamlSettings samlSettings;

    private final Object initialingSamlSettingsLock = new Object();
    private final PropNodeStore configStore;
    private final ReplicableSessionManager sessionManager;

    private final AtomicBoolean initializedOpenSaml = new AtomicBoolean(false);
    /**
     * A single worker thread runs persistence tasks one after another. A queued task may be
     * skipped in favour of a newer one, which is why each task rewrites the full state.
     */
    private final SerialExecutor persistenceExecutor =
            new SkipToLastSerialExecutor(getClass().getSimpleName() + " Persistence Executor",
                    Executors.newSingleThreadExecutor());
    protected static final String ERROR_SSO_SERVICE_CLOSED = "SSO Manager is closed.";
    private final Object usersMapLock = new Object();
    /**
     * Maps local user name to SSO user name. Entries loaded from the store have lower-cased keys,
     * while keys added through enableUser are stored as given.
     */
    @GuardedBy("usersMapLock")
    private Map<String, String> ssoUsersMap = new HashMap<>();

    /**
     * A successful acquire() must be matched by exactly one release(). When acquire() fails, the
     * public methods throw IllegalStateException instead of touching the map.
     */
    protected final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public SsoServiceImpl(PropNodeStore configStore, ReplicableSessionManager sessionManager) {
        ValidationUtils.checkNull(configStore);
        ValidationUtils.checkNull(sessionManager);

        this.configStore = configStore;
        this.sessionManager = sessionManager;

        // If initSamlSettings throws, readSsoUsersMap is skipped and the users map stays empty.
        // Neither failure stops construction; both are only logged.
        try {
                initSamlSettings();
                readSsoUsersMap();
        } catch (Exception e) {
            LOGGER.error("Failed to initialize SAML Settings.", e);
        }

        // Runs whether or not loading succeeded, so OpenSAML is ready before any request is built
        // or decoded.
        ensureOpenSamlIsInitialized();
    }

    @Override
    public SamlSettings saveSamlSettings(SamlSettings samlSettings) throws SamlException {
        ValidationUtils.checkNull(samlSettings);

        // Building a request first validates the new settings. If that fails, the field keeps its
        // previous value and nothing is persisted.
        try {
            SamlUtils.buildEncodedSamlRequest(samlSettings);
            this.samlSettings = samlSettings;
            // No separate settings write exists here; the queued users-map task also writes
            // samlSettings, reading the field when it runs.
            writeSsoUsersMap();
            return samlSettings;
        } catch (SamlException e) {
            String message = "Failed to build SAML request based on requested SAML settings.";
            LOGGER.error(message, e);
            // The caller gets a generic message; the underlying cause is only in the log.
            throw new SamlException(message);
        } catch (Exception e) {
            String message = "Failed to save SAML settings";
            LOGGER.error(message, e);
            throw new SamlException(message);
        }
    }

    @Override
    public SamlSettings getSamlSettings() throws SamlSettingsNotFoundException {
        if (samlSettings != null) {
            return samlSettings;
        } else {
            throw new SamlSettingsNotFoundException();
        }
    }

    @Override
    public SamlRequestParametersResponse generateEncodedSamlRequest()
            throws SamlSettingsNotFoundException, SamlException {
        try {
            if (samlSettings == null) {
                throw new SamlSettingsNotFoundException();
            }
            else {
                // Pairs the encoded request with the IdP SSO URL so the client knows where to send
                // it.
                return new SamlRequestParametersResponse(
                        SamlUtils.buildEncodedSamlRequest(samlSettings),
                        samlSettings.getIdentityProviderSsoUrl());
            }
        } catch (SamlException e) {
            String message = "Failed to generate SAML Request";
            LOGGER.error(message, e);
            throw new SamlException(message);
        }
    }

    @Override
    public void logout(String logoutRequest, Map<String, SessionId> samlSessionIdToShiroSessionId)
            throws SamlSettingsNotFoundException, SamlException {
        ValidationUtils.checkEmptyString(logoutRequest);

        if (samlSettings != null) {
            List<SessionIndex> sessionIndices =
                    SamlUtils.decodeAndValidateSamlLogoutRequest(logoutRequest, samlSettings);

            // Only session indexes that the logout request names and that the caller's map knows
            // are stopped. For example, request indexes {a, b} against stored keys {b, c} stop
            // only b's session.
            Set<String> sessionIndexes =
                    sessionIndices.stream().map(SessionIndex::getSessionIndex)
                            .collect(Collectors.toSet());
            Set<String> storedSessionIndexes = samlSessionIdToShiroSessionId.keySet();

            Set<String> sessionIndexesToBeLoggedOut = CollectionUtils.setIntersection(
                    sessionIndexes, storedSessionIndexes);

            for (String sessionIndex : sessionIndexesToBeLoggedOut) {
                SessionId sessionId = samlSessionIdToShiroSessionId.get(sessionIndex);
                if (sessionId != null) {
                    try {
                        String logoutDescription = "User has been logged out due to single sign out by other service provider or Identity Provider";
                        sessionManager.stopSession(sessionId, LogoutSource.IDP, logoutDescription);
                    } catch (InvalidSessionIdException e) {
                        LOGGER.warn(
                                "Invalid Session ID received for logout from IDP: " + sessionId.getSessionIdString());
                    }
                }
            }

        } else {
            throw new SamlSettingsNotFoundException();
        }
    }

    private void initSamlSettings() throws PropNodeStoreException {
        // A missing "saml" node leaves samlSettings null. A read error is logged inside the
        // callback and also leaves it unset.
        configStore.perform(root -> {
            if (root.hasChild(SAML_NODE_KEY)) {
                try {
                    PropNode samlSettingsRootNode = root.getChild(SAML_NODE_KEY);
                    String serviceProviderEntityId = samlSettingsRootNode.getString(ENTITY_ID_KEY);
                    String serviceProviderConsumerUrl =
                            samlSettingsRootNode.getString(CONSUMER_URL_KEY);
                    String serviceProviderLogoutUrl =
                            samlSettingsRootNode.getString(SP_LOGOUT_URL_KEY);
                    String identityProviderSsoUrl =
                            samlSettingsRootNode.getString(IDP_SSO_URL_KEY);
                    String identityProviderTrustUrl =
                            samlSettingsRootNode.getString(IDP_TRUST_URL_KEY);
                    String encodedIdentityProviderCertificate =
                            samlSettingsRootNode.getString(ENCODED_IDP_CERTIFICATE_KEY);
                    // An absent flag reads as disabled.
                    boolean enabled = samlSettingsRootNode.getBoolean(SSO_ENABLED_KEY, false);
                    String ssoType = samlSettingsRootNode.getString(SSO_TYPE_KEY);

                    samlSettings = new SamlSettings(serviceProviderEntityId,
                        serviceProviderConsumerUrl, serviceProviderLogoutUrl, identityProviderSsoUrl,
                        identityProviderTrustUrl, encodedIdentityProviderCertificate, enabled, getSsoType(ssoType));
                } catch (Exception e) {
                    String message = "Failed to read SAML settings.";
                    LOGGER.error(message, e);
                }
            }
            return null;
        });
    }

    /**
     * A null, empty or unrecognised name falls back to ADFS. Enum.valueOf is case-sensitive, so
     * "SSO" yields SSO but "sso" yields ADFS.
     */
    private SsoType getSsoType(String ssoType) {
        if (!Strings.isNullOrEmpty(ssoType)) {
            try {
                return SsoType.valueOf(ssoType);
            } catch (Exception e) {
                LOGGER.error("Invalid ssoType " + ssoType);
            }
        }
        return SsoType.ADFS;
    }

    private void ensureOpenSamlIsInitialized() {
        // The lock stops two threads from initialising OpenSAML at once. The flag is set only
        // after success, so a failed attempt is retried on the next call.
        synchronized (initialingSamlSettingsLock) {
            if (!initializedOpenSaml.get()) {
                try {
                    InitializationService.initialize();
                    initializedOpenSaml.set(true);
                } catch (Throwable e) {
                    LOGGER.error("Error while initializing the Open SAML library", e);
                }
            }
        }
    }

    private void writeSamlSettings() throws PropNodeStoreException {
        // The whole "saml" node is replaced, so no stale keys survive. When samlSettings is null,
        // nothing is written and any stored node is kept.
        configStore.perform(root -> {
            try {
                if (samlSettings != null) {
                    PropNode samlSettingsRootNode = root.addOrReplaceChild(SAML_NODE_KEY);
                    samlSettingsRootNode.putString(ENTITY_ID_KEY,
                            samlSettings.getServiceProviderEntityId());
                    samlSettingsRootNode.putString(CONSUMER_URL_KEY,
                            samlSettings.getServiceProviderConsumerUrl());
                    samlSettingsRootNode.putString(SP_LOGOUT_URL_KEY,
                            samlSettings.getServiceProviderLogoutUrl());
                    samlSettingsRootNode.putString(IDP_SSO_URL_KEY,
                            samlSettings.getIdentityProviderSsoUrl());
                    samlSettingsRootNode.putString(IDP_TRUST_URL_KEY,
                            samlSettings.getIdentityProviderTrustUrl());
                    samlSettingsRootNode.putString(ENCODED_IDP_CERTIFICATE_KEY,
                            samlSettings.getEncodedIdentityProviderCertificate());
                    samlSettingsRootNode.putBoolean(SSO_ENABLED_KEY,
                            samlSettings.isEnabled());
                    // Stored by enum name, which is the form getSsoType parses back.
                    samlSettingsRootNode.putString(SSO_TYPE_KEY,
                            samlSettings.getSsoType().name());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to save SAML Settings.", e);
            }
            return null;
        });
    }

    @Override
    public void enableUser(String userName, String ssoUserName) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(ssoUserName);

        // The lock is taken only after acquire succeeds, and release runs even if addUser throws.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SSO_SERVICE_CLOSED);
        }
        try {
            synchronized (usersMapLock) {
                this.addUser(userName, ssoUserName);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void addUser(String userName, String ssoUserName) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(ssoUserName);

        LOGGER.info("Adding sso user: " + userName);

        String existingSsoUserName = ssoUsersMap.get(userName);
        // The store is rewritten only for a new user or a changed SSO name. Re-enabling "bob" with
        // the same SSO name causes no write.
        if (!ssoUsersMap.containsKey(userName) || !existingSsoUserName.equals(ssoUserName)) {
            ssoUsersMap.put(userName, ssoUserName);
            writeSsoUsersMap();
        }
    }

    @Override
    public void removeUsers(Set<String> usersSet) {
        ValidationUtils.checkNull(usersSet, "usersSet is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SSO_SERVICE_CLOSED);
        }

        try {
            synchronized (usersMapLock) {
                // removeAll on the key-set view removes the map entries and returns true only if
                // at least one was present, so unknown names cause no write.
                if (!usersSet.isEmpty() && ssoUsersMap.keySet().removeAll(usersSet)) {
                    writeSsoUsersMap();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeUser(String userName) {
        ValidationUtils.checkNull(userName, "userName is null");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SSO_SERVICE_CLOSED);
        }

        try {
            synchronized (usersMapLock) {
                if (ssoUsersMap.remove(userName) != null) {
                    writeSsoUsersMap();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean isUserEnabled(String userName) {
        ValidationUtils.checkEmptyString(userName);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SSO_SERVICE_CLOSED);
        }

        try {
            synchronized (usersMapLock) {
                // The lookup is an exact, case-sensitive key match.
                return ssoUsersMap.containsKey(userName);
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean isSsoUserNameExist(String ssoUserName) {
        ValidationUtils.checkEmptyString(ssoUserName);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SSO_SERVICE_CLOSED);
        }

        try {
            synchronized (usersMapLock) {
                // A linear, case-sensitive search of the values, unlike getUserName, which ignores
                // case.
                return ssoUsersMap.containsValue(ssoUserName);
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public String getSsoUserName(String userName) throws NoSuchUserException {
        ValidationUtils.checkEmptyString(userName);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SSO_SERVICE_CLOSED);
        }

        try {
            synchronized (usersMapLock) {
                String ssoUserName = ssoUsersMap.get(userName);
                if (ssoUserName == null) {
                    throw new NoSuchUserException("no such user: " + userName);
                } else {
                    return ssoUserName;
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public String getUserName(String ssoUserName) throws NoSuchUserException {
        ValidationUtils.checkEmptyString(ssoUserName);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SSO_SERVICE_CLOSED);
        }

        try {
            synchronized (usersMapLock) {
                // Scans all entries and ignores case. If several users share an SSO name, the
                // first one in HashMap iteration order is returned.
                for (Map.Entry<String, String> entry : ssoUsersMap.entrySet()) {
                    if (ssoUserName.equalsIgnoreCase(entry.getValue())) {
                        return entry.getKey();
                    }
                }
                throw new NoSuchUserException("no such sso user: " + ssoUserName);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Called with or without usersMapLock held; the task runs later on the persistence thread and
     * takes the lock itself, so it writes the map as it is then, not as it was at submit time. The
     * executor may skip a queued task for a later one, so each task writes both the users map and
     * the SAML settings.
     */
    private void writeSsoUsersMap() {
        ValidationUtils.checkNull(configStore, "configStore cannot be null");
        persistenceExecutor.execute(() -> {
            try {
                configStore.perform(root -> {
                    // Replacing the node drops entries for removed users, so the store matches the
                    // map as it is when the task runs.
                    PropNode ssoUsersNode = root.addOrReplaceChild(SSO_USERS_NODE_KEY);
                    synchronized (usersMapLock) {
                        for (Map.Entry<String, String> entry : ssoUsersMap.entrySet()) {
                            PropNode userNode = ssoUsersNode.addChild(entry.getKey());
                            userNode.putString(SSO_USER_NAME_KEY, entry.getValue());
                        }
                    }
                    return null;
                });
                // The settings are written in a second perform call after the users node. A store
                // failure in the first call skips the settings write too.
                writeSamlSettings();
            } catch (PropNodeStoreException e) {
                LOGGER.error("failed to write sss users map to config store", e);
            }
        });
    }

    private void readSsoUsersMap() throws PropNodeStoreException {
        ValidationUtils.checkNull(configStore, "configStore cannot be null");
        configStore.perform(root -> {
            // On first start this creates an empty users node, so the loop simply does nothing.
            PropNode ssoUsersNode = root.getOrAddChild(SSO_USERS_NODE_KEY);
            for (PropNode userNode : ssoUsersNode.getChildren()) {
                String userName = userNode.getName().toLowerCase();
                String ssoUserName = userNode.getString(SSO_USER_NAME_KEY);
                // User nodes without an SSO name are skipped rather than loaded with null.
                if (ssoUserName != null) {
                    synchronized (usersMapLock) {
                        ssoUsersMap.put(userName, ssoUserName);
                    }
                }
            }
            return null;
        });
    }

    @Override
    public List<String> getUsers() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SSO_SERVICE_CLOSED);
        }
        try {
            synchronized (usersMapLock) {
                // Returns a copy, so callers can iterate it outside the lock while the map
                // changes.
                return new ArrayList<>(ssoUsersMap.keySet());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }
}
