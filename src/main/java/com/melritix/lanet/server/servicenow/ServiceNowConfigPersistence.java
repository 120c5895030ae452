/*
 * Stores the ServiceNow connection settings as one child node of the property-node store root. The
 * node holds url, username, encrypted password and integration type as string properties. Read,
 * write and delete each run as a single configStore.perform call over the root, and the lambda's
 * return value is passed back to the caller.
 */
package com.melritix.lanet.server.servicenow;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceNowConfigPersistence {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SERVICE_NOW_NODE_KEY = "serviceNowConfig";
    private static final String SERVICE_NOW_URL_KEY = "serviceNowUrl";
    private static final String SERVICE_NOW_USERNAME_KEY = "serviceNowUsername";
    private static final String SERVICE_NOW_PASSWORD_KEY = "serviceNowHashedPassword";
    private static final String SERVICE_NOW_INTEGRATION_TYPE_KEY = "serviceNowIntegrationType";

    private final PropNodeStore configStore;

    public ServiceNowConfigPersistence(PropNodeStore configStore) {
        ValidationUtils.checkNull(configStore);
        this.configStore = configStore;
    }

    /**
     * Returns null when the node is absent. The password property is decrypted with
     * ConfigPropNodeEncryptionUtils before being turned into a char array.
     */
    public ServiceNowConfiguration readConfigs() throws PropNodeStoreException {
        ServiceNowConfiguration readConfig = null;
        readConfig = configStore.perform(root -> {
            if (root.hasChild(SERVICE_NOW_NODE_KEY)) {
                PropNode serviceNowNode = root.getChild(SERVICE_NOW_NODE_KEY);
                final String url = serviceNowNode.getString(SERVICE_NOW_URL_KEY);
                final String username = serviceNowNode.getString(SERVICE_NOW_USERNAME_KEY);
                final String hashedPassword = serviceNowNode.getString(SERVICE_NOW_PASSWORD_KEY);
                //Fall back on Incident as the default integration type when none is stored
                ServiceNowConfiguration.IntegrationType integrationType = ServiceNowConfiguration.IntegrationType.INCIDENT;
                //Declared outside the try so the warning can report the invalid value
                String integrationTypeString = "";
                // The type falls back to INCIDENT when the property is missing, when it is empty,
                // or when it names no known type. For example, a stored "Incident" fails the
                // case-sensitive match, so a warning is logged and INCIDENT is used.
                try {
                    if (serviceNowNode.hasProperty(SERVICE_NOW_INTEGRATION_TYPE_KEY)) {
                        integrationTypeString = serviceNowNode.getString(SERVICE_NOW_INTEGRATION_TYPE_KEY);
                        integrationType = ServiceNowConfiguration.IntegrationType.getIntegrationTypeFromString(integrationTypeString);
                    }
                } catch (IllegalArgumentException iae) {
                    LOGGER.warn("Invalid ServiceNow integration type: "
                            + integrationTypeString + " using default integration type: " + integrationType.getName());
                }

                final char[] decryptedPassword =
                        ConfigPropNodeEncryptionUtils.decryptString(hashedPassword).toCharArray();
                ServiceNowConfiguration configuration = new ServiceNowConfiguration(url, username, decryptedPassword,
                        integrationType);
                return configuration;
            }
            return null;
        });
        return readConfig;
    }

    /**
     * A null config writes nothing. addOrReplaceChild drops the whole previous node, so all four
     * properties are rewritten together.
     */
    public void writeConfigs(ServiceNowConfiguration configToWrite) throws PropNodeStoreException {
        if (configToWrite != null) {
            configStore.perform(root -> {
                PropNode serviceNowNode = root.addOrReplaceChild(SERVICE_NOW_NODE_KEY);
                serviceNowNode.putString(SERVICE_NOW_URL_KEY, configToWrite.getUrl());
                serviceNowNode.putString(SERVICE_NOW_USERNAME_KEY, configToWrite.getUsername());
                // The char array is turned into a String and encrypted, the reverse of the decrypt
                // step in readConfigs.
                serviceNowNode.putString(SERVICE_NOW_PASSWORD_KEY,
                        ConfigPropNodeEncryptionUtils.encryptString(String.valueOf(configToWrite.getPassword())));
                serviceNowNode.putString(SERVICE_NOW_INTEGRATION_TYPE_KEY, configToWrite.getIntegrationType().getName());
                return null;
            });
        }
    }

    /**
     * Removal is skipped when the node is absent, so repeated deletes succeed without change.
     */
    public void deleteConfigs() throws PropNodeStoreException {
        configStore.perform(root -> {
            if (root.hasChild(SERVICE_NOW_NODE_KEY)) {
                root.removeChild(SERVICE_NOW_NODE_KEY);
            }
            return null;
        });
    }
}
