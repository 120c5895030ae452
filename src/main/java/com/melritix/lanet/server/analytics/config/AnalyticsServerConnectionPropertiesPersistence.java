/*
 * Maps AnalyticsServerConnectionProperties to and from one child node of the config store root,
 * which holds the host name, port and auth token under fixed keys. The token is stored encrypted
 * through ConfigPropNodeEncryptionUtils. Each operation runs as one configStore.perform call on
 * the root node. Reading returns null when the node is absent, but throws IllegalStateException
 * when the node lacks any of the three keys or the token cannot be decrypted, so a partly written
 * node is an error rather than "no configuration".
 */
package com.melritix.lanet.server.analytics.config;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;

public class AnalyticsServerConnectionPropertiesPersistence {

    /**
     * These key strings are the stored layout; changing any of them means values saved under the
     * old keys are no longer found.
     */
    private static final String ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY = "analyticsServerGrpcConnectionProperties";
    private static final String ANALYTICS_SERVER_HOST_NAME_KEY = "analyticsServerGrpcHostName";
    private static final String ANALYTICS_SERVER_PORT_NUMBER_KEY = "analyticsServerGrpcPortNumber";
    private static final String ANALYTICS_SERVER_AUTH_TOKEN_KEY = "analyticsServerAuthToken";
    private final PropNodeStore configStore;

    public AnalyticsServerConnectionPropertiesPersistence(PropNodeStore configStore) {
        ValidationUtils.checkNull(configStore);

        this.configStore = configStore;
    }

    public AnalyticsServerConnectionProperties readProperties() throws PropNodeStoreException {
        AnalyticsServerConnectionProperties properties = configStore.perform(root -> {
            if (root.hasChild(ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY)) {
                PropNode propertiesNode = root.getChild(ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY);
                return readConnectionPropertiesFromNode(propertiesNode);
            } else {
                return null;
            }
        });
        return properties;
    }

    public void writeProperties(final AnalyticsServerConnectionProperties newProperties)
            throws PropNodeStoreException {
        // Null check is required in writeProperties as it might be possible to have properties as null
        if (newProperties != null) {
            configStore.perform(root -> {
                // The whole child node is replaced rather than merged, so no key from an earlier
                // write survives into the new one.
                PropNode serverPropertiesNode = root.addOrReplaceChild(
                        ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY);
                writeServerLocationProperty(newProperties, serverPropertiesNode);
                // This method does not use the returned value.
                return newProperties;
            });
        }
    }

    public void deleteProperties() throws PropNodeStoreException {
        configStore.perform(root -> {
            // Deleting when nothing is stored is a no-op.
            if (root.hasChild(ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY)) {
                root.removeChild(ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY);
            }
            return null;
        });
    }

    private static void writeServerLocationProperty(
            AnalyticsServerConnectionProperties connectionProperties,
            PropNode serverPropertiesNode) {
        ValidationUtils.checkNull(connectionProperties);
        ValidationUtils.checkNull(serverPropertiesNode);

        serverPropertiesNode.putString(ANALYTICS_SERVER_HOST_NAME_KEY, connectionProperties.getHostName());
        serverPropertiesNode.putInt(ANALYTICS_SERVER_PORT_NUMBER_KEY, connectionProperties.getPort());
        String tokenString = connectionProperties.getAuthToken();
        // Only the token is encrypted; the host name and port are stored as plain values.
        String encryptedToken = ConfigPropNodeEncryptionUtils.encryptString(tokenString);
        serverPropertiesNode.putString(ANALYTICS_SERVER_AUTH_TOKEN_KEY, encryptedToken);
    }

    private static AnalyticsServerConnectionProperties readConnectionPropertiesFromNode(PropNode propertiesNode) {
        ValidationUtils.checkNull(propertiesNode);

        // Keys are checked in the order host name, port, token, and the exception names the first
        // one missing.
        if (propertiesNode.hasString(ANALYTICS_SERVER_HOST_NAME_KEY)) {
            String hostName = propertiesNode.getString(ANALYTICS_SERVER_HOST_NAME_KEY);
            if (propertiesNode.hasInt(ANALYTICS_SERVER_PORT_NUMBER_KEY)) {
                int port = propertiesNode.getInt(ANALYTICS_SERVER_PORT_NUMBER_KEY);
                if (propertiesNode.hasString(ANALYTICS_SERVER_AUTH_TOKEN_KEY)) {
                    String authTokenString;
                    try {
                        String encryptedAuthToken = propertiesNode.getString(ANALYTICS_SERVER_AUTH_TOKEN_KEY);
                        // Any exception from reading or decrypting the token becomes an
                        // IllegalStateException that has no cause attached.
                        authTokenString = ConfigPropNodeEncryptionUtils.decryptString(encryptedAuthToken);
                    } catch (Exception e) {
                        throw new IllegalStateException("The gRPC authorization key failed to be decrypted");
                    }
                    // The constructor validates the port again, so a stored port outside the valid
                    // range fails here with IllegalArgumentException.
                    return new AnalyticsServerConnectionProperties(hostName, port, authTokenString);
                }
                throw new IllegalStateException(
                        String.format("The key %s cannot be found under the node %s in config store",
                                ANALYTICS_SERVER_AUTH_TOKEN_KEY,
                                ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY));
            }
            throw new IllegalStateException(
                    String.format("The key %s cannot be found under the node %s in config store",
                            ANALYTICS_SERVER_PORT_NUMBER_KEY,
                            ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY));
        }
        throw new IllegalStateException(
                String.format("The key %s cannot be found under the node %s in config store",
                        ANALYTICS_SERVER_HOST_NAME_KEY,
                        ANALYTICS_SERVER_CONNECTION_PROPERTIES_KEY));
    }
}
