package com.melritix.lanet.server.poller.poller.custom;

/**
 * Server-side custom OID configuration manager. On top of the CRUD operations it validates changes
 * against the associated devices and tells listeners about every change.
 */
public interface ServerCustomOidPollingConfigurationManager extends CustomOidPollingConfigurationManager {

    /**
     * Registers a listener that receives the whole configuration after every change.
     */
    void addListener(CustomOidPollingConfigurationListener listener);

    void removeListener(CustomOidPollingConfigurationListener listener);

    interface CustomOidPollingConfigurationListener {
        /**
         * @param configuration the current configuration; may be null when none is set.
         */
        void updateConfiguration(CustomOidPollingConfiguration configuration);
    }
}
