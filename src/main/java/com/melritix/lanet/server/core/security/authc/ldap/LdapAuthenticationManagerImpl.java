/*
 * Holds the server's LDAP authentication settings and the set of users allowed to log in through
 * LDAP, persists both to a PropNodeStore with the bind password encrypted, and checks logins by
 * binding to the directory. authenticate takes the user's entry from userMap and chooses
 * connection settings, either from a per-user LDAP server known to UserIdManager or from the
 * global properties. It then finds the user's DN with an admin bind (or reuses a cached DN) and
 * binds as that DN with the given password. Every mutation of the settings or userMap runs under
 * configLock, fires an event through the dispatcher and rewrites the whole config node. Trusted
 * server certificates live in a keystore file shared with LdapSslSocketFactory, and user removals
 * in UserManager are mirrored through a registered listener.
 */
package com.melritix.lanet.server.core.security.authc.ldap;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.encoding.CipherCodec;
import com.melritix.commons.encoding.Codec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationMethod;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties.LdapAuthenticationFields;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationTestResult;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapBaseDn;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.LdapProviderConfig;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uses two independent locks: configLock guards the settings and userMap, and ldapTrustStoreLock
 * guards the keystore. Public operations also bracket their work with shutdownSynchronizer
 * acquire/release, and once acquire fails after close they throw IllegalStateException. Network
 * round trips in authenticate and findAllLdapUsers run outside configLock, on a snapshot of the
 * settings taken under it.
 */
