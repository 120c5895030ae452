package com.melritix.lanet.server.websecurity.oauth;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;

import org.apache.oltu.oauth2.common.domain.client.ClientInfo;
import org.apache.shiro.authc.AuthenticationToken;

/**
 * The OAuth2ClientCredentialsManager handles looking up a AuthenticationToken object for the REST api in order to
 * authenticate a user
 */
public class OAuth2ClientCredentialsManager
{
    private final OAuth2ClientCredentialsUserManager oAuth2ClientCredentialsUserManager;
    private final OAuth2AdminAppClientCredentialsManager oAuth2AdminAppClientCredentialsManager;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private static final String ERROR_MANAGER_CLOSED = "OAuth2ClientCredentialsManager is closed";

    public OAuth2ClientCredentialsManager(OAuth2ClientCredentialsUserManager oAuth2ClientCredentialsUserManager, OAuth2AdminAppClientCredentialsManager oAuth2AdminAppClientCredentialsManager)
    {
        ValidationUtils.checkNull(oAuth2ClientCredentialsUserManager);
        ValidationUtils.checkNull(oAuth2AdminAppClientCredentialsManager);

        this.oAuth2ClientCredentialsUserManager = oAuth2ClientCredentialsUserManager;
        this.oAuth2AdminAppClientCredentialsManager = oAuth2AdminAppClientCredentialsManager;
    }

    /**
     * Obtain an AuthenticationToken for the client
     *
     * @param clientInfo the client Info object used to determine what user to return
     *
     * @return the obtained AuthenticationToken
     */
    public AuthenticationToken getClientCredentialsToken(ClientInfo clientInfo)
    {
        ValidationUtils.checkNull(clientInfo);

        if(!shutdownSynchronizer.acquire())
        {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try
        {
            // Return an admin app token if the client credentials match
            if(oAuth2AdminAppClientCredentialsManager.validateClientCredentials(clientInfo))
            {
                return oAuth2AdminAppClientCredentialsManager.getLiveNXAdminAppUserToken();
            }
            else
            {
                // Return a token for the client credentials user
                return oAuth2ClientCredentialsUserManager.getClientCredentialsUserToken();
            }
        }
        finally
        {
            shutdownSynchronizer.release();
        }
    }

    public void close()
    {
        if(shutdownSynchronizer.shutdown())
        {
            shutdownSynchronizer.waitForShutdown();
        }
    }
}
