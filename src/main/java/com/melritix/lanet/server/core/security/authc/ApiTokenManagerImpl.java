/*
 * Keeps one API token per username in memory, mirrors that map into a property-node store, and
 * tells listeners when a user's token is created or removed. The constructor loads the map from
 * the store and subscribes to the user manager, whose removal events then prune entries. Public
 * calls bracket their work between shutdownSynchronizer.acquire and release and touch userMap
 * under configLock. Each change rewrites the whole apiToken subtree through writeConfigNoError;
 * generate and revoke then fire an ApiTokenManagerEvent. Tokens are SHA-256 digests of
 * codec-transformed random text and are stored encrypted with a fixed XOR codec.
 */
package com.melritix.lanet.server.core.security.authc;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.encoding.Codec;
import com.melritix.commons.encoding.DigestEncoder;
import com.melritix.commons.encoding.Encoder;
import com.melritix.commons.encoding.EncoderChain;
import com.melritix.commons.encoding.EncodingException;
import com.melritix.commons.encoding.XorCodec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiTokenManagerImpl implements ApiTokenManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Layout in the store: root child apiToken, its child users, then one child per username
     * carrying the token attribute.
     */
    private static final String ROOT_NODE = "apiToken";
    private static final String USERS_NODE = "users";
    private static final String TOKEN_ATTRIBUTE = "token";

    @GuardedBy("self")
    private static final Codec TOKEN_CODEC;
    @GuardedBy("self")
    private static final Encoder TOKEN_HASHER;

    static {
        // TOKEN_CODEC both encrypts tokens for storage and is the first stage of TOKEN_HASHER.
        // Because readNode decrypts stored tokens with it, a different key would leave previously
        // stored tokens undecodable.
        try {
            // Do not change
            final Codec masterCodec = new XorCodec(StringUtils.decodeBase64("254x6FxJAq8we9gGVxGpp+MULfYToDv3r0TLhKCpodM="));
            final Encoder hashEncoder = new DigestEncoder("SHA-256");
            TOKEN_CODEC = masterCodec;
            // The chain applies the XOR codec first and then the SHA-256 digest, so a token
            // depends on both the random input and the codec key.
            TOKEN_HASHER = new EncoderChain(new Encoder[]{masterCodec, hashEncoder});

        } catch (Exception e) {
            // A failure here makes class initialization fail, so no instance of this class can be
            // created.
            throw new RuntimeException("failed to initialize password hashing", e);
        }
    }

    /**
     * Guards userMap and every store read or write done through readConfig and writeConfig; the
     * private helpers marked as not acquiring the lock expect the caller to hold it.
     */
    private final Object configLock = new Object();

    @GuardedBy("configLock")
    private final Map<String, User> userMap = new HashMap<>();

    private final PropNodeStore configStore;
    private final UserManager userManager;

    /**
     * Listeners are reached through this dispatcher's proxy, built with the
     * EVENT_DISPATCH_EXECUTOR, rather than called directly by this class.
     */
    private final EventDispatcher<ApiTokenManagerListener> eventDispatcher =
            EventDispatcher.makeDispatcher(ApiTokenManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Held in a field so the constructor registers and close unregisters the same instance.
     */
    private final UserManagerListener userManagerListener = new UserManagerListenerImpl();

    /**
     * Stored tokens are loaded before registering with userManager. A store read failure
     * propagates as PropNodeStoreException and no listener is registered.
     */
    public ApiTokenManagerImpl(PropNodeStore configStore, UserManager userManager) throws PropNodeStoreException {
        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        } else if (userManager == null) {
            throw new IllegalArgumentException("userManager is null");
        }

        this.configStore = configStore;
        this.userManager = userManager;

        synchronized (configLock) {
            readConfig();
        }

        userManager.addUserManagerListener(userManagerListener);

    }

    /**
     * Drops entries for usernames the user manager does not know and writes the store once at the
     * end, only if something was removed. For example, with entries a and b where only a exists, b
     * is removed and one write happens; with nothing removed, no write occurs.
     */
    @Override
    public void startupCleanup() {
        boolean changed = false;

        // Removal goes through the iterator so the map can shrink during the loop without
        // ConcurrentModificationException.
        Iterator<String> iter = userMap.keySet().iterator();
        while (iter.hasNext()) {
            String username = iter.next();

            if (!userManager.hasUser(username)) {
                iter.remove();
                changed = true;
            }
        }

        if (changed)
            writeConfigNoError();
    }

    /**
     * When shutdown() reports true, the user listener is unregistered and the call then waits in
     * waitForShutdown. Afterwards the public methods find acquire false and throw
     * IllegalStateException.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            userManager.removeUserManagerListener(userManagerListener);

            shutdownSynchronizer.waitForShutdown();
        }
    }

    // ApiTokenManager impl ---------------------------------------------------

    @Override
    public void addApiTokenManagerListener(ApiTokenManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Checked after the null test, so a null listener fails with IllegalArgumentException even
        // on a closed manager.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("api token manager is closed");
        }
        try {
            eventDispatcher.addListener(listener);

        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeApiTokenManagerListener(ApiTokenManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("api token manager is closed");
        }
        try {
            eventDispatcher.removeListener(listener);

        } finally {
            shutdownSynchronizer.release();
        }
    }


    /**
     * The following method is used to authenticate a stored API TOKEN.
     * @param token
     * @return - true if there was an authenticated token.
     */
    @Override
    public boolean authenticate(String token) {
        if (token == null) {
            throw new IllegalArgumentException("token is null");
        } else if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("api token manager is closed");
        }

        try {
            // Linear scan of all entries under configLock. compareTo returning 0 means exact
            // string equality, so the token must match the stored Base64 text character for
            // character; entries without a token are skipped.
            synchronized (configLock) {

                Collection<User> users = userMap.values();
                for (User user : users) {
                    String storedToken = user.getToken();
                    if (storedToken != null) {
                        if (token.compareTo(storedToken) == 0) {
                            return true;
                        }
                    }
                }
            }

            return false;

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Create a token for the given user.
     * @param username
     * @return - true if token was created
     */
    @Override
    public boolean generateApiKey(String username) {

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        } else if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("api token manager is closed");
        }

        // this method should throw NoSuchUserException
        try {
            // getRole serves only as an existence check; its result is discarded.
            userManager.getRole(username);
        } catch (NoSuchUserException nsue) {
            LOGGER.error(String.format("Could not get role for username (%s). User does not exist!", username),nsue);
            // This release is required because the early return happens before the try whose
            // finally releases the permit.
            shutdownSynchronizer.release();
            return false;
        }

        try {
            synchronized (configLock) {
                // check for latest user
                User user = userMap.get(username);

                // A user with no entry gets a fresh User. An existing entry is replaced, so the
                // old token stops authenticating once the new one is put.
                if (user == null) {
                    user = new User(username);
                }

                // Generated token
                String token = null;

                try {
                    // Only the 64 low bits of the random UUID are used. Long.toString yields a
                    // signed decimal string of up to 20 characters, such as "-9223372036854775808"
                    // at the minimum, which is then turned into UTF-8 bytes and hashed.
                    UUID uuid = UUID.randomUUID();
                    String uuidString = Long.toString(uuid.getLeastSignificantBits());
                    byte[] rawToken = StringUtils.toUtf8Bytes(uuidString);
                    byte[] hashedToken = TOKEN_HASHER.encode(rawToken);
                    // Token to string is Base64 of hashed
                    token = StringUtils.encodeBase64(hashedToken);

                } catch (EncodingException e) {
                    // On encoding failure the token stays null, so nothing is stored or fired and
                    // the method falls through to return false.
                    String stackTrace = ExceptionUtils.getStackTrace(e);
                    LOGGER.error(e.getLocalizedMessage());
                    LOGGER.error(stackTrace);
                }

                if (token != null) {
                    // setToken returns a new User, so the put is what makes the new token visible
                    // to lookups.
                    user = user.setToken(token);
                    userMap.put(username, user);

                    // The store is written before the event fires. A write failure is only logged,
                    // so the map keeps the new token and the event still fires.
                    writeConfigNoError();

                    // event this new change
                    this.fireStoredAuthenticationManagerEvent(new ApiTokenManagerEvent(ApiTokenManagerEvent.Type.USER_API_KEY_CHANGED, username, user.getToken()));

                    return true;
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }

        return false;
    }

    /**
     * Revoke a token for a user
     * @param username
     * @return true if successful
     */
    @Override
    public boolean revokeToken(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        } else if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("api token manager is closed");
        }

        // this method should throw NoSuchUserException
        try {
            // A missing user is only logged here and removal below still runs, so an entry left
            // for a deleted user can still be revoked.
            userManager.getRole(username);
        } catch (NoSuchUserException nsue) {
            LOGGER.error(String.format("Could not get role for username (%s). User does not exist!", username),nsue);
        }

        try {
            synchronized (configLock) {
                // Revoking a name with no entry returns true without writing the store or firing
                // an event.
                User user = userMap.remove(username);

                // fail silent
                if (user == null)
                    return true;

                writeConfigNoError();
                // The null apiKey tells listeners the user now has no token.
                this.fireStoredAuthenticationManagerEvent(new ApiTokenManagerEvent(ApiTokenManagerEvent.Type.USER_API_KEY_CHANGED, username, null));

                return true;
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public String getToken(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        } else if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("api token manager is closed");
        }

        try {
            synchronized (configLock) {
                // The name must match the map key exactly, including case. A miss returns null.
                User user = userMap.get(username);

                if (user != null) {
                    return user.getToken();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }

        return null;
    }

    @Override
    public String getUsername(String token) {
        if (token == null) {
            throw new IllegalArgumentException("token is null");
        } else if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("api token manager is closed");
        }

        try {
            // Same scan as authenticate but compared with equals; the first entry whose token
            // matches supplies the username.
            synchronized (configLock) {

                Collection<User> users = userMap.values();
                for (User user : users) {
                    String currentToken = user.getToken();

                    if (currentToken != null) {
                        if (currentToken.equals(token)) {
                            return user.getUsername();
                        }
                    }
                }
            }

        } finally {
            shutdownSynchronizer.release();
        }

        // Unlike getToken, a miss is reported by exception rather than null, so callers must
        // expect IllegalArgumentException.
        throw new IllegalArgumentException("no username found for token");
    }

    // locking methods --------------------------------------------------------

    // does not acquire lock -- use synchronized (configLock)
    private void removeUser(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        // The store is written only when an entry was actually removed, so removing a user who has
        // no token costs no write.
        if (userMap.remove(username) != null) {
            writeConfigNoError();
        }
    }

    private void fireStoredAuthenticationManagerEvent(ApiTokenManagerEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        // Every event goes through the one dispatching proxy, so all listeners added via
        // addApiTokenManagerListener are reached by it.
        ApiTokenManagerListener proxy = eventDispatcher.getDispatchingProxy();
        proxy.apiTokenManagerEvent(event);
    }

    // persistent store -------------------------------------------------------

    // does not acquire lock -- use synchronized (configLock)
    private void readConfig() throws PropNodeStoreException {

        // The node is read into a separate map, and userMap is cleared only after that read
        // returned, so a failed read leaves userMap unchanged.
        Map<String, User> nodeUserMap = readNode(configStore);
        userMap.clear();
        userMap.putAll(nodeUserMap);
    }

    protected static Map<String, User> readNode(PropNodeStore nodeStore) throws PropNodeStoreException {
        final Map<String, User> readUserMap = new HashMap<>();
        nodeStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                // A store without the apiToken child yields an empty map.
                if (root.hasChild(ROOT_NODE)) {
                    PropNode authNode = root.getChild(ROOT_NODE);

                    PropNode usersNode = authNode.getChild(USERS_NODE);
                    for (PropNode userNode : usersNode) {
                        // Names are lower-cased on load, so an entry written as "Alice" comes back
                        // keyed "alice".
                        String username = userNode.getName().toLowerCase();
                        String encryptedToken = userNode.getString(TOKEN_ATTRIBUTE);

                        // Nodes without a token attribute are skipped. A token that fails to
                        // decode throws out of perform, and no map is returned.
                        if (encryptedToken != null) {
                            String token = decryptString(encryptedToken);
                            readUserMap.put(username, new User(username, token));
                        }
                    }

                } // else new system, no stored api token data.

                return readUserMap;
            }
        });

        // The map is filled inside the op, so the captured map is returned rather than perform's
        // result.
        return readUserMap;
    }

    // does not acquire lock -- use synchronized (configLock)
    private void writeConfig() throws PropNodeStoreException {
        writeNode(userMap, configStore);
    }

    protected static void writeNode(final Map<String, User> usernameToUserMap, PropNodeStore nodeStore) throws PropNodeStoreException {
        nodeStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                // addOrReplaceChild discards the old subtree, so each write stores exactly the
                // current map. An entry removed from userMap vanishes from the store on the next
                // write.
                PropNode authNode = root.addOrReplaceChild(ROOT_NODE);

                PropNode usersNode = authNode.addChild(USERS_NODE);
                for (User user : usernameToUserMap.values()) {
                    PropNode userNode = usersNode.addChild(user.getUsername());
                    // encryptString rejects null, so every User put in userMap needs a token.
                    // generateApiKey only puts an entry after setting a non-null one.
                    userNode.putString(TOKEN_ATTRIBUTE, encryptString(user.getToken()));

                }

                return null;
            }
        });

    }

    // does not acquire lock -- use synchronized (configLock)
    private void writeConfigNoError() {
        // Any exception from the write is logged and swallowed, so callers continue with the
        // in-memory change even when the store was not updated.
        try {
            writeConfig();

        } catch (Exception e) {
            LOGGER.error("failed to save api token manager data", e);
        }
    }

    /**
     * The steps are UTF-8 bytes, then the XOR codec, then Base64. decryptString runs the reverse
     * steps in the opposite order, so both must use TOKEN_CODEC for stored values to round-trip.
     */
    private static String encryptString(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        try {
            byte[] rawBytes = StringUtils.toUtf8Bytes(s);
            byte[] encryptedBytes = TOKEN_CODEC.encode(rawBytes);
            return StringUtils.encodeBase64(encryptedBytes);
        } catch (Exception e) {
            // Any failure is wrapped unchecked; inside writeNode it leaves perform and the write
            // fails.
            throw new RuntimeException("Encryption failed", e);
        }
    }

    private static String decryptString(String s) throws EncodingException {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        byte[] encryptedBytes = StringUtils.decodeBase64(s);
        byte[] rawBytes = TOKEN_CODEC.decode(encryptedBytes);

        return StringUtils.fromUtf8Bytes(rawBytes);
    }

    // listeners --------------------------------------------------------------
    private class UserManagerListenerImpl implements UserManagerListener {

        @Override
        public void userManagerEvent(UserManagerEvent event) {
            // Events arriving after close are ignored because acquire fails. Otherwise only
            // USER_REMOVED is acted on.
            if (shutdownSynchronizer.acquire()) {
                try {
                    switch (event.getType()) {
                        case USER_REMOVED: {
                            synchronized (configLock) {
                                removeUser(event.getUsername());
                            }

                            break;
                        }
                        default:
                            break;
                    }

                } finally {
                    shutdownSynchronizer.release();
                }
            }
        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            // All listed usernames are dropped under one lock and the store is written once, even
            // if none of them had an entry. Unlike revokeToken, no ApiTokenManagerEvent is fired
            // for these removals.
            switch (event.getType()) {
                case USERS_REMOVED:
                    synchronized (configLock) {
                        event.getUserInfoList().stream()
                                .map(UserInfo::getUsername)
                                .forEach(userMap::remove);
                        writeConfigNoError();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // commons ----------------------------------------------------------------

    @Immutable
    protected static class User {

        private final String username;
        private final String token;

        /**
         * Leaves the token null. It is used only in generateApiKey, as a starting point that
         * setToken then replaces.
         */
        public User(String username) {
            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }

            this.username = username;
            this.token = null;
        }

        public User(String username, String token) {
            if (username == null) {
                throw new IllegalArgumentException("name is null");
            }

            this.username = username;
            this.token = token;
        }

        public String getUsername() {
            return username;
        }

        public String getToken() {
            return token;
        }

        /**
         * Returns a copy with the new token; the original entry is unchanged.
         */
        public User setToken(String token) {
            return new User(username, token);
        }
    }
}
