/*
 * Authenticates a user name and password against RADIUS servers with the TinyRadius client. One
 * access request goes to each target provider in turn and stops at the first reply. Passes over
 * the providers repeat until a reply arrives or the attempt count exceeds the configured retry
 * count. An accept packet yields true, a reject yields false, and any other outcome throws
 * GenericLoginException. Each call holds the base class's shutdown synchronizer until it returns,
 * and close works through that same synchronizer.
 */
package com.melritix.lanet.server.core.security.aaa.radius;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.server.core.security.aaa.AAAServerAuthenticationManager;
import com.melritix.lanet.server.core.security.aaa.AAAServerGeneralConfig;
import com.melritix.lanet.server.core.security.aaa.AAAServerProviderConfig;
import com.melritix.lanet.server.core.security.aaa.AAAServerType;

import java.io.IOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

public class RadiusAuthenticationManagerImpl extends AAAServerAuthenticationManager {

    private static final Logger LOGGER = LogManager.getLogger();

    public RadiusAuthenticationManagerImpl(final PropNodeStore configStore) {
        super(configStore, AAAServerType.RADIUS);
    }

    @Override
    public boolean authenticate(AAAServerProviderConfig aaaServerProviderConfig,
                                String username,
                                String password) throws GenericLoginException {
        ValidationUtils.checkEmptyString(username);
        ValidationUtils.checkEmptyString(password);

        // acquire fails once the manager is closed. Each successful acquire is paired with the
        // release in the finally block below, on every return and throw.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("AAA Authentication Manager is closed.");
        }
        try {

            final AAAServerGeneralConfig radiusGeneralConfig = getAAAGeneralConfig();

            // A given provider config is used alone; otherwise all configured providers are tried
            final Collection<AAAServerProviderConfig> radiusProviderConfig = (aaaServerProviderConfig == null) ? getAAAServerConfig().getAaaProviderConfigMap().values() : Collections.singletonList(aaaServerProviderConfig);

            // Empty only when no provider was passed in and none is configured.
            if (radiusProviderConfig.isEmpty()) {
                throw new GenericLoginException("Radius Server is not configured.");
            }
            final int retryCount = radiusGeneralConfig.getRetryCount();
            final int socketTimeout = radiusGeneralConfig.getSocketTimeout();

            // attemptCount counts every send across all providers and passes, and the while test
            // runs only after a full pass. With retryCount 2, two providers and no replies, the
            // first pass makes sends 1 and 2, and 2 <= 2 starts a second pass. Sends 3 and 4
            // follow, and 4 <= 2 ends the loop. If the sends fail with IOException instead, send 3
            // throws, since 3 > 2.
            int attemptCount = 0;
            RadiusPacket response = null;
            // The request and its extra attributes are built once, then sent to each provider in
            // turn until one replies.
            final AccessRequest accessRequest = new AccessRequest(username, password);
            addAdditionalRadiusAttributes(accessRequest);
            do {
                for (AAAServerProviderConfig radiusServerProviderConfig : radiusProviderConfig) {
                    RadiusClient radiusClient = null;
                    try {
                        radiusClient = new RadiusClient(radiusServerProviderConfig.getHostName(), radiusServerProviderConfig.getSharedSecret());
                        radiusClient.setSocketTimeout(socketTimeout);
                        if (radiusServerProviderConfig.getPort() != null) {
                            radiusClient.setAuthPort(radiusServerProviderConfig.getPort());
                        }
                        attemptCount++;
                        // A null reply counts as no answer, and the loop moves on to the next
                        // provider.
                        response = radiusClient.authenticate(accessRequest);
                        if (response != null) {
                            break;
                        }
                    } catch (SocketException e) {
                        final String message = "Failed to initialize radius server.";
                        LOGGER.error(message, e);
                        if (attemptCount > retryCount) {
                            throw new GenericLoginException(message);
                        }
                    } catch (RadiusException e) {
                        final String message = "Incorrect radius server settings.";
                        LOGGER.error(message, e);
                        throw new GenericLoginException(message);
                    } catch (IOException e) {
                        final String message = "Radius server is unreachable.";
                        LOGGER.error(message, e);
                        if (attemptCount > retryCount) {
                            throw new GenericLoginException(message);
                        }
                    } finally {
                        // Runs after every attempt, whether it succeeded or threw, so each send
                        // uses a newly created client.
                        if (radiusClient != null) {
                            radiusClient.close();
                        }
                    }
                }
            } while ((attemptCount <= retryCount) && (response == null));

            // Reached when the loop ends without any reply. This case returns false rather than
            // throwing.
            if (response == null) {
                LOGGER.error("User {}, calling radius does not return any value.", username);
                return false;
            }
            // Only an accept packet gives true. A reject gives false, and any other packet type is
            // thrown as a login failure.
            if (response.getPacketType() == RadiusPacket.ACCESS_ACCEPT) {
                LOGGER.info("User {} successfully authenticated using radius", username);
                return true;
            } else if (response.getPacketType() == RadiusPacket.ACCESS_REJECT) {
                LOGGER.error("User {} authentication rejected by radius server", username);
                return false;
            } else {
                final String message = "Failed to authenticate user " + username;
                LOGGER.error(message);
                throw new GenericLoginException(message);
            }

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Adds one attribute per RadiusAttributes constant whose property has a value, named by the
     * constant's display name. If no property is set, nothing is added.
     */
    private void addAdditionalRadiusAttributes(final AccessRequest accessRequest) {
        ValidationUtils.checkNull(accessRequest);
        for (RadiusAttributes radiusAttribute : RadiusAttributes.values()) {
            String propertyValue = ApplicationProperties.getProperty(radiusAttribute.getPropertyName());
            if (propertyValue != null) {
                accessRequest.addAttribute(radiusAttribute.getDisplayName(), propertyValue);
            }
        }
    }

    /**
     * Calls shutdown on the synchronizer that guards authenticate, and waits only when shutdown
     * returns true.
     */
    @Override
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }
}
