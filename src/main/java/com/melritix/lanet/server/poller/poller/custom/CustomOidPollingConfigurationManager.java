package com.melritix.lanet.server.poller.poller.custom;

import java.util.UUID;

/**
 * Manages CRUD operations for custom OID configuration.
 */
public interface CustomOidPollingConfigurationManager {

    /**
     * Loads the custom OID configuration off disk. Failure to find the configuration on disk is not an error. A configuration will simply not be loaded nor created.
     */
    void load();

    /**
     * Saves the current configuration to disk.
     */
    void save();

    /**
     * Sets the custom OID configuration stored in the configuration manager.
     *
     * @param configuration custom OID configuration.
     */
    void setConfiguration(CustomOidPollingConfiguration configuration);

    /**
     * @return the custom OID configuration. May return null if no configuration has been loaded, set or created.
     */
    CustomOidPollingConfiguration getConfiguration();

    /**
     * Creates a new custom OID configuration.
     *
     * @param oidProperties  the OID properties.
     * @param oidAssociation the OID association.
     *
     * @return the newly created OID configuration.
     *
     * @throws CustomOidPollingConfigurationException if the configuration could not be created.
     */
    SingleOidConfiguration createConfiguration(OidProperties oidProperties, OidAssociation oidAssociation) throws CustomOidPollingConfigurationException;

    /**
     * Updates an existing custom OID configuration.
     *
     * @param id             the configuration id to update.
     * @param oidProperties  the updated OID properties.
     * @param oidAssociation the updated OID association.
     *
     * @return the updated OID configuration.
     *
     * @throws CustomOidPollingConfigurationException if the configuration could not be updated.
     */
    SingleOidConfiguration updateConfiguration(UUID id, OidProperties oidProperties, OidAssociation oidAssociation) throws
            CustomOidPollingConfigurationException;

    /**
     * Deletes an existing custom OID configuration.
     *
     * @param id the configuration id to delete.
     *
     * @return the deleted OID configuration, or null if none exists with that id.
     */
    SingleOidConfiguration deleteConfiguration(UUID id);

    /**
     * Stops this configuration manager.
     */
    void shutdown();
}
