package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.lanet.server.rest.ServiceNowHttpClient;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.util.List;
import java.util.UUID;

/**
 * Exposes methods for manipulating LiveNX alerts in ServiceNow instances
 *
 * @param <T> type of object returned/accepted by ServiceNow API after/during create/update call
 * @param <R> type of object that represents an external ServiceNow alert
 * @param <E> type of object returned by getAll method
 */
public interface ServiceNowAlertConnector<T, R, E> {

    /**
     * Scheme used for this integration.
     */
    String SN_SCHEME = ServiceNowConnectorConstants.HTTPS_SCHEME;

    /**
     * Written as the source of every event built by
     * ServiceNowAlertToResourceConverter.convertToEvent, so events from LiveNX share this value.
     */
    String NX_IDENTIFIER = "LiveNX";

    /**
     * Creates an external ServiceNow alert from a LiveNX alert represented by {@code resource}
     *
     * @param nxAlertId LiveNX alert id
     * @param resource  resource corresponding to external ServiceNow object
     * @return information about the newly created external ServiceNow alert, represented by type {@code <T>}
     */
    T create(UUID nxAlertId, R resource) throws ServiceNowApiException, ServiceNowHttpClient.HttpRequestNotSuccessful;

    /**
     * Updates an external ServiceNow alert represented by {@code previousResource} from a LiveNX alert represented by {@code resource}
     *
     * @param previousResource previous state of the external ServiceNow alert, represented by type {@code <T>}
     * @param nxAlertId        LiveNX alert id
     * @param resource         resource corresponding to external ServiceNow object
     * @return information about the updated external ServiceNow alert, represented by type {@code <T>}
     */
    T update(T previousResource, UUID nxAlertId, R resource) throws ServiceNowApiException, ServiceNowHttpClient.HttpRequestNotSuccessful;

    /**
     * Returns every external alert visible to this connector, each as type E. It fails with the
     * same API and HTTP exceptions as create and update.
     */
    List<E> getAll() throws ServiceNowApiException, ServiceNowHttpClient.HttpRequestNotSuccessful;

    ServiceNowConfiguration getConfiguration();

    /**
     * Reports whether the current configuration is usable, as a
     * ServiceNowConfigManagerImpl.ConfigurationValidity value.
     */
    ServiceNowConfigManagerImpl.ConfigurationValidity obtainConfigurationValidity();
}
