/*
 * Keeps salted PBKDF2 password hashes for locally stored users in the PropNode configuration
 * store, and checks, changes and resets them. userMap, maxStoredPreviousPasswords and
 * passwordConstraints are guarded by configLock; readConfig loads them once in the constructor,
 * and each change rewrites the whole section through writeConfig. Listener registration, password
 * changes, settings updates and authenticate first pass acquire() and release in a finally block,
 * so close() can wait for them. Password changes fire a codec-changed event after the lock is
 * left, and user removals reported by the user manager drop the matching entries.
 */
package com.melritix.lanet.server.core.security.authc;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.encoding.Codec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeRequiredException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.core.security.usercodec.UserCodecGenerator;
import com.melritix.lanet.server.core.user.UserManager;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Passwords of the users held in the server's own user directory. Only salted PBKDF2 hashes are
 * kept, in the configuration store, together with the time of the last change and the hashes of
 * the previous passwords (to refuse their reuse). A password change produces a new user-private
 * codec, announced to the listeners with the old one (null after a reset, when the old password is
 * not known).
 */
@ThreadSafe
public class StoredAuthenticationManagerImpl implements StoredAuthenticationManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * readConfig and writeConfig share these node and attribute names, so renaming one leaves data
     * that is already stored unread.
     */
    private static final String ROOT_NODE = "storedAuthentication";
    private static final String USERS_NODE = "users";
    private static final String PASSWORD_HASH_ATTRIBUTE = "passwordHash";
    private static final String LAST_CHANGED_ATTRIBUTE = "lastPasswordChangedTime";
    private static final String PREVIOUS_NODE = "previousPasswords";
    /**
     * Previous hashes are stored as hash0, hash1 and so on, with index 0 the most recent;
     * readConfig stops at the first missing index.
     */
    private static final String PREVIOUS_HASH_PREFIX = "hash";
    private static final String MAX_PREVIOUS_ATTRIBUTE = "maxStoredPreviousPasswords";
    private static final String CONSTRAINTS_NODE = "passwordConstraints";
    private static final String UPPER_CASE_ATTRIBUTE = "requiredUpperCase";
    private static final String LOWER_CASE_ATTRIBUTE = "requiredLowerCase";
    private static final String NUMERIC_ATTRIBUTE = "requiredNumeric";
    private static final String NON_ALPHANUMERIC_ATTRIBUTE = "requiredNonAlphaNumeric";
    private static final String MINIMUM_LENGTH_ATTRIBUTE = "minimumRequiredLength";

    /**
     * Used for new hashes. The scheme and iteration count are written into each hash string, so
     * matches() checks an older hash with the count it was made with, even if HASH_ITERATIONS
     * changes.
     */
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String HASH_SCHEME = "pbkdf2-sha256";
    private static final int HASH_ITERATIONS = 120_000;
    private static final int HASH_BITS = 256;
    private static final int SALT_BYTES = 16;

    /**
     * With the default of 0 no previous hashes are kept, so the reuse check sees only the current
     * password.
     */
    private static final int DEFAULT_MAX_STORED_PREVIOUS_PASSWORDS = 0;

    private final PropNodeStore configStore;
    private final UserManager userManager;
    private final UserCodecGenerator userCodecGenerator;
    private final SecureRandom random = new SecureRandom();

    /**
     * Guards the three fields below and every read or write of the store; the PBKDF2 work in
     * storePassword and matches also runs while it is held.
     */
    private final Object configLock = new Object();
    @GuardedBy("configLock")
    private final Map<String, User> userMap = new HashMap<>();
    @GuardedBy("configLock")
    private int maxStoredPreviousPasswords = DEFAULT_MAX_STORED_PREVIOUS_PASSWORDS;
    @GuardedBy("configLock")
    private PasswordConstraints passwordConstraints = new PasswordConstraints();

    private final EventDispatcher<StoredAuthenticationManagerListener> eventDispatcher =
            EventDispatcher.makeDispatcher(StoredAuthenticationManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final UserManagerListener userManagerListener = new UserManagerListenerImpl();

    /**
     * Stored state is loaded under configLock before the user manager listener is registered, so a
     * removal event can only arrive once userMap is filled. A read failure propagates as
     * PropNodeStoreException, and no listener is registered.
     */
    public StoredAuthenticationManagerImpl(PropNodeStore configStore, UserManager userManager, UserCodecGenerator userCodecGenerator)
            throws PropNodeStoreException {
        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        } else if (userManager == null) {
            throw new IllegalArgumentException("userManager is null");
        } else if (userCodecGenerator == null) {
            throw new IllegalArgumentException("userCodecGenerator is null");
        }

        this.configStore = configStore;
        this.userManager = userManager;
        this.userCodecGenerator = userCodecGenerator;

        synchronized (configLock) {
            readConfig();
        }
        userManager.addUserManagerListener(userManagerListener);
    }

    /**
     * Drops stored entries for users the user manager no longer has. The store is rewritten only
     * when something was removed, and a write error is only logged.
     */
    @Override
    public void startupCleanup() {
        synchronized (configLock) {
            boolean changed = false;
            Iterator<String> iter = userMap.keySet().iterator();
            while (iter.hasNext()) {
                if (!userManager.hasUser(iter.next())) {
                    iter.remove();
                    changed = true;
                }
            }
            if (changed) {
                writeConfigNoError();
            }
        }
    }

    /**
     * When shutdown() returns true, the user manager listener is unregistered and waitForShutdown
     * is then called; otherwise nothing is done.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            userManager.removeUserManagerListener(userManagerListener);
            shutdownSynchronizer.waitForShutdown();
        }
    }

    @Override
    public void addStoredAuthenticationManagerListener(StoredAuthenticationManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        acquire();
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeStoredAuthenticationManagerListener(StoredAuthenticationManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        acquire();
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Sets a password without knowing the old one, with no constraint or reuse check; the current
     * hash still moves into the previous list. getRole throws IllegalArgumentException for an
     * unknown user before anything is stored. A failed save makes storePassword throw, so no event
     * is fired.
     */
    @Override
    public void resetPassword(String username, String password) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        } else if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        acquire();
        try {
            Role role = getRole(username);
            synchronized (configLock) {
                storePassword(username, password);
            }
            // The old password is not known here, so there is no old codec.
            fireEvent(new StoredAuthenticationManagerEvent(StoredAuthenticationManagerEvent.Type.USER_PRIVATE_CODEC_CHANGED, username, role,
                    userCodecGenerator.generate(username, password), null));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks in this order: the old password must match (otherwise false, also for a user with no
     * stored entry), then the new one must differ from it, meet passwordConstraints, and match
     * neither the current hash nor a kept previous hash. The event carries codecs made from both
     * passwords and is fired after configLock is released.
     */
    @Override
    public boolean changePassword(String username, String oldPassword, String newPassword)
            throws PasswordConstraintsException, ReusedPasswordException, SameOldNewPasswordException {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        } else if (oldPassword == null) {
            throw new IllegalArgumentException("oldPassword is null");
        } else if (newPassword == null) {
            throw new IllegalArgumentException("newPassword is null");
        }
        acquire();
        try {
            Role role = getRole(username);
            synchronized (configLock) {
                User user = userMap.get(username);
                if (user == null || !matches(oldPassword, user.getPasswordHash())) {
                    return false;
                }
                // A plain text comparison, so this case is reported as SameOldNewPasswordException
                // before isPrevious could report it as reuse.
                if (oldPassword.equals(newPassword)) {
                    throw new SameOldNewPasswordException("the new password is the same as the old password");
                }
                if (!conforms(newPassword, passwordConstraints)) {
                    throw new PasswordConstraintsException("the new password does not meet the password constraints");
                }
                if (isPrevious(user, newPassword)) {
                    throw new ReusedPasswordException("the new password was used before");
                }
                storePassword(username, newPassword);
            }
            fireEvent(new StoredAuthenticationManagerEvent(StoredAuthenticationManagerEvent.Type.USER_PRIVATE_CODEC_CHANGED, username, role,
                    userCodecGenerator.generate(username, newPassword), userCodecGenerator.generate(username, oldPassword)));
            return true;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean isConformingPassword(String password) {
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        synchronized (configLock) {
            return conforms(password, passwordConstraints);
        }
    }

    /**
     * False for a user with no stored entry; otherwise true when the password matches the current
     * hash or any kept previous hash.
     */
    @Override
    public boolean isPreviousPassword(String username, String password) {
        if (username == null || password == null) {
            throw new IllegalArgumentException("username or password is null");
        }
        synchronized (configLock) {
            User user = userMap.get(username);
            return user != null && isPrevious(user, password);
        }
    }

    /**
     * Null for a user with no stored entry; a stored entry that lacked the attribute was read as
     * 0.
     */
    @Override
    public Long getLastPasswordChangedTime(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        synchronized (configLock) {
            User user = userMap.get(username);
            return user != null ? user.getLastPasswordChangedTime() : null;
        }
    }

    @Override
    public int getMaxStoredPreviousPasswords() {
        synchronized (configLock) {
            return maxStoredPreviousPasswords;
        }
    }

    /**
     * Every user's kept list is cut to the new limit at once, so lowering the limit discards the
     * older hashes for good, and raising it later does not bring them back. Zero empties every
     * list, and a save error is only logged.
     */
    @Override
    public void setMaxStoredPreviousPasswords(int maxStoredPreviousPasswords) {
        if (maxStoredPreviousPasswords < 0) {
            throw new IllegalArgumentException("maxStoredPreviousPasswords is negative");
        }
        acquire();
        try {
            synchronized (configLock) {
                this.maxStoredPreviousPasswords = maxStoredPreviousPasswords;
                for (Map.Entry<String, User> entry : userMap.entrySet()) {
                    entry.setValue(entry.getValue().trimPrevious(maxStoredPreviousPasswords));
                }
                writeConfigNoError();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public PasswordConstraints getPasswordConstraints() {
        synchronized (configLock) {
            return passwordConstraints;
        }
    }

    /**
     * The new constraints apply to later changePassword and isConformingPassword calls; stored
     * passwords are not rechecked, and resetPassword does not check them at all.
     */
    @Override
    public void setPasswordConstraints(PasswordConstraints constraints) {
        if (constraints == null) {
            throw new IllegalArgumentException("constraints is null");
        }
        acquire();
        try {
            synchronized (configLock) {
                this.passwordConstraints = constraints;
                writeConfigNoError();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * @return true only if a password is stored for the user and password matches it
     */
    @Override
    public boolean authenticate(String username, String password) throws PasswordChangeRequiredException {
        // Null input fails the check instead of throwing IllegalArgumentException as the other
        // methods do.
        if (username == null || password == null) {
            return false;
        }
        acquire();
        try {
            synchronized (configLock) {
                User user = userMap.get(username);
                return user != null && matches(password, user.getPasswordHash());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    // does not acquire lock -- use synchronized (configLock)
    private void storePassword(String username, String password) {
        User user = userMap.get(username);
        // The new entry's list is most recent first: the current hash goes to index 0 ahead of the
        // existing previous hashes, then the list is cut to maxStoredPreviousPasswords. Example
        // with a limit of 2: current h3 and previous [h2, h1] give previous [h3, h2] once the new
        // hash is set.
        List<String> previous = new ArrayList<>();
        if (user != null) {
            previous.addAll(user.getPreviousPasswordHashes());
            previous.add(0, user.getPasswordHash());
        }
        // The map is updated before writing because writeConfig saves from userMap; on failure the
        // earlier entry, or none, is put back so memory matches the store.
        User updated = new User(username, hash(password), System.currentTimeMillis(), previous).trimPrevious(maxStoredPreviousPasswords);
        userMap.put(username, updated);
        try {
            writeConfig();
        } catch (Exception e) {
            if (user != null) {
                userMap.put(username, user);
            } else {
                userMap.remove(username);
            }
            throw new IllegalStateException("failed to save stored authentication data", e);
        }
    }

    /**
     * Each comparison recomputes PBKDF2 with that hash's own salt, so the cost grows with the
     * number of kept hashes.
     */
    private boolean isPrevious(User user, String password) {
        if (matches(password, user.getPasswordHash())) {
            return true;
        }
        for (String previousHash : user.getPreviousPasswordHashes()) {
            if (matches(password, previousHash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each character is counted in exactly one class, tested in the order upper case, lower case,
     * digit, other; letters that are neither upper nor lower case count as other. Example: "Ab1!x"
     * gives upper 1, lower 2, numeric 1, other 1 and length 5, so it passes any constraints that
     * ask for no more than these.
     */
    static boolean conforms(String password, PasswordConstraints constraints) {
        int upper = 0;
        int lower = 0;
        int numeric = 0;
        int other = 0;
        for (char c : password.toCharArray()) {
            if (Character.isUpperCase(c)) {
                upper++;
            } else if (Character.isLowerCase(c)) {
                lower++;
            } else if (Character.isDigit(c)) {
                numeric++;
            } else {
                other++;
            }
        }
        return password.length() >= constraints.getRequiredMinimumLength()
                && upper >= constraints.getRequiredUpperCase()
                && lower >= constraints.getRequiredLowerCase()
                && numeric >= constraints.getRequiredNumeric()
                && other >= constraints.getRequiredNonAlphaNumeric();
    }

    /**
     * @return "pbkdf2-sha256$iterations$salt$hash", salt and hash in Base64
     */
    private String hash(String password) {
        // A fresh random salt on each call makes hashes of the same password differ, which is why
        // stored hashes are only ever checked through matches() and never compared as strings.
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        return HASH_SCHEME + "$" + HASH_ITERATIONS + "$" + StringUtils.encodeBase64(salt) + "$"
                + StringUtils.encodeBase64(pbkdf2(password, salt, HASH_ITERATIONS));
    }

    /**
     * Returns false instead of throwing when the hash is missing, uses another scheme, has the
     * wrong number of parts or has parts that cannot be read; the iteration count is taken from
     * the stored string.
     */
    private static boolean matches(String password, String storedHash) {
        if (storedHash == null) {
            return false;
        }
        String[] parts = storedHash.split("\\$");
        if (parts.length != 4 || !HASH_SCHEME.equals(parts[0])) {
            return false;
        }
        try {
            byte[] salt = StringUtils.decodeBase64(parts[2]);
            byte[] expected = StringUtils.decodeBase64(parts[3]);
            // MessageDigest.isEqual compares the whole arrays without stopping at the first
            // differing byte.
            return MessageDigest.isEqual(expected, pbkdf2(password, salt, Integer.parseInt(parts[1])));
        } catch (RuntimeException e) {
            LOGGER.warn("unreadable stored password hash", e);
            return false;
        }
    }

    /**
     * clearPassword in the finally block wipes the key spec's copy of the password characters,
     * even when the key factory fails.
     */
    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(HASH_ALGORITHM + " is not available", e);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Turns an unknown user into IllegalArgumentException, so the password methods fail before
     * they change any stored state.
     */
    private Role getRole(String username) {
        try {
            return userManager.getRole(username);
        } catch (NoSuchUserException e) {
            throw new IllegalArgumentException("no such user: " + username, e);
        }
    }

    /**
     * Sits before the try blocks so that release() runs only after a successful acquire; a false
     * result means the manager is closed.
     */
    private void acquire() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("stored authentication manager is closed");
        }
    }

    /**
     * Both password methods call this after leaving configLock, so listeners never run while the
     * lock is held.
     */
    private void fireEvent(StoredAuthenticationManagerEvent event) {
        eventDispatcher.getDispatchingProxy().storedAuthenticationManagerEvent(event);
    }

    // persistent store -------------------------------------------------------

    // does not acquire lock -- use synchronized (configLock)
    private void readConfig() throws PropNodeStoreException {
        // userMap is cleared first, so a read replaces its contents rather than merging into them.
        // Missing values fall back to a limit of 0, the default PasswordConstraints value for each
        // missing constraint, a change time of 0 and a null hash, which matches() never accepts.
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                userMap.clear();
                if (root.hasChild(ROOT_NODE)) {
                    PropNode authNode = root.getChild(ROOT_NODE);
                    maxStoredPreviousPasswords = authNode.getInt(MAX_PREVIOUS_ATTRIBUTE, DEFAULT_MAX_STORED_PREVIOUS_PASSWORDS);
                    if (authNode.hasChild(CONSTRAINTS_NODE)) {
                        PropNode c = authNode.getChild(CONSTRAINTS_NODE);
                        PasswordConstraints d = new PasswordConstraints();
                        passwordConstraints = new PasswordConstraints(c.getInt(UPPER_CASE_ATTRIBUTE, d.getRequiredUpperCase()),
                                c.getInt(LOWER_CASE_ATTRIBUTE, d.getRequiredLowerCase()), c.getInt(NUMERIC_ATTRIBUTE, d.getRequiredNumeric()),
                                c.getInt(NON_ALPHANUMERIC_ATTRIBUTE, d.getRequiredNonAlphaNumeric()),
                                c.getInt(MINIMUM_LENGTH_ATTRIBUTE, d.getRequiredMinimumLength()));
                    }
                    if (authNode.hasChild(USERS_NODE)) {
                        for (PropNode userNode : authNode.getChild(USERS_NODE)) {
                            String username = userNode.getName();
                            List<String> previous = new ArrayList<>();
                            if (userNode.hasChild(PREVIOUS_NODE)) {
                                PropNode previousNode = userNode.getChild(PREVIOUS_NODE);
                                // Reads hash0, hash1 and so on until the first missing index,
                                // keeping the most-recent-first order in which writeConfig wrote
                                // them.
                                for (int i = 0; previousNode.getString(PREVIOUS_HASH_PREFIX + i, null) != null; i++) {
                                    previous.add(previousNode.getString(PREVIOUS_HASH_PREFIX + i, null));
                                }
                            }
                            userMap.put(username, new User(username, userNode.getString(PASSWORD_HASH_ATTRIBUTE, null),
                                    userNode.getLong(LAST_CHANGED_ATTRIBUTE, 0L), previous));
                        }
                    }
                } // else new system, no stored passwords.
                return null;
            }
        });
    }

    // does not acquire lock -- use synchronized (configLock)
    private void writeConfig() throws PropNodeStoreException {
        // The state is copied into locals before perform, so the operation writes exactly the
        // values held under configLock at this call.
        final List<User> users = new ArrayList<>(userMap.values());
        final int maxPrevious = maxStoredPreviousPasswords;
        final PasswordConstraints constraints = passwordConstraints;
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                // Every write puts the full state (limit, constraints and all users) under the
                // node returned by addOrReplaceChild, rather than updating single entries.
                PropNode authNode = root.addOrReplaceChild(ROOT_NODE);
                authNode.putInt(MAX_PREVIOUS_ATTRIBUTE, maxPrevious);

                PropNode c = authNode.addChild(CONSTRAINTS_NODE);
                c.putInt(UPPER_CASE_ATTRIBUTE, constraints.getRequiredUpperCase());
                c.putInt(LOWER_CASE_ATTRIBUTE, constraints.getRequiredLowerCase());
                c.putInt(NUMERIC_ATTRIBUTE, constraints.getRequiredNumeric());
                c.putInt(NON_ALPHANUMERIC_ATTRIBUTE, constraints.getRequiredNonAlphaNumeric());
                c.putInt(MINIMUM_LENGTH_ATTRIBUTE, constraints.getRequiredMinimumLength());

                PropNode usersNode = authNode.addChild(USERS_NODE);
                for (User user : users) {
                    PropNode userNode = usersNode.addChild(user.getUsername());
                    userNode.putString(PASSWORD_HASH_ATTRIBUTE, user.getPasswordHash());
                    userNode.putLong(LAST_CHANGED_ATTRIBUTE, user.getLastPasswordChangedTime());
                    PropNode previousNode = userNode.addChild(PREVIOUS_NODE);
                    List<String> previous = user.getPreviousPasswordHashes();
                    // The attribute index equals the list position, so hash0 holds the most recent
                    // previous hash.
                    for (int i = 0; i < previous.size(); i++) {
                        previousNode.putString(PREVIOUS_HASH_PREFIX + i, previous.get(i));
                    }
                }
                return null;
            }
        });
    }

    // does not acquire lock -- use synchronized (configLock)
    private void writeConfigNoError() {
        // For callers that keep the in-memory change even when saving fails; the error is logged,
        // and memory then differs from the store until the next successful write.
        try {
            writeConfig();
        } catch (Exception e) {
            LOGGER.error("failed to save stored authentication data", e);
        }
    }

    // listeners --------------------------------------------------------------
    private class UserManagerListenerImpl implements UserManagerListener {

        /**
         * Keeps userMap in step with user removals and ignores other event types. acquire() is
         * used as a test here, so events that arrive after close are dropped instead of throwing.
         */
        @Override
        public void userManagerEvent(UserManagerEvent event) {
            if (event.getType() == UserManagerEvent.Type.USER_REMOVED && shutdownSynchronizer.acquire()) {
                try {
                    synchronized (configLock) {
                        // Writes only when the removed user actually had a stored entry.
                        if (userMap.remove(event.getUsername()) != null) {
                            writeConfigNoError();
                        }
                    }
                } finally {
                    shutdownSynchronizer.release();
                }
            }
        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            if (event.getType() == UserManagerBulkEvent.Type.USERS_REMOVED && shutdownSynchronizer.acquire()) {
                try {
                    synchronized (configLock) {
                        // Removes every listed user and then saves once for the whole batch.
                        event.getUserInfoList().stream().map(UserInfo::getUsername).forEach(userMap::remove);
                        writeConfigNoError();
                    }
                } finally {
                    shutdownSynchronizer.release();
                }
            }
        }
    }

    /**
     * Immutable snapshot of one user's entry; updates replace the map value with a new User
     * instead of changing fields.
     */
    @Immutable
    private static final class User {
        private final String username;
        private final String passwordHash;
        private final long lastPasswordChangedTime;
        private final List<String> previousPasswordHashes;

        User(String username, String passwordHash, long lastPasswordChangedTime, List<String> previousPasswordHashes) {
            this.username = username;
            this.passwordHash = passwordHash;
            this.lastPasswordChangedTime = lastPasswordChangedTime;
            // Copies the given list, so a caller may pass a subList or a list it changes
            // afterwards.
            this.previousPasswordHashes = Collections.unmodifiableList(new ArrayList<>(previousPasswordHashes));
        }

        String getUsername() {
            return username;
        }

        String getPasswordHash() {
            return passwordHash;
        }

        long getLastPasswordChangedTime() {
            return lastPasswordChangedTime;
        }

        List<String> getPreviousPasswordHashes() {
            return previousPasswordHashes;
        }

        /**
         * Keeps the first max hashes, which are the most recent, and returns this unchanged when
         * the list is already within the limit. Example: max 1 and [h3, h2] give [h3].
         */
        User trimPrevious(int max) {
            if (previousPasswordHashes.size() <= max) {
                return this;
            }
            return new User(username, passwordHash, lastPasswordChangedTime, previousPasswordHashes.subList(0, max));
        }
    }
}
