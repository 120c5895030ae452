/*
 * Gives the admin app a fixed OAuth2 client id and secret that persist across restarts. The
 * constructor reads the pair from a JSON file in the app data directory. When the file is missing
 * or unreadable, it instead generates two random UUIDs and writes them there. Either way the pair
 * is registered with the OAuth2 data provider under the admin app client name and the REST API
 * base path. validateClientCredentials compares incoming client info against the held pair, and
 * getLiveNXAdminAppUserToken builds a login token; both run only between acquire and release on
 * the shutdown synchronizer, so they throw IllegalStateException once acquire fails after close.
 */
package com.melritix.lanet.server.websecurity.oauth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.oltu.oauth2.common.domain.client.ClientInfo;

/**
 * The OAuth2AdminAppClientCredentialsManager is responsible for creating the LiveNX Admin App client and it's
 * credentials. The Client is registered with the REST API.
 */
public class OAuth2AdminAppClientCredentialsManager
{
    /**
     * Relative name, resolved against the app data directory in the constructor.
     */
    private static final String CLIENT_CREDENTIAL_FILE_PATH = "clientCredentials.json";

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Assigned only inside the create and load paths while holding clientCredentialLock;
     * validateClientCredentials still treats a null value as "no valid client".
     */
    @GuardedBy("clientCredentialLock")
    private ClientCredential clientCredential;
    private final Object clientCredentialLock = new Object();
    public static final String LIVENX_ADMIN_APP_CLIENT_NAME = "LiveNX Admin App";
    private static final String ERROR_MANAGER_CLOSED = "OAuth2AdminAppClientCredentialsManager is closed";
    private static final Logger LOGGER = LogManager.getLogger();
    private final OltuOAuth2DataProvider oltuOAuth2DataProvider;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public OAuth2AdminAppClientCredentialsManager(FileLocations fileLocations, OltuOAuth2DataProvider oltuOAuth2DataProvider)
    {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(oltuOAuth2DataProvider);

        this.oltuOAuth2DataProvider = oltuOAuth2DataProvider;

        File storedFolder = fileLocations.getAppDataDir();
        File clientCredentialFile = new File(storedFolder, CLIENT_CREDENTIAL_FILE_PATH);

        // Only a missing file goes straight to creation; an existing file that cannot be parsed
        // falls back to creation inside loadClientCredentials.
        if(!clientCredentialFile.exists())
        {
            LOGGER.info("Creating client credentials and saving it to file for LiveNX Admin App");
            createClientCredential(clientCredentialFile);
        }
        else
        {
            LOGGER.info("Loading client credentials from file for LiveNX Admin App");
            loadClientCredentials(clientCredentialFile);
        }
    }

    /**
     * Validate client
     *
     * @param clientInfo the client information
     *
     * @return true if the client credentials are valid false otherwise
     */
    public boolean validateClientCredentials(ClientInfo clientInfo)
    {
        ValidationUtils.checkNull(clientInfo);

        if(!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try
        {
            String clientId = clientInfo.getClientId();
            String clientSecret = clientInfo.getClientSecret();

            // Both id and secret must equal the held pair exactly (String.equals, so
            // case-sensitive); a null held credential rejects every client.
            return  clientCredential != null && clientId.equals(clientCredential.getClientId()) && clientSecret.equals(clientCredential.getClientSecret());
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Generate Admin App user token
     * @return the {@link ClientCredentialsAuthenticationToken} used for login
     * */
    public ClientCredentialsAuthenticationToken getLiveNXAdminAppUserToken()
    {
        if(!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try
        {
            // Each call builds a new token whose second argument is a fresh random UUID, so no two
            // tokens share that value.
            return new ClientCredentialsAuthenticationToken(LIVENX_ADMIN_APP_CLIENT_NAME, UUID.randomUUID().toString());
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    private void createClientCredential(File clientCredentialFile)
    {
        ValidationUtils.checkNull(clientCredentialFile);

        synchronized(clientCredentialLock)
        {
            try
            {
                // Id and secret are independent random UUIDs. Registration runs before the write,
                // so an IOException on write still leaves the pair registered and held for this
                // run, while the next start finds no file and generates a new pair.
                clientCredential = new ClientCredential(UUID.randomUUID().toString(), UUID.randomUUID().toString());
                registerClientCredential(clientCredential.getClientId(), clientCredential.getClientSecret());
                OBJECT_MAPPER.writeValue(clientCredentialFile, clientCredential);
            }
            catch(IOException e)
            {
                LOGGER.error("Could not write client credential file", e);
            }
        }
    }

    private void loadClientCredentials(File clientCredentialFile)
    {
        ValidationUtils.checkNull(clientCredentialFile);
        synchronized(clientCredentialLock)
        {
            try
            {
                clientCredential = OBJECT_MAPPER.readValue(clientCredentialFile, ClientCredential.class);
                registerClientCredential(clientCredential.getClientId(), clientCredential.getClientSecret());
            }
            catch(IOException e)
            {
                LOGGER.error("Could not find a compatible client credential file", e);
                // An unreadable or incompatible file is overwritten with a freshly generated pair;
                // taking clientCredentialLock again here works because Java monitors are
                // reentrant.
                createClientCredential(clientCredentialFile);
            }
        }
    }

    private void registerClientCredential(String clientId, String clientSecret)
    {
        // Rejects an empty id or secret before anything reaches the data provider.
        ValidationUtils.checkEmptyString(clientId);
        ValidationUtils.checkEmptyString(clientSecret);

        oltuOAuth2DataProvider.registerClient(LIVENX_ADMIN_APP_CLIENT_NAME, clientId, clientSecret, HttpRestApiBundleActivator.getApiBasePath());
    }

    public void close()
    {
        // When shutdown() reports true, this call waits for callers that already acquired the
        // synchronizer to release it before close returns.
        if(shutdownSynchronizer.shutdown())
        {
            shutdownSynchronizer.waitForShutdown();
        }
    }
}
