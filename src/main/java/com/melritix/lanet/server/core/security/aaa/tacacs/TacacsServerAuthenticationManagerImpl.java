/*
 * Authenticates a user name and password against TACACS+ servers through the Tacacs client class.
 * As with RADIUS, it tries one given provider or every configured one, repeating passes until the
 * user is accepted or the attempt count exceeds the retry count. It holds the shutdown
 * synchronizer for the length of each call. Unlike RADIUS, a server that answers but refuses the
 * user does not end the call. The loop keeps trying the remaining providers and passes, and false
 * comes back only once attempts run out.
 */
package com.melritix.lanet.server.core.security.aaa.tacacs;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.server.core.security.aaa.AAAServerAuthenticationManager;
import com.melritix.lanet.server.core.security.aaa.AAAServerGeneralConfig;
import com.melritix.lanet.server.core.security.aaa.AAAServerProviderConfig;
import com.melritix.lanet.server.core.security.aaa.AAAServerType;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;

import net.javasource.net.tacacs.Tacacs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TacacsServerAuthenticationManagerImpl extends AAAServerAuthenticationManager {

    private static final Logger LOGGER = LogManager.getLogger();

    public TacacsServerAuthenticationManagerImpl(final PropNodeStore configStore) {
        super(configStore, AAAServerType.TACACS);
    }

    @Override
    public boolean authenticate(AAAServerProviderConfig aaaServerProviderConfig, String username, String password) throws
            GenericLoginException {
        ValidationUtils.checkEmptyString(username);
        ValidationUtils.checkEmptyString(password);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("AAA Authentication Manager is closed.");
        }

        try {
            final AAAServerGeneralConfig tacacsGeneralConfig = getAAAGeneralConfig();

            // A given provider config is used alone; otherwise all configured providers are tried
            final Collection<AAAServerProviderConfig> tacacsProviderConfig = (aaaServerProviderConfig == null) ? getAAAServerConfig().getAaaProviderConfigMap().values() : Collections.singletonList(aaaServerProviderConfig);

            if (tacacsProviderConfig.isEmpty()) {
                throw new GenericLoginException("No TACACS+ Server found for authentication. Please set them before login to the TACACS+ user.");
            }
            final int retryCount = tacacsGeneralConfig.getRetryCount();
            final int socketTimeout = tacacsGeneralConfig.getSocketTimeout();
            int attemptCount = 0;
            boolean isAuthenticated = false;
            do {
                // A new Tacacs instance is made for each pass and reconfigured with each
                // provider's host, key and timeout before that provider's attempt.
                Tacacs tacacs = new Tacacs();
                for (AAAServerProviderConfig tacacsServerProviderConfig : tacacsProviderConfig) {
                    tacacs.setHostname(tacacsServerProviderConfig.getHostName());
                    tacacs.setKey(tacacsServerProviderConfig.getSharedSecret());
                    tacacs.setSocketTimeout(socketTimeout);
                    if (tacacsServerProviderConfig.getPort() != null) {
                        tacacs.setPortNumber(tacacsServerProviderConfig.getPort());
                    }
                    try {
                        // The count is shared across providers and passes, so a refusal is retried
                        // too. With retryCount 1 and one provider that refuses, attempt 1 returns
                        // false, 1 <= 1 starts another pass, and attempt 2 returns false. Then 2
                        // <= 1 ends the loop with false.
                        attemptCount = attemptCount + 1;
                        isAuthenticated = tacacs.isAuthenticated(username, password);
                        if (isAuthenticated) {
                            break;
                        }
                    } catch (NoSuchAlgorithmException e) {
                        LOGGER.error("Unable to authenticate TACACS+ user." + e);
                        throw new GenericLoginException("Unable to send request to TACACS+ server for authentication. " +
                                "Please try again after some time.");
                    } catch (IOException e) {
                        LOGGER.warn("Unable to authenticate TACACS+ user." + e);
                        if (attemptCount > retryCount) {
                            throw new GenericLoginException("Unable to connect with TACACS+ Server properly. Please try " +
                                    "again after some time.");
                        }
                    }
                }
            } while ((attemptCount <= retryCount) && !isAuthenticated);

            // False here means every attempt was refused or failed with an IOException while still
            // within the retry limit.
            return isAuthenticated;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Calls shutdown on the synchronizer that guards authenticate, and waits only when shutdown
     * returns true.
     */
    @Override
    public void close() {
        if(shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }
}
