/*
 * Maintains one internal admin account used for client-credentials logins and hands out
 * username/password tokens for it. The constructor decrypts the password from the config store and
 * keeps it in a volatile field. getClientCredentialsUserToken creates the account on first use if
 * the user list lacks it, then returns a token built from the account name and that password.
 * Creation generates a temporary and a final password, stores the encrypted final one, adds the
 * account with the temporary one and changes it to the final one. It then activates the account
 * and lifts its session timeout. Calls after close throw IllegalStateException.
 */
package com.melritix.lanet.server.websecurity.oauth;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.PasswordGenerator;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.session.SessionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * The OAuth2ClientCredentialsUserManager handles creating and retrieving the Client Credentials user.
 */
public class OAuth2ClientCredentialsUserManager 
{
     private static final Logger LOGGER = LogManager.getLogger();

     private static final String ERROR_MANAGER_CLOSED = "OAuth2ClientCredentialsUserManager is closed";

     /**
     * User account for client credentials authentication. It is created with a temporary password which is
     * immediately replaced with the generated user password.
     */
    private static final String CLIENT_CREDENTIALS_ACCOUNT_NAME = "nx-analytics";
    /**
     * Null until a stored password is read or a new account's password change succeeds; volatile
     * so a password set during creation is visible to threads building tokens.
     */
    private volatile String password;

    private static final String CLIENT_CREDENTIALS_NODE_KEY = "oauthClientCredentials";
    /**
     * The value under this key is encrypted with ConfigPropNodeEncryptionUtils.encryptString and
     * decrypted by readPassword, so the plain password can be recovered from it.
     */
    private static final String CLIENT_CREDENTIALS_PASSWORD_KEY = "userHashedPassword";

    private final UserAccountManager userAccountManager;
    private final StoredAuthenticationManager storedAuthenticationManager;
    private final SessionManager sessionManager;
    private final PropNodeStore configStore;
    /**
     * Serializes the exists-check and creation so concurrent token requests cannot both create the
     * account.
     */
    private final Object userManagementLock = new Object();
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public OAuth2ClientCredentialsUserManager(PropNodeStore propNodeStore, UserAccountManager userAccountManager, StoredAuthenticationManager storedAuthenticationManager, SessionManager sessionManager)
    {
        ValidationUtils.checkNull(propNodeStore);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(storedAuthenticationManager);
        ValidationUtils.checkNull(sessionManager);

        this.configStore = propNodeStore;
        this.userAccountManager = userAccountManager;
        this.storedAuthenticationManager = storedAuthenticationManager;
        this.sessionManager = sessionManager;

        // Loading here makes a stored password available before any token request; a store failure
        // is only logged and leaves the password null.
        load();
    }