@ThreadSafe
public final class LdapAuthenticationManagerImpl implements LdapAuthenticationManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED = "Ldap Authentication Manager is closed";

    /**
     * Converts LdapAuthenticationMethod values to and from the strings stored under each user's
     * "authMethod" key; readConfig and writeConfig must use the same converter so stored values
     * round-trip.
     */
    private static final EnumStringer<LdapAuthenticationMethod> LDAP_AUTH_METHOD_STRINGER = new EnumStringer<>(LdapAuthenticationMethod.class);

    /**
     * File name of the trusted-certificate keystore, resolved against the application data
     * directory in the constructor.
     */
    public static final String LDAP_TRUST_STORE_FILENAME = "ldap.truststore";

    private static final String JAVASOFT_LDAP_STRING = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * JNDI environment key for the alias-dereferencing policy applied by getLdapEnvironment.
     */
    private static final String JAVA_DEREF_ALIAS_STRING = "java.naming.ldap.derefAliases";

    /**
     * Produces 16-character aliases drawn from the 26 uppercase letters, used to name certificate
     * entries added to the trust store.
     */
    private static final Supplier<String> LDAP_TRUSTSTORE_ALIAS_GENERATOR = StringUtils.createRandomGenerator("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 16);

    /**
     * Symmetric codec used by encryptString and decryptString for the bind password kept in the
     * config store; it is built once when the class loads.
     */
    private static final Codec PASSWORD_ENCRYPTION_CODEC;

    static {
        try {
            // Any failure to build the cipher is rethrown unchecked, so class initialisation fails
            // and no instance can be created without a working codec.
            PASSWORD_ENCRYPTION_CODEC = new CipherCodec("AES", "AES/ECB/PKCS5Padding", StringUtils.decodeBase64("Slzqpf3rDRaeL6+ZZyY6MU=="));
        } catch (Exception e) {
            throw new RuntimeException("failed to initialize encryption", e);
        }
    }

    private final PropNodeStore configStore;
    private final UserManager userManager;
    private final UserIdManager userIdManager;

    /**
     * Guards ldapAuthProperties and userMap; writeConfig reads both, so each caller of writeConfig
     * or writeConfigNoError must already hold this lock.
     */
    private final Object configLock = new Object();
    @GuardedBy("configLock")
    private LdapAuthenticationProperties ldapAuthProperties = new LdapAuthenticationProperties();
    /**
     * Maps a username to its immutable User entry; a username being a key is what makes a user
     * "enabled". Entries are replaced rather than modified, which lets storeCachedDn detect
     * concurrent changes by comparing entries.
     */
    @GuardedBy("configLock")
    private Map<String, User> userMap = new HashMap<>();

    /**
     * Guards the in-memory KeyStore, which is also reachable from LdapSslSocketFactory through the
     * static field set in the constructor.
     */
    private final Object ldapTrustStoreLock = new Object();
    @GuardedBy("ldapTrustStoreLock")
    private final KeyStore ldapTrustStore;
    private final File ldapTrustStoreFile;

    /**
     * Mirrors user deletions from UserManager into userMap; registered in the constructor and
     * removed in close.
     */
    private final UserManagerListener userManagerListener = new UserManagerListenerImpl();
    /**
     * Listener calls go through the dispatcher's proxy, which hands them to the shared serial
     * event executor.
     */
    private final EventDispatcher<LdapAuthenticationManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(LdapAuthenticationManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Tracks whether the manager is closed; acquire returns false once shutdown has started, which
     * every public method turns into an exception or a silent return.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * All four collaborators are required. Construction loads or creates the trust store file,
     * publishes it to the SSL socket factory, and reads the persisted config before listening to
     * UserManager, so a store or keystore failure propagates as a checked exception.
     */
    public LdapAuthenticationManagerImpl(PropNodeStore configStore, UserManager userManager, FileLocations fileLocations, UserIdManager userIdManager) throws PropNodeStoreException, IOException, GeneralSecurityException {
        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }
        if (userManager == null) {
            throw new IllegalArgumentException("userManager is null");
        }
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        if (userIdManager == null) {
            throw new IllegalArgumentException("userIdManager id null");
        }

        this.configStore = configStore;
        this.userManager = userManager;
        this.userIdManager = userIdManager;

        // The keystore file sits in the application data directory under the fixed name;
        // readLdapTrustStore creates it if it is missing.
        this.ldapTrustStoreFile = new File(fileLocations.getAppDataDir(), LDAP_TRUST_STORE_FILENAME);
        synchronized (ldapTrustStoreLock) {
            this.ldapTrustStore = readLdapTrustStore(ldapTrustStoreFile);

            // Publishes the keystore to LdapSslSocketFactory, which getLdapEnvironment names as
            // the socket factory when SSL is enabled; certificates added later go into this same
            // KeyStore object.
            LdapSslSocketFactory.ldapTrustStore = ldapTrustStore;
        }

        // readConfig assigns ldapAuthProperties and fills userMap, both guarded by configLock.
        synchronized (configLock) {
            readConfig();
        }

        // Registered only once the trust store and config are read, so a failed construction
        // leaves no listener behind.
        userManager.addUserManagerListener(userManagerListener);
    }

    /**
     * Brings userMap in line with UserManager: it drops names UserManager no longer has, then adds
     * an ACCOUNT_NAME entry with no value, cached DN or server id for each LDAP-directory user
     * missing from the map. It fires no events and does not call writeConfig, so these changes
     * stay in memory until the next write.
     */
    @Override
    public void startupCleanup() {
        synchronized (configLock) {
            // Remove any user in the map that isn't defined in user manager
            for (Iterator<String> iter = userMap.keySet().iterator(); iter.hasNext(); ) {
                String username = iter.next();
                // Removing through the iterator is what allows deleting entries from userMap while
                // walking its keys.
                if (!userManager.hasUser(username)) {
                    iter.remove();
                }
            }

            // Now add any LDAP users that are defined in user manager (but not in map)
            for (String username : userManager.getUsers()) {
                try {
                    UserDirectory directory = userManager.getDirectory(username);

                    // Only users whose directory is LDAP get a default entry; existing entries
                    // keep their stored authentication method.
                    if (directory == UserDirectory.LDAP && !userMap.containsKey(username)) {
                        userMap.put(username, new User(username, new LdapAuthenticationUserProperties(LdapAuthenticationMethod.ACCOUNT_NAME, null, null, null)));
                    }
                } catch (NoSuchUserException nsue) {
                    LOGGER.error("cannot get the directory for the user with the username " + username);
                    // The use has been just removed from the user manager
                    // Ignore this user
                }
            }
        }
    }

    /**
     * Only the first call that wins shutdown() does the work. It detaches from UserManager, closes
     * the dispatcher and then waits on the synchronizer; later calls return at once.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            userManager.removeUserManagerListener(userManagerListener);

            eventDispatcher.close();

            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Rebuilds the in-memory settings and users from the "ldapAuthenticationProperties" node. When
     * that node is absent, the defaults set in the field initialisers remain. It accepts two
     * layouts: the legacy one, marked by a "mapUserTo" key, and the current one with a "fields"
     * child and per-user methods.
     */
    private void readConfig() throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                if (root.hasChild("ldapAuthenticationProperties")) {
                    final PropNode ldapAuthPropNode = root.getChild("ldapAuthenticationProperties");

                    boolean legacyLdapConversion = false;

                    final ArrayList<LdapBaseDn> baseDnList = new ArrayList<>();
                    // The "baseDnList" child is read without a presence check, so a node that has
                    // "ldapAuthenticationProperties" is expected to contain it.
                    final PropNode baseDnListNode = ldapAuthPropNode.getChild("baseDnList");
                    for (final PropNode baseDnNode : baseDnListNode) {
                        final LdapBaseDn baseDn = new LdapBaseDn(baseDnNode.getString("value"),
                                baseDnNode.getBoolean("searchSubtree"));
                        baseDnList.add(baseDn);
                    }

                    final String serverString = ldapAuthPropNode.getString("serverString");
                    final String port = ldapAuthPropNode.getString("port");
                    // The key is read as "useSLLorTSL", exactly the spelling writeConfig uses, so
                    // the two must stay identical.
                    final boolean useSSLorTSL = ldapAuthPropNode.getBoolean("useSLLorTSL");

                    // A legacy single baseDN is migrated into the baseDnList
                    final String baseDN = ldapAuthPropNode.getString("baseDN", null);
                    // A legacy single "baseDN" is appended with subtree search enabled, after any
                    // entries from "baseDnList".
                    if (baseDN != null) {
                        baseDnList.add(new LdapBaseDn(baseDN, true));
                    }

                    // check for the legacy LDAP configuration with mapUserTo
                    final String mapUserTo = ldapAuthPropNode.getString("mapUserTo", null);
                    final LdapAuthenticationFields fields;
                    // In the legacy layout, the mapUserTo attribute becomes the username
                    // attribute, the user filter and display-name attribute take fixed values, and
                    // every stored user is converted to FULL_DN authentication below.
                    if (mapUserTo != null) {
                        fields = new LdapAuthenticationFields("(&(objectCategory=Person)(objectClass=user)(CN=*))", mapUserTo, "displayName");

                        legacyLdapConversion = true;
                    } else {
                        final PropNode ldapFields = ldapAuthPropNode.getChild("fields");
                        // Each missing field falls back to its own default, so a partly filled
                        // "fields" node still yields complete search settings.
                        final String userObjectCategory = ldapFields.getString("userSearchString", "(&(objectCategory=Person)(objectClass=user)(CN=*))");
                        final String userUsername = ldapFields.getString("userUsername", "sAMAccountName");
                        final String userDisplayName = ldapFields.getString("userDisplayName", "displayName");

                        fields = new LdapAuthenticationFields(userObjectCategory, userUsername, userDisplayName);
                    }

                    final String ldapUsername = ldapAuthPropNode.getString("ldapUsername", null);
                    // The password is stored encrypted and Base64 encoded; a stored value that
                    // fails to decrypt aborts the whole read with a RuntimeException.
                    final String ldapPassword = decryptStringOrNull(ldapAuthPropNode.getString("ldapPassword", null));

                    // Replaces the whole settings object in one assignment, before users are read,
                    // so a failure while reading users leaves the new settings in place.
                    ldapAuthProperties = new LdapAuthenticationProperties(
                            serverString,
                            port,
                            useSSLorTSL,
                            baseDnList,
                            ldapUsername,
                            ldapPassword,
                            fields
                    );

                    if (ldapAuthPropNode.hasChild("users")) {
                        final PropNode usersNode = ldapAuthPropNode.getChild("users");

                        for (final PropNode userNode : usersNode.getChildren()) {
                            // Usernames are lowercased on load, so map keys read from the store
                            // are lowercase whatever their stored case.
                            final String username = userNode.getName().toLowerCase();

                            final String ldapServerId = userNode.getString("ldapServerId", null);

                            if (legacyLdapConversion) {
                                String customDn = userNode.getString("customDn", null);
                                if (customDn == null) {
                                    // A legacy user without a customDn gets a DN built from the
                                    // old attribute, the lowercased name and the legacy base DN;
                                    // for example mapUserTo "uid", node "User1" and baseDN
                                    // "ou=people,dc=corp" give "uid=user1,ou=people,dc=corp".
                                    customDn = String.format("%s=%s,%s", mapUserTo, username, baseDN);
                                }
                                final LdapAuthenticationUserProperties userProperties = new LdapAuthenticationUserProperties(LdapAuthenticationMethod.FULL_DN, customDn, null, ldapServerId);

                                userMap.put(username, new User(username, userProperties));
                            } else {
                                // In the current layout, "authMethod" is read without a default,
                                // while the method value, cached DN and server id may each be
                                // absent.
                                final LdapAuthenticationMethod authMethod = LDAP_AUTH_METHOD_STRINGER.fromString(userNode.getString("authMethod"));
                                final String authMethodValue = userNode.getString("authMethodValue", null);
                                final String cachedDn = userNode.getString("cachedDn", null);

                                final LdapAuthenticationUserProperties userProperties = new LdapAuthenticationUserProperties(authMethod, authMethodValue, cachedDn, ldapServerId);

                                userMap.put(username, new User(username, userProperties));
                            }
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Writes the complete current state under the "ldapAuthenticationProperties" node. No "baseDN"
     * or "mapUserTo" key is written, so after the first write a legacy config is read back through
     * the current-layout path. It reads ldapAuthProperties and userMap, so callers must hold
     * configLock.
     */
    private void writeConfig() throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                // Replacing the node drops every previously stored child, including users no
                // longer in userMap and legacy keys.
                final PropNode ldapAuthPropNode = root.addOrReplaceChild("ldapAuthenticationProperties");
                ldapAuthPropNode.putString("serverString", ldapAuthProperties.getServerString());
                ldapAuthPropNode.putString("port", ldapAuthProperties.getPort());
                ldapAuthPropNode.putBoolean("useSLLorTSL", ldapAuthProperties.isUseSSLorTSL());
                ldapAuthPropNode.putString("ldapUsername", ldapAuthProperties.getLdapUser());
                // encryptStringOrNull keeps a null password null; otherwise the value is encrypted
                // before it reaches the store.
                ldapAuthPropNode.putString("ldapPassword", encryptStringOrNull(ldapAuthProperties.getLdapPassword()));

                final PropNode ldapFieldsNode = ldapAuthPropNode.addChild("fields");
                ldapFieldsNode.putString("userSearchString", ldapAuthProperties.getLdapFields().getUserSearchString());
                ldapFieldsNode.putString("userUsername", ldapAuthProperties.getLdapFields().getUserUsername());
                ldapFieldsNode.putString("userDisplayName", ldapAuthProperties.getLdapFields().getUserDisplayName());

                final PropNode baseDnListNode = ldapAuthPropNode.addChild("baseDnList");
                for (final LdapBaseDn baseDn : ldapAuthProperties.getBaseDNList()) {
                    final PropNode baseDnNode = baseDnListNode.addChild();
                    baseDnNode.putString("value", baseDn.getBaseDn());
                    baseDnNode.putBoolean("searchSubtree", baseDn.isSubtreeSearch());
                }

                // One child per user, named by the username, which readConfig lowercases again
                // when loading.
                final PropNode usersNode = ldapAuthPropNode.addChild("users");
                for (final User user : userMap.values()) {
                    final PropNode userNode = usersNode.addChild(user.getUsername());
                    userNode.putString("authMethod", LDAP_AUTH_METHOD_STRINGER.toString(user.getUserProperties().getAuthenticationMethod()));
                    userNode.putString("authMethodValue", user.getUserProperties().getAuthenticationMethodValue());
                    userNode.putString("cachedDn", user.getUserProperties().getCachedDn());
                    userNode.putString("ldapServerId", user.getUserProperties().getLdapServerId());
                }
                return null;
            }
        });
    }

    /**
     * Persistence failures are logged and swallowed, so an in-memory change and its event stand
     * even when the store write fails.
     */
    private void writeConfigNoError() {
        try {
            writeConfig();
        } catch (Exception e) {
            LOGGER.error("failed to save ldap manager data", e);
        }
    }

    // LdapAuthenticationManagerListener methods

    @Override
    public void addLdapAuthenticationManagerListener(LdapAuthenticationManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Listener registration is refused once close has begun, so no listener can be added to a
        // closed dispatcher.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeLdapAuthenticationManagerListener(LdapAuthenticationManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Called while configLock is held; the event goes to the dispatcher proxy rather than straight
     * to listeners.
     */
    private void fireLdapAuthenticationManagerEvent(LdapAuthenticationManagerEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("LdapAuthenticationManagerEvent is null");
        }

        eventDispatcher.getDispatchingProxy().ldapAuthenticationManagerEvent(event);
    }

    private void fireLdapAuthenticationManagerBulkEvent(LdapAuthenticationManagerBulkEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("LdapAuthenticationManagerBulkEvent is null");
        }

        eventDispatcher.getDispatchingProxy().ldapAuthenticationManagerBulkEvent(event);
    }

    // LdapAuthenticationManager methods

    @Override
    public LdapAuthenticationProperties getLdapAuthenticationProperties() {
        // Returns the held settings object itself, read under configLock so the caller sees the
        // latest assignment.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                return ldapAuthProperties;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setLdapAuthenticationProperties(LdapAuthenticationProperties ldapAuthenticationProperties) {
        if (ldapAuthenticationProperties == null) {
            throw new IllegalArgumentException("ldapAuthenticationProperties is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Equal settings are a no-op: no event is fired and nothing is written.
                if (!Objects.equals(ldapAuthProperties, ldapAuthenticationProperties)) {
                    final LdapAuthenticationProperties oldLdapAuthProperties = ldapAuthProperties;
                    ldapAuthProperties = ldapAuthenticationProperties;

                    fireLdapAuthenticationManagerEvent(new LdapAuthenticationManagerEvent(LdapAuthenticationManagerEvent.Type.AUTHENTICATION_PROPERTIES_CHANGED,
                            ldapAuthenticationProperties, oldLdapAuthProperties, null, null));

                    // The event is dispatched before the write, and a failed write is only logged,
                    // so listeners may learn of settings that were never persisted.
                    writeConfigNoError();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Adds the user or replaces its settings through addUser, which also clears any cached DN and
     * fires the matching event.
     */
    @Override
    public void enableUser(String username, LdapAuthenticationUserProperties userProperties) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (userProperties == null) {
            throw new IllegalArgumentException("userProperties is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                addUser(username, userProperties);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void enableUsers(Map<String, LdapAuthenticationUserProperties> usersMap) {
        ValidationUtils.checkNull(usersMap, "usersMap is null");

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                addUsers(usersMap);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Replaces settings only for usernames already in userMap; unknown names are skipped, not
     * added. Unlike addUsers it keeps the cached DN given by the caller.
     */
    @Override
    public void updateUsers(Map<String, LdapAuthenticationUserProperties> usersMap) {
        ValidationUtils.checkNull(usersMap, "usersMap is null");

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {

                Map<String, LdapAuthenticationUserProperties> updatedUsersMap = new HashMap<>();
                for (Entry<String, LdapAuthenticationUserProperties> entry : usersMap.entrySet()) {
                    LdapAuthenticationUserProperties userProperties = entry.getValue();
                    String username = entry.getKey();
                    if (username == null) {
                        throw new IllegalArgumentException("username is null");
                    }
                    if (userProperties == null) {
                        throw new IllegalArgumentException("userProperties is null");
                    }
                    // A user absent from the map is ignored, so this method cannot enable anyone.
                    User user = userMap.get(username);
                    if (user != null) {
                        final User newUser = new User(username, userProperties);

                        if (!newUser.equals(user)) {
                            userMap.put(username, newUser);
                            updatedUsersMap.put(username, newUser.getUserProperties());
                        }
                    }
                }

                // The bulk event fires and the config is rewritten even when no user changed, in
                // which case the event carries an empty map.
                fireLdapAuthenticationManagerBulkEvent(new LdapAuthenticationManagerBulkEvent(LdapAuthenticationManagerBulkEvent.Type.USERS_SETTINGS_CHANGED, updatedUsersMap));

                writeConfigNoError();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Removes the user through removeUser; a name that is not enabled causes no event and no
     * write.
     */
    @Override
    public void disableUser(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                removeUser(username);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * A user counts as enabled exactly when the name is a key of userMap; the lookup is
     * case-sensitive.
     */
    @Override
    public boolean isUserEnabled(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                final User user = userMap.get(username);
                return (user != null);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public LdapAuthenticationUserProperties getAuthenticationUserProperties(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                final User user = userMap.get(username);

                return (user != null) ? user.getUserProperties() : null;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The user entry and connection settings are captured together under configLock, then the LDAP
     * work runs without the lock. ACCOUNT_NAME searches for the login name, CUSTOM_ACCOUNT_NAME
     * searches for the stored method value, and FULL_DN binds directly with the stored value as
     * the DN. A user not in userMap is rejected without contacting the server.
     */
    @Override
    public boolean authenticate(String username, String password) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            final User user;
            final LdapAuthenticationProperties authProperties;

            synchronized (configLock) {
                user = userMap.get(username);
                // The settings are resolved while the lock is held, so a concurrent
                // setLdapAuthenticationProperties cannot pair this user with half-changed state.
                authProperties = getLdapAuthenticationUserProperties(user);
            }

            if (user == null) {
                LOGGER.error("User not found in map, authentication will fail");
                return false;
            }

            final LdapAuthenticationUserProperties userProperties = user.userProperties;

            switch (userProperties.getAuthenticationMethod()) {
                case ACCOUNT_NAME:
                    return authenticateUsername(authProperties, user, username, password, userProperties);
                case CUSTOM_ACCOUNT_NAME:
                    return authenticateUsername(authProperties, user, userProperties.getAuthenticationMethodValue(), password, userProperties);
                case FULL_DN:
                    return authenticateDn(authProperties, userProperties.getAuthenticationMethodValue(), password);
                default:
                    throw new RuntimeException("Unhandled authentication method: " + userProperties.getAuthenticationMethod());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds connection settings from the user's LDAP server entry in UserIdManager when the user
     * names one that exists. Otherwise, including for a null user, it returns the global
     * ldapAuthProperties. It reads that field, so it is called with configLock held.
     */
    private LdapAuthenticationProperties getLdapAuthenticationUserProperties(User user) {
        if (user != null) {
            String ldapServerId = user.getUserProperties().getLdapServerId();

            if (ldapServerId != null && !ldapServerId.isEmpty()) {
                // A server id that is missing from the provider map falls through to the global
                // settings rather than failing.
                LdapProviderConfig ldapServer = userIdManager.getLdapProviderConfigMap().get(ldapServerId);

                if (ldapServer != null) {
                    String ldapUrl = ldapServer.getProviderUrl();

                    String server;
                    String port;
                    try {
                        URI uri = new URI(ldapUrl);
                        server = uri.getHost();

                        int portNum = uri.getPort();
                        if (portNum == -1) {
                            // Without an explicit port, a URL starting "ldaps" gets 636 and one
                            // starting "ldap" gets 389; "ldaps" is tested first because it also
                            // starts with "ldap". Any other scheme keeps -1, giving the port
                            // string "-1".
                            portNum = ldapUrl.startsWith("ldaps") ? 636 : (ldapUrl.startsWith("ldap") ? 389 : portNum);
                        }
                        port = String.valueOf(portNum);
                    } catch (URISyntaxException use) {
                        // Use defaults
                        server = ldapServer.getProviderUrl();
                        // An unparseable URL is used whole as the server string with port 389.
                        port = "389";
                    }

                    // Every search base of the provider is searched with subtree scope; provider
                    // configs carry no one-level option here.
                    List<LdapBaseDn> baseDNList = ldapServer.getLdapSearchBaseConfigs().stream()
                            .map(searchBase -> new LdapBaseDn(searchBase.getSearchBase(), true))
                            .collect(Collectors.toList());

                    LdapAuthenticationFields fields = new LdapAuthenticationFields(
                            ldapServer.getUserSearchString(),
                            ldapServer.getAccountNameMapping(),
                            ldapServer.getDisplayNameMapping());

                    return new LdapAuthenticationProperties(
                            server,
                            port,
                            ldapServer.isSslEnabled(),
                            baseDNList,
                            ldapServer.getIdentity(),
                            ldapServer.getCredentials(),
                            fields);
                }
            }
        }
        // Global settings are the fallback for users without a usable per-user server.
        return ldapAuthProperties;
    }

    /**
     * Validates the given settings against the server without storing them; see
     * testServerSettingsInternal for the steps and result codes.
     */
    @Override
    public LdapAuthenticationTestResult testServerSettings(LdapAuthenticationProperties authProperties) {
        if (authProperties == null) {
            throw new IllegalArgumentException("authProperties is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            return testServerSettingsInternal(authProperties);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Lists only certificate entries whose certificate is an X509Certificate; other entry kinds in
     * the keystore are skipped.
     */
    @Override
    public List<X509Certificate> getLdapServerTrustedSslCerts() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (ldapTrustStoreLock) {
                try {
                    List<X509Certificate> certs = new ArrayList<>();
                    Enumeration<String> aliases = ldapTrustStore.aliases();

                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        Certificate cert;
                        if (ldapTrustStore.isCertificateEntry(alias) && (cert = ldapTrustStore.getCertificate(alias)) instanceof X509Certificate) {
                            certs.add((X509Certificate) cert);
                        }
                    }

                    return certs;
                } catch (GeneralSecurityException gse) {
                    throw new RuntimeException("failed to access trust store", gse);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addLdapServerTrustedSslCert(X509Certificate cert) {
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (ldapTrustStoreLock) {
                try {
                    // A certificate already present under any alias is not added again, so
                    // repeated adds leave the keystore and file unchanged.
                    if (getCertAlias(ldapTrustStore, cert) == null) {
                        // Aliases are random rather than derived from the certificate;
                        // getCertAlias finds entries by certificate equality instead of by alias.
                        String alias = generateRandomAlias();
                        ldapTrustStore.setCertificateEntry(alias, cert);
                        // The whole keystore is rewritten to its file after each change, under
                        // ldapTrustStoreLock so concurrent adds and removes cannot interleave
                        // writes.
                        writeLdapTrustStore(ldapTrustStore, ldapTrustStoreFile);
                    }
                } catch (GeneralSecurityException | IOException gse) {
                    throw new RuntimeException("failed to access trust store", gse);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Synchronises on the shared supplier so concurrent callers draw aliases one at a time.
     */
    public static String generateRandomAlias() {
        String alias;
        synchronized (LDAP_TRUSTSTORE_ALIAS_GENERATOR) {
            alias = LDAP_TRUSTSTORE_ALIAS_GENERATOR.get();
        }
        return alias;
    }

    /**
     * Linear scan over all aliases; returns the first certificate entry equal to cert, or null
     * when none matches.
     */
    private static String getCertAlias(KeyStore keyStore, X509Certificate cert) throws GeneralSecurityException {
        if (keyStore == null) {
            throw new IllegalArgumentException("keyStore is null");
        }
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }

        Enumeration<String> aliases = keyStore.aliases();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isCertificateEntry(alias) && keyStore.getCertificate(alias).equals(cert)) {
                return alias;
            }
        }

        return null;
    }

    /**
     * Deletes the matching entry and rewrites the file; an unknown certificate changes nothing.
     */
    @Override
    public void removeLdapServerTrustedSslCert(X509Certificate cert) {
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            synchronized (ldapTrustStoreLock) {
                try {
                    String alias = getCertAlias(ldapTrustStore, cert);
                    if (alias != null) {
                        ldapTrustStore.deleteEntry(alias);
                        writeLdapTrustStore(ldapTrustStore, ldapTrustStoreFile);
                    }
                } catch (GeneralSecurityException | IOException gse) {
                    throw new RuntimeException("failed to access trust store", gse);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Adds or replaces one user, with configLock already held by the caller. Because the cached DN
     * is cleared first, re-enabling a user who has a cached DN compares unequal and fires
     * USER_SETTINGS_CHANGED, dropping that cache. Identical settings for a user without a cached
     * DN cause no event and no write.
     */
    private void addUser(String username, LdapAuthenticationUserProperties userProperties) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (userProperties == null) {
            throw new IllegalArgumentException("userProperties is null");
        }

        LOGGER.info("Adding user: " + username);

        // Settings from the UI / user diretory API never contain cache DN
        // The cached DN is only set by the search/bind authentication
        userProperties = userProperties.setCachedDn(null);

        // The existing entry decides between USER_ADDED for a new name and USER_SETTINGS_CHANGED
        // for a known one.
        User user = userMap.get(username);

        if (user == null) {
            user = new User(username, userProperties);

            userMap.put(username, user);

            fireLdapAuthenticationManagerEvent(new LdapAuthenticationManagerEvent(LdapAuthenticationManagerEvent.Type.USER_ADDED,
                    null, null, username, userProperties));

            writeConfigNoError();
        } else {
            final User newUser = new User(username, userProperties);

            if (!newUser.equals(user)) {
                userMap.put(username, newUser);

                fireLdapAuthenticationManagerEvent(new LdapAuthenticationManagerEvent(LdapAuthenticationManagerEvent.Type.USER_SETTINGS_CHANGED,
                        null, null, username, userProperties));

                writeConfigNoError();
            }
        }
    }

    /**
     * Bulk form of addUser: each entry is validated, cleared of its cached DN and sorted into the
     * new or changed set. Two bulk events follow, USERS_ADDED then USERS_SETTINGS_CHANGED, each
     * fired even when its map is empty, and a single write at the end.
     */
    private void addUsers(Map<String, LdapAuthenticationUserProperties> usersMap) {
        ValidationUtils.checkNull(usersMap, "usersmap is null");

        Map<String, LdapAuthenticationUserProperties> newUsersMap = new HashMap<>();
        Map<String, LdapAuthenticationUserProperties> updatedUsersMap = new HashMap<>();

        for (String username : usersMap.keySet()) {
            LdapAuthenticationUserProperties userProperties = usersMap.get(username);
            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }
            if (userProperties == null) {
                throw new IllegalArgumentException("userProperties is null");
            }

            // Settings from the UI / user diretory API never contain cache DN
            // The cached DN is only set by the search/bind authentication
            userProperties = userProperties.setCachedDn(null);

            User user = userMap.get(username);

            if (user == null) {
                user = new User(username, userProperties);
                userMap.put(username, user);
                newUsersMap.put(username, user.getUserProperties());
            } else {
                final User newUser = new User(username, userProperties);
                if (!newUser.equals(user)) {
                    userMap.put(username, newUser);
                    updatedUsersMap.put(username, newUser.getUserProperties());
                }
            }
        }

        fireLdapAuthenticationManagerBulkEvent(new LdapAuthenticationManagerBulkEvent(LdapAuthenticationManagerBulkEvent.Type.USERS_ADDED,
                newUsersMap));

        fireLdapAuthenticationManagerBulkEvent(new LdapAuthenticationManagerBulkEvent(LdapAuthenticationManagerBulkEvent.Type.USERS_SETTINGS_CHANGED,
                updatedUsersMap));

        writeConfigNoError();
    }

    /**
     * Removal fires USER_REMOVED and writes only when the name was actually present.
     */
    private void removeUser(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (userMap.remove(username) != null) {
            fireLdapAuthenticationManagerEvent(new LdapAuthenticationManagerEvent(LdapAuthenticationManagerEvent.Type.USER_REMOVED,
                    null, null, username, null));

            writeConfigNoError();
        }
    }

    /**
     * Removes each listed user from userMap; the USERS_REMOVED event is fired and the config
     * rewritten even when none were present.
     */
    private void removeUsers(List<UserInfo> usersList) {
        ValidationUtils.checkNull(usersList, "usersList is null");

        Map<String, LdapAuthenticationUserProperties> map = new HashMap<>();

        for (UserInfo userInfo : usersList) {
            if (userMap.remove(userInfo.getUsername()) != null) {
                // The event reports the LDAP properties carried by the UserInfo, not those of the
                // entry just removed from userMap.
                map.put(userInfo.getUsername(), userInfo.getLdapUserProperties());
            }
        }

        fireLdapAuthenticationManagerBulkEvent(new LdapAuthenticationManagerBulkEvent(LdapAuthenticationManagerBulkEvent.Type.USERS_REMOVED,
                map));

        writeConfigNoError();
    }

    /**
     * Lists directory users for the global settings only, ignoring per-user servers. Without an
     * admin bind user it returns an empty result at once.
     */
    @Override
    public LdapFoundUsers findAllLdapUsers() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }
        try {
            final LdapAuthenticationProperties authProperties;
            synchronized (configLock) {
                authProperties = ldapAuthProperties;
            }

            if (authProperties.getLdapUser() == null) {
                // If no admin authenticaion provided, ignore this request and return empty data right away
                return new LdapFoundUsers(Collections.emptyMap());
            }

            return findAllLdapUsers(authProperties);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Searches one base DN for users in pages of 250, returning accountName, displayName and DN
     * for each hit. A base DN that does not exist, or any naming or encoding error, yields an
     * empty list for that base DN instead of failing the caller.
     */
    private static List<LdapFoundUser> findAllLdapUsers(LdapAuthenticationProperties ldapProps, InitialLdapContext context, LdapBaseDn baseDn) {
        final SearchControls controls = new SearchControls();
        // Subtree scope searches the whole tree below the base DN; one-level scope searches only
        // its direct children.
        controls.setSearchScope(baseDn.isSubtreeSearch() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
        // "cn" is always requested because it is the display-name fallback below.
        String[] attrIDs = {"cn", ldapProps.getLdapFields().getUserUsername(), ldapProps.getLdapFields().getUserDisplayName()};
        controls.setReturningAttributes(attrIDs);

        NamingEnumeration<SearchResult> enumResult = null;
        List<LdapFoundUser> users = new ArrayList<>();

        try {
            final String filter;
            // An empty or null configured filter falls back to the same person filter readConfig
            // uses as its default.
            if (org.apache.commons.lang.StringUtils.isEmpty(ldapProps.getLdapFields().getUserSearchString())) {
                filter = "(&(objectCategory=Person)(objectClass=user)(CN=*))";
            } else {
                filter = ldapProps.getLdapFields().getUserSearchString();
            }

            // The first request carries a null cookie; each later request sends back the cookie
            // from the server's paged response control, and the loop ends when that cookie is
            // null.
            byte[] cookie = null;
            do {
                // Control for requesting paged results
                context.setRequestControls(new Control[]{new PagedResultsControl(250, cookie, Control.CRITICAL)});
                // The request controls set on the context apply to this search; marking the
                // control critical makes a server that cannot page reject the search instead of
                // ignoring the control.
                enumResult = context.search(baseDn.getBaseDn(), filter, controls);
                if (enumResult != null) {
                    while (enumResult.hasMoreElements()) {
                        SearchResult searchResult = enumResult.nextElement();
                        Attributes attributes = searchResult.getAttributes();
                        Attribute accountNameAttr = attributes.get(ldapProps.getLdapFields().getUserUsername());

                        Attribute displayNameAttr = attributes.get(ldapProps.getLdapFields().getUserDisplayName());
                        // Entries without the username attribute are skipped; an entry missing
                        // both the display-name attribute and cn is also skipped by the continue
                        // below.
                        if (accountNameAttr != null) {

                            final String displayName;
                            if (displayNameAttr == null) {
                                Attribute cnAttr = attributes.get("cn");
                                if (cnAttr == null) {
                                    continue;
                                }
                                displayName = cnAttr.get().toString();
                            } else {
                                displayName = displayNameAttr.get().toString();
                            }

                            final String accountName = accountNameAttr.get().toString();
                            final String dn = searchResult.getNameInNamespace();

                            users.add(new LdapFoundUser(accountName, displayName, dn));
                        }
                    }
                }

                // Examine the paged results control response
                Control[] responseControls = context.getResponseControls();
                // Only a PagedResultsResponseControl updates the cookie; other response controls
                // are ignored.
                if (responseControls != null) {
                    for (Control control : responseControls) {
                        if (control instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                            cookie = prrc.getCookie();
                        }
                    }
                }
            } while (cookie != null);

            return users;
        } catch (NameNotFoundException nnfe) {
            LOGGER.debug(() -> "Could not find base DN: " + baseDn.getBaseDn(), nnfe);
            return Collections.emptyList();
        } catch (NamingException ne) {
            LOGGER.debug("ldap authentication error", ne);
            return Collections.emptyList();
        } catch (IOException ioe) {
            LOGGER.debug("ldap search error", ioe);
            return Collections.emptyList();
        } finally {
            if (enumResult != null) {
                try {
                    enumResult.close();
                } catch (Exception e) {
                    LOGGER.error("Error closing result", e);
                }
            }
        }
    }

    /**
     * Binds once with the admin credentials and searches each configured base DN in turn, keying
     * results by base DN. A failed admin bind gives an empty result.
     */
    private static LdapFoundUsers findAllLdapUsers(LdapAuthenticationProperties ldapProps) {
        Hashtable<String, String> environment = getLdapEnvironment(ldapProps, ldapProps.getLdapUser(), ldapProps.getLdapPassword());

        InitialLdapContext context = null;

        Map<LdapBaseDn, List<LdapFoundUser>> users = new HashMap<>();
        try {
            context = new InitialLdapContext(environment, null);

            for (LdapBaseDn baseDn : ldapProps.getBaseDNList()) {
                users.put(baseDn, findAllLdapUsers(ldapProps, context, baseDn));
            }

            return new LdapFoundUsers(users);
        } catch (AuthenticationException ae) {
            LOGGER.debug(() -> "ldap authentication failed: " + ldapProps.getLdapUser(), ae);
            return new LdapFoundUsers(Collections.emptyMap());
        } catch (NamingException ne) {
            // Returns whatever has been collected so far; the per-base-DN helper handles its own
            // naming errors, so this path mostly covers failures while opening the context.
            LOGGER.debug("ldap authentication error", ne);
            return new LdapFoundUsers(users);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (Exception e) {
                    LOGGER.error("Error closing context", e);
                }
            }
        }
    }

    // Escapes the special characters of an LDAP search filter value (RFC 4515)
    private static String escapeLdapFilterValue(String value) {
        // Null passes through as null.
        if (value == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder(value.length());
        // Each filter metacharacter is replaced by a backslash and its two-digit hex code; for
        // example "a*(b)" becomes "a\2a\28b\29", so a login name cannot change the structure of
        // the search filter.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    builder.append("\\5c");
                    break;
                case '*':
                    builder.append("\\2a");
                    break;
                case '(':
                    builder.append("\\28");
                    break;
                case ')':
                    builder.append("\\29");
                    break;
                case '\0':
                    builder.append("\\00");
                    break;
                default:
                    builder.append(c);
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Returns the DN of the first entry in this base DN matching the configured filter and the
     * escaped username, or null when none is found. Naming errors propagate to searchForUser.
     */
    private static String searchForUserInBaseDn(LdapAuthenticationProperties ldapProps, DirContext context, LdapBaseDn baseDn, String ldapUsername) throws NamingException {
        final SearchControls controls = new SearchControls();
        controls.setSearchScope(baseDn.isSubtreeSearch() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
        // At most one result is requested and the server gets 5000 ms, since only one DN is
        // needed.
        controls.setCountLimit(1);
        controls.setTimeLimit(5000);
        NamingEnumeration<SearchResult> enumResult = null;
        try {
            // The login name goes through escapeLdapFilterValue before being placed in the filter;
            // the configured filter and attribute name are inserted as they are.
            final String filter = String.format("(&(%s)(%s=%s))", ldapProps.getLdapFields().getUserSearchString(), ldapProps.getLdapFields().getUserUsername(), escapeLdapFilterValue(ldapUsername));

            enumResult = context.search(baseDn.getBaseDn(), filter, controls);

            if (enumResult.hasMoreElements()) {
                SearchResult searchResult = enumResult.nextElement();
                return searchResult.getNameInNamespace();
            }

            return null;
        } finally {
            if (enumResult != null) {
                try {
                    enumResult.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Binds with the admin credentials and tries the base DNs in list order, returning the first
     * DN found. A failed bind or any naming error is logged and yields null, which
     * authenticateUsername treats as user not found.
     */
    private static String searchForUser(LdapAuthenticationProperties ldapProps, String ldapUsername) {
        Hashtable<String, String> environment = getLdapEnvironment(ldapProps, ldapProps.getLdapUser(), ldapProps.getLdapPassword());
        DirContext context = null;

        try {
            context = new InitialDirContext(environment);

            for (final LdapBaseDn baseDn : ldapProps.getBaseDNList()) {
                String dn = searchForUserInBaseDn(ldapProps, context, baseDn, ldapUsername);
                if (dn != null) {
                    return dn;
                }
            }

            return null;
        } catch (AuthenticationException ae) {
            LOGGER.debug(() -> "ldap authentication failed: " + ldapProps.getLdapUser(), ae);
            return null;
        } catch (NamingException ne) {
            LOGGER.debug("ldap authentication error", ne);
            return null;
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (Exception e) {
                    LOGGER.error("Error closing context", e);
                }
            }
        }
    }

    /**
     * Builds the JNDI environment for a simple bind as bindDn with password, following referrals.
     * When SSL is on, it sets the "ssl" protocol and routes sockets through LdapSslSocketFactory,
     * so server certificates are checked against this manager's trust store.
     */
    private static Hashtable<String, String> getLdapEnvironment(LdapAuthenticationProperties ldapProps, String bindDn, String password) {
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(DirContext.INITIAL_CONTEXT_FACTORY, JAVASOFT_LDAP_STRING);
        environment.put(DirContext.PROVIDER_URL, getServerUrl(ldapProps));
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, bindDn);
        environment.put(Context.SECURITY_CREDENTIALS, password);
        environment.put(Context.REFERRAL, "follow"); // Follow referrals
        // "finding" dereferences aliases only while locating the search base, not among the search
        // results.
        environment.put(JAVA_DEREF_ALIAS_STRING, "finding");
        if (ldapProps.isUseSSLorTSL()) {
            environment.put(Context.SECURITY_PROTOCOL, "ssl");
            environment.put("java.naming.ldap.factory.socket", LdapSslSocketFactory.class.getName());
        }
        return environment;
    }

    /**
     * Records a DN found by search so later logins can skip the search. It returns the updated
     * properties whether or not they were stored.
     */
    private LdapAuthenticationUserProperties storeCachedDn(User user, String dn) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_AUTHENTICATION_MANAGER_CLOSED);
        }

        try {
            String username = user.username;
            LdapAuthenticationUserProperties userProperties = user.userProperties.setCachedDn(dn);

            User newUser = new User(username, userProperties);
            synchronized (configLock) {
                // The cache is written only if the map still holds exactly the entry the login
                // started from; if the user was changed or removed meanwhile, that newer state
                // wins and the DN is dropped.
                if (user.equals(userMap.get(username)) && !newUser.equals(user)) {
                    userMap.put(username, newUser);
                    writeConfigNoError();
                }
            }

            return userProperties;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private static String getServerUrl(LdapAuthenticationProperties ldapProps) {
        final String serverString = ldapProps.getServerString().trim();
        final String port = ldapProps.getPort().isEmpty() ? "389" : ldapProps.getPort();

        // LDAP connection string:
        final StringBuilder builder = new StringBuilder();
        builder.append("ldap://").append(serverString).append(':').append(port);
        return builder.toString();
    }

    /**
     * Uses the cached DN when present; otherwise it searches for the DN, caches it through
     * storeCachedDn and binds. A DN that is cached but no longer valid is not cleared here, so the
     * bind simply fails.
     */
    private boolean authenticateUsername(LdapAuthenticationProperties ldapProps, User user, String ldapUsername, String password, LdapAuthenticationUserProperties userProperties) {
        String dn = userProperties.getCachedDn();

        if (dn == null) {
            dn = searchForUser(ldapProps, ldapUsername);
            if (dn == null) {
                LOGGER.debug("Could not find user on server: {}", ldapUsername);
                return false;
            }

            storeCachedDn(user, dn);
        }

        return authenticateDn(ldapProps, dn, password);
    }

    /**
     * Checks the password by opening a context bound as dn; success of the bind is success of the
     * login. Authentication and other naming errors are logged and return false.
     */
    private static boolean authenticateDn(LdapAuthenticationProperties ldapProps, String dn, String password) {
        if (ldapProps == null) {
            throw new IllegalArgumentException("ldapProps is null");
        }
        if (dn == null) {
            throw new IllegalArgumentException("dn is null");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        // An empty password is rejected before contacting the server, because LDAP servers treat a
        // simple bind with a DN and empty password as an unauthenticated bind that can succeed.
        if (password.isEmpty()) {
            LOGGER.debug("ldap authentication rejected, empty password: {}", dn);
            return false;
        }

        final Hashtable<String, String> env = getLdapEnvironment(ldapProps, dn, password);

        DirContext authContext = null;
        try {
            // Creating the context performs the bind; the context is not used afterwards and is
            // closed in finally.
            authContext = new InitialLdapContext(env, null);
            LOGGER.info("ldap authentication successful: {}", dn);
            return true;
        } catch (AuthenticationException ae) {
            LOGGER.error("ldap authentication failed: {}", dn, ae);
        } catch (NamingException ne) {
            LOGGER.error("ldap authentication error", ne);
        } finally {
            if (authContext != null) {
                try {
                    authContext.close();
                } catch (Exception e) {
                    LOGGER.error("Error closing context", e);
                }
            }
        }

        return false;
    }

    /**
     * Maps the outcome of opening a context with env to a result code. The three specific catches
     * must come before NamingException, their superclass; a failure to close the opened context
     * counts as OTHER.
     */
    private static LdapAuthenticationTestResult testServerConnection(Hashtable<String, String> env) {
        try {
            DirContext context = new InitialDirContext(env);
            try {
                context.close();
                return LdapAuthenticationTestResult.SUCCESS;
            } catch (Exception e) {
                LOGGER.error("Error closing context", e);
                return LdapAuthenticationTestResult.OTHER;
            }
        } catch (CommunicationException ce) {
            LOGGER.error("Error connecting to LDAP server", ce);
            return LdapAuthenticationTestResult.NO_CONNECTION;
        } catch (AuthenticationException ae) {
            LOGGER.error("Authentication error while connecting to LDAP server without authentication", ae);
            return LdapAuthenticationTestResult.AUTHENTICATION_FAILED;
        } catch (InvalidNameException ine) {
            LOGGER.error("Cannot find LDAP URL", ine);
            return LdapAuthenticationTestResult.INVALID_PATH;
        } catch (NamingException e) {
            LOGGER.error("Non-authentication error occurred while connecting to LDAP server", e);
            return LdapAuthenticationTestResult.OTHER;
        }
    }

    /**
     * Requires server, admin user and password, returning SETTINGS_NOT_PROVIDED when any is null
     * or empty. It then connects twice with the same URL and SSL options: first without
     * credentials, then with the admin credentials. The first non-SUCCESS result is returned.
     */
    private static LdapAuthenticationTestResult testServerSettingsInternal(LdapAuthenticationProperties ldapProps) {
        if (ldapProps == null) {
            throw new IllegalArgumentException("ldapProps is null");
        }

        if (ldapProps.getServerString() == null || ldapProps.getServerString().isEmpty()) {
            LOGGER.error("LDAP server URL not provided for test");
            return LdapAuthenticationTestResult.SETTINGS_NOT_PROVIDED;
        }

        if (ldapProps.getLdapUser() == null || ldapProps.getLdapUser().isEmpty()) {
            LOGGER.error("LDAP username not provided for test");
            return LdapAuthenticationTestResult.SETTINGS_NOT_PROVIDED;
        }

        if (ldapProps.getLdapPassword() == null || ldapProps.getLdapPassword().isEmpty()) {
            LOGGER.error("LDAP password not provided for test");
            return LdapAuthenticationTestResult.SETTINGS_NOT_PROVIDED;
        }

        // Test 1: try connecting to the server without admin user/password

        final String authSecurity = "simple";

        // Create environment hashmap
        final Hashtable<String, String> env = new Hashtable<>(8);

        // Using Sun Microsystem LDAP implementation for JNDI
        env.put(Context.INITIAL_CONTEXT_FACTORY, JAVASOFT_LDAP_STRING);

        // LDAP connection string:
        env.put(Context.PROVIDER_URL, getServerUrl(ldapProps));

        if (ldapProps.isUseSSLorTSL()) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", LdapSslSocketFactory.class.getName());
        }

        // The first test sets simple authentication without a principal, which checks reachability
        // and, with SSL, the certificate before any credentials are involved.
        env.put(Context.SECURITY_AUTHENTICATION, authSecurity);
        env.put(Context.REFERRAL, "follow"); // Follow referrals

        LdapAuthenticationTestResult result = testServerConnection(env);
        if (result != LdapAuthenticationTestResult.SUCCESS) {
            return result;
        }

        // Now add admin authentication

        env.put(Context.SECURITY_PRINCIPAL, ldapProps.getLdapUser());
        // Adding credentials to the same environment makes the second test an admin bind, so
        // AUTHENTICATION_FAILED here points at the admin user or password.
        env.put(Context.SECURITY_CREDENTIALS, ldapProps.getLdapPassword());

        result = testServerConnection(env);
        if (result != LdapAuthenticationTestResult.SUCCESS) {
            return result;
        }

        return LdapAuthenticationTestResult.SUCCESS;
    }

    /**
     * Loads the keystore of the platform default type from the file with a fixed password; if the
     * file does not exist, an empty keystore is created and written to it at once, so the file
     * exists after the first start.
     */
    public static KeyStore readLdapTrustStore(File ldapTrustStoreFile) throws IOException, GeneralSecurityException {
        final char[] ldapTrustStorePassword = "TRUSTSTORE_PASSWORD_PLACEHOLDER".toCharArray();
        KeyStore ldapTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());

        if (ldapTrustStoreFile.exists()) {
            try (FileInputStream fis = new FileInputStream(ldapTrustStoreFile)) {
                ldapTrustStore.load(fis, ldapTrustStorePassword);
            }
        } else {
            // Loading from a null stream initialises an empty keystore, which must happen before
            // it can be stored or receive entries.
            ldapTrustStore.load(null, ldapTrustStorePassword);
            try (FileOutputStream fos = new FileOutputStream(ldapTrustStoreFile)) {
                ldapTrustStore.store(fos, ldapTrustStorePassword);
            }
        }

        return ldapTrustStore;
    }

    /**
     * Overwrites the file with the full keystore using the same password readLdapTrustStore loads
     * with.
     */
    public static void writeLdapTrustStore(KeyStore ldapTrustStore, File ldapTrustStoreFile) throws IOException, GeneralSecurityException {
        final char[] ldapTrustStorePassword = "TRUSTSTORE_PASSWORD_PLACEHOLDER".toCharArray();
        try (FileOutputStream fos = new FileOutputStream(ldapTrustStoreFile)) {
            ldapTrustStore.store(fos, ldapTrustStorePassword);
        }
    }

    /**
     * UTF-8 bytes are encrypted with the shared codec and then Base64 encoded so the result can be
     * stored as a string; decryptString reverses these steps in the opposite order.
     */
    private static String encryptString(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        try {
            byte[] data = StringUtils.toUtf8Bytes(s);
            byte[] encrypted = PASSWORD_ENCRYPTION_CODEC.encode(data);
            return StringUtils.encodeBase64(encrypted);
        } catch (Exception e) {
            throw new RuntimeException("Encryption failed", e);
        }
    }

    private static String encryptStringOrNull(String s) {
        return (s != null) ? encryptString(s) : null;
    }

    /**
     * Any decoding or decryption failure is rethrown as a RuntimeException, even though the method
     * declares Exception.
     */
    private static String decryptString(String s) throws Exception {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        try {
            byte[] decoded = StringUtils.decodeBase64(s);
            byte[] decrypted = PASSWORD_ENCRYPTION_CODEC.decode(decoded);
            return StringUtils.fromUtf8Bytes(decrypted);
        } catch (Exception e) {
            throw new RuntimeException("Decryption failed", e);
        }
    }

    private static String decryptStringOrNull(String s) throws Exception {
        return (s != null) ? decryptString(s) : null;
    }

    /**
     * Immutable pairing of a username with its LDAP properties. Value equality on both fields is
     * what lets addUser, updateUsers and storeCachedDn detect whether anything changed.
     */
    @Immutable
    private static class User {
        private final String username;
        private final LdapAuthenticationUserProperties userProperties;

        public User(String username, LdapAuthenticationUserProperties userProperties) {
            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }
            if (userProperties == null) {
                throw new IllegalArgumentException("userProperties is null");
            }

            this.username = username;
            this.userProperties = userProperties;
        }

        public String getUsername() {
            return username;
        }

        public LdapAuthenticationUserProperties getUserProperties() {
            return userProperties;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof User)) {
                return false;
            }
            User u = (User) obj;
            return Objects.equals(username, u.username) && Objects.equals(userProperties, u.userProperties);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, keeping hashCode consistent with
            // equals.
            return Objects.hashCode(username) ^ Objects.hashCode(userProperties);
        }
    }

    /**
     * Applies UserManager deletions to userMap under configLock; other event types are ignored.
     */
    private class UserManagerListenerImpl implements UserManagerListener {

        @Override
        public void userManagerEvent(UserManagerEvent event) {
            // After close the event is dropped silently instead of throwing, since the caller is
            // UserManager's event delivery.
            if (!shutdownSynchronizer.acquire()) {
                return;
            }
            try {
                switch (event.getType()) {
                    case USER_REMOVED:
                        synchronized (configLock) {
                            removeUser(event.getUsername());
                        }
                        break;
                }
            } finally {
                shutdownSynchronizer.release();
            }
        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            if (!shutdownSynchronizer.acquire()) {
                return;
            }
            try {
                switch (event.getType()) {
                    // Bulk removals go through removeUsers, which fires one USERS_REMOVED event
                    // and performs a single write for the whole batch.
                    case USERS_REMOVED:
                        synchronized (configLock) {
                            removeUsers(event.getUserInfoList());
                        }
                        break;
                }
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }
}
