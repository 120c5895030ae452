/*
 * Verifies and stores web-interface passwords as salted PBKDF2 strings in a property-node store.
 * Each public method normalizes the user name, then reads or writes the hash through
 * configStore.perform while holding one lock, so one caller's read, check and write cannot
 * interleave with another's. A stored string carries its own scheme, iteration count, salt and
 * key, and matches rebuilds the key from those stored values. A missing node or attribute, or an
 * unreadable string, makes a password check fail rather than throw.
 */
package com.melritix.lanet.commons.web.security;

import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.PasswordValidator;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps salted PBKDF2 hashes of the passwords in the given configuration store, under
 * "webAuthentication/users/&lt;username&gt;". There is no default password: an account has none,
 * and no login succeeds, until its password is set through {@link #resetAdminPassword}.
 */
@ThreadSafe
public class AuthenticationManagerImpl implements AuthenticationManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The one account of a node's web interface.
     */
    private static final String ADMIN_USERNAME = "admin";

    private static final String ROOT_NODE = "webAuthentication";
    private static final String USERS_NODE = "users";
    private static final String PASSWORD_HASH_ATTRIBUTE = "passwordHash";

    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String HASH_SCHEME = "pbkdf2-sha256";
    /**
     * Used only for new hashes; matches reads the count from each stored string, so changing this
     * leaves existing hashes verifiable.
     */
    private static final int HASH_ITERATIONS = 120_000;
    private static final int HASH_BITS = 256;
    private static final int SALT_BYTES = 16;

    private final PropNodeStore configStore;
    private final SecureRandom random = new SecureRandom();
    private final PasswordConstraints passwordConstraints = new PasswordConstraints();
    /**
     * Serializes this instance's store access, so a password change cannot interleave with another
     * change or a reset.
     */
    private final Object lock = new Object();

    public AuthenticationManagerImpl(PropNodeStore configStore) {
        ValidationUtils.checkNull(configStore);
        this.configStore = configStore;
    }

    @Override
    public boolean authenticate(String username, String password) {
        if (username == null || password == null) {
            return false;
        }
        try {
            synchronized (lock) {
                // A user with no stored hash reaches matches with null and gets false.
                return matches(password, readHash(normalize(username)));
            }
        } catch (PropNodeStoreException e) {
            LOGGER.error("unable to read the stored password of " + username, e);
            return false;
        }
    }

    @Override
    public void changePassword(String username, String oldPassword, String newPassword)
            throws InvalidPasswordException, SameOldNewPasswordException, PasswordConstraintsException, PropNodeStoreException {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(oldPassword);
        ValidationUtils.checkNull(newPassword);

        final String user = normalize(username);
        synchronized (lock) {
            // The old password is verified first, so a wrong current password is reported even
            // when the new one would also be rejected.
            if (!matches(oldPassword, readHash(user))) {
                throw new InvalidPasswordException("The current password is not correct.");
            }
            if (oldPassword.equals(newPassword)) {
                throw new SameOldNewPasswordException("The new password must differ from the current password.");
            }
            // The write happens only after every check passes, so a failed change leaves the
            // stored hash untouched.
            checkConstraints(newPassword);
            writeHash(user, hash(newPassword));
        }
    }

    @Override
    public void resetAdminPassword(String username, String password) throws PasswordConstraintsException, PropNodeStoreException {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(password);

        final String user = normalize(username);
        // For example " Admin " normalizes to "admin" and passes; any other name throws
        // IllegalArgumentException.
        if (!ADMIN_USERNAME.equals(user)) {
            throw new IllegalArgumentException("not the administrator account: " + username);
        }
        checkConstraints(password);
        synchronized (lock) {
            writeHash(user, hash(password));
        }
    }

    private void checkConstraints(String password) throws PasswordConstraintsException {
        final PasswordValidator validator = new PasswordValidator(passwordConstraints);
        if (!validator.scanPasswordForValidity(password)) {
            throw new PasswordConstraintsException(validator.getScanResults());
        }
    }

    private static String normalize(String username) {
        // Uses the root locale so matching does not depend on the default locale; surrounding
        // spaces and case are ignored.
        return username.trim().toLowerCase(Locale.ROOT);
    }

    private String readHash(String username) throws PropNodeStoreException {
        // Yields null when the root node, the users node, the user's node or its hash attribute is
        // absent.
        return configStore.perform(root -> {
            if (!root.hasChild(ROOT_NODE) || !root.getChild(ROOT_NODE).hasChild(USERS_NODE)) {
                return null;
            }
            final PropNode usersNode = root.getChild(ROOT_NODE).getChild(USERS_NODE);
            return usersNode.hasChild(username) ? usersNode.getChild(username).getString(PASSWORD_HASH_ATTRIBUTE, null) : null;
        });
    }

    private void writeHash(String username, String passwordHash) throws PropNodeStoreException {
        configStore.perform(root -> {
            // getOrAddChild creates any missing node on the path, so the first reset builds
            // webAuthentication/users/admin.
            root.getOrAddChild(ROOT_NODE).getOrAddChild(USERS_NODE).getOrAddChild(username).putString(PASSWORD_HASH_ATTRIBUTE, passwordHash);
            return null;
        });
    }

    /**
     * @return "pbkdf2-sha256$iterations$salt$hash", salt and hash in Base64
     */
    private String hash(String password) {
        final byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        return HASH_SCHEME + "$" + HASH_ITERATIONS + "$" + StringUtils.encodeBase64(salt) + "$"
                + StringUtils.encodeBase64(pbkdf2(password, salt, HASH_ITERATIONS));
    }

    private static boolean matches(String password, String storedHash) {
        if (storedHash == null) {
            return false;
        }
        // A string like "pbkdf2-sha256$120000$salt$key" splits into four parts; any other count or
        // scheme fails before decoding.
        final String[] parts = storedHash.split("\\$");
        if (parts.length != 4 || !HASH_SCHEME.equals(parts[0])) {
            return false;
        }
        try {
            final byte[] salt = StringUtils.decodeBase64(parts[2]);
            final byte[] expected = StringUtils.decodeBase64(parts[3]);
            // MessageDigest.isEqual compares every byte without stopping at the first difference.
            return MessageDigest.isEqual(expected, pbkdf2(password, salt, Integer.parseInt(parts[1])));
        } catch (RuntimeException e) {
            LOGGER.warn("unreadable stored password hash", e);
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
        try {
            // A missing algorithm becomes an unchecked IllegalStateException; matches turns it
            // into false, while hash lets it reach the caller.
            return SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(HASH_ALGORITHM + " is not available", e);
        } finally {
            // Wipes the password characters the spec holds, whether derivation succeeded or
            // failed.
            spec.clearPassword();
        }
    }
}