    public void close()
    {
        if(shutdownSynchronizer.shutdown())
        {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Obtain a token for this user when performing a login
     *
     * @return the obtained username and password token
     */
    public UsernamePasswordToken getClientCredentialsUserToken()
    {
        if(!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try
        {
            // Only the check and creation hold the lock; the token itself is built outside it from
            // the volatile field.
            synchronized (userManagementLock)
            {
                if (!userExists())
                {
                    createClientCredentialsUser();
                }
            }

            return new UsernamePasswordToken(CLIENT_CREDENTIALS_ACCOUNT_NAME.toLowerCase(), getPassword() );
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    private void load()
    {
        try
        {
            this.password = readPassword();
        }
        catch ( PropNodeStoreException e )
        {
            LOGGER.error( "Unable to read password", e );
        }
    }

    private String getPassword()
    {
        return password;
    }

    private boolean userExists()
    {
        // Matches the name through the collection's contains, i.e. by equals on the account name.
        return userAccountManager.getUsers().contains( CLIENT_CREDENTIALS_ACCOUNT_NAME );
    }

    private void createClientCredentialsUser()
    {
        // Two different passwords are generated so the change below moves the account from one
        // value to another.
        final String temporaryPassword = generatePassword();
        final String newPassword = generatePassword();
        // Stored before the account is made, so a failed write leaves no account whose password is lost.
        try
        {
            // Any store failure ends creation before an account exists, leaving the password field
            // unchanged.
            writePassword( newPassword );
        }
        catch ( PropNodeStoreException e )
        {
            LOGGER.error( "Unable to store the password to disk", e );
            return;
        }
        try
        {
            // A UserExistsException or PasswordConstraintsException ends creation here, without
            // touching the password field.
            userAccountManager.addUser( CLIENT_CREDENTIALS_ACCOUNT_NAME, temporaryPassword, UserDirectory.INTERNAL, Role.ADMIN, null, CLIENT_CREDENTIALS_ACCOUNT_NAME, null, null, null, new UserActivitySource( "Java Server", "Created the client credentials user locally" ) );
        }
        catch ( UserExistsException e )
        {
            LOGGER.info( "User already exists", e );
            return;
        }
        catch ( PasswordConstraintsException e )
        {
            LOGGER.error( "Problem with the automatically generated password conforming", e );
            return;
        }

        try
        {
            // Replaces the temporary password with the one already written to the store, so the
            // stored and account passwords match once this succeeds.
            storedAuthenticationManager.changePassword( CLIENT_CREDENTIALS_ACCOUNT_NAME, temporaryPassword, newPassword );
        }
        catch ( PasswordConstraintsException | ReusedPasswordException | SameOldNewPasswordException e )
        {
            LOGGER.error( "Problem with the changing temporary password conforming", e );
            return;
        }
        // The in-memory password changes only after the account accepts it, so tokens built from
        // the field use the password the account now has.
        this.password = newPassword;

        try
        {
            // If the account no longer exists, creation returns early and the session timeout step
            // below is skipped.
            userAccountManager.setUserActivated( CLIENT_CREDENTIALS_ACCOUNT_NAME, true, null, new UserActivitySource( "Java Server", "User status changed to activated for newly created client credetials user locally" ) );
        }
        catch ( NoSuchUserException e )
        {
            LOGGER.error( "Unable to activate the new account because it does not exist" );
            return;
        }

        // Remove session timeouts for this user
        sessionManager.setUserSessionTimeoutInterval( CLIENT_CREDENTIALS_ACCOUNT_NAME, Long.MAX_VALUE );
    }

    private String generatePassword()
    {
        // Built from the current password constraints so addUser and changePassword accept the
        // result; a constraint failure is still caught by the callers above.
        PasswordGenerator passwordGenerator = new PasswordGenerator(storedAuthenticationManager.getPasswordConstraints());
        return passwordGenerator.generatePassword();
    }

    private void writePassword( String password ) throws PropNodeStoreException
    {
        // A null password writes nothing to the store.
        if(password != null)
        {
            configStore.perform( root -> {
                // addOrReplaceChild discards any earlier node under this key, so only the latest
                // password is kept.
                final PropNode clientCredentialsNode = root.addOrReplaceChild( CLIENT_CREDENTIALS_NODE_KEY );
                clientCredentialsNode.putString( CLIENT_CREDENTIALS_PASSWORD_KEY, ConfigPropNodeEncryptionUtils.encryptString( password ) );
                return null;
            } );
        }
    }

    private String readPassword() throws PropNodeStoreException
    {
        return configStore.perform( root -> {
            if ( root.hasChild( CLIENT_CREDENTIALS_NODE_KEY ) )
            {
                final PropNode clientCredentialsNode = root.getChild( CLIENT_CREDENTIALS_NODE_KEY );

                final String hashedPassword = clientCredentialsNode.getString( CLIENT_CREDENTIALS_PASSWORD_KEY );

                String decryptedPassword = ConfigPropNodeEncryptionUtils.decryptString(hashedPassword);
                return decryptedPassword;
            }
            // A missing node yields null, which load stores in the password field.
            return null;
        } );
    }
}
