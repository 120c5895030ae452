/*
 * Sends events to the ServiceNow em_event table and reads them back over HTTPS through a
 * ServiceNowHttpClient, using the username, password and host from a ServiceNowConfiguration.
 * create posts one event and turns the first record in the reply into a ServiceNowEvent. getAll
 * fetches the events whose source is EVENT_SOURCE, and obtainConfigurationValidity tests the
 * configuration by calling getAll and mapping the outcome; update is not supported. A missing
 * configuration, a URL that cannot be built and ServiceNowApiException are logged and answered
 * with null, while HttpRequestNotSuccessful propagates to the caller.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.rest.ServiceNowHttpClient;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpStatus;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class ServiceNowEventAlertConnector
        implements ServiceNowAlertConnector<ServiceNowEvent, ServiceNowEventRestResource, ExistingServiceNowEventRestResource> {
    /**
     * Sent as the source query parameter in generateEventTableUrl, so getAll asks only for events
     * carrying this source.
     */
    public static final String EVENT_SOURCE = "LiveNX";

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SOURCE_QUERY_KEY = "source";
    private static final String SN_PARAM_FIELDS_KEY = "sysparm_fields";
    private static final String SN_PARAM_FIELDS_SYS_ID = "sys_id";
    private static final String SN_PARAM_FIELDS_SOURCE = "source";
    private static final String SN_PARAM_FIELDS_SOURCE_INSTANCE = "event_class";
    private static final String SN_PARAM_FIELDS_METRIC_NAME = "metric_name";
    private static final String SN_PARAM_FIELDS_TYPE = "type";
    private static final String SN_PARAM_FIELDS_MESSAGE_KEY = "message_key";
    private static final String SN_PARAM_FIELDS_SEVERITY = "severity";
    private static final String SN_PARAM_FIELDS_ADDITIONAL_INFO = "additional_info";
    private static final String SN_PARAM_FIELDS_TIME_OF_EVENT = "time_of_event";
    private static final String SN_PARAM_FIELDS_RESOLUTION_STATE = "resolution_state";
    private static final String SN_PARAM_FIELDS_NODE = "node";
    private static final String SN_PARAM_FIELDS_RESOURCE = "resource";
    /**
     * Twelve field names joined with commas (sys_id,source,event_class,...,resource), sent as
     * sysparm_fields on both the add and the read URL so replies carry just these columns.
     */
    private static final String SN_PARAMS_FIELDS_GET_TABLE_VALUE = Stream.of(SN_PARAM_FIELDS_SYS_ID,
            SN_PARAM_FIELDS_SOURCE, SN_PARAM_FIELDS_SOURCE_INSTANCE, SN_PARAM_FIELDS_METRIC_NAME,
            SN_PARAM_FIELDS_TYPE, SN_PARAM_FIELDS_MESSAGE_KEY, SN_PARAM_FIELDS_SEVERITY, SN_PARAM_FIELDS_ADDITIONAL_INFO,
            SN_PARAM_FIELDS_TIME_OF_EVENT, SN_PARAM_FIELDS_RESOLUTION_STATE, SN_PARAM_FIELDS_NODE, SN_PARAM_FIELDS_RESOURCE)
            .collect(Collectors.joining(","));

    /**
     * Format string filled with the alert id when a create reply holds no records.
     */
    private static final String UNABLE_TO_DELIVER_ERROR_MESSAGE = "Unable to deliver alert with ID: %s";

    private static final String SN_EVENT_MANAGER_TABLE_PATH = "/api/now/v1/table/em_event";

    private final InternetProxyConfiguration proxyConfiguration;
    private final ServiceNowConfiguration configuration;
    /**
     * Built once per connector from the proxy configuration given at construction and parses
     * replies into ExistingServiceNowEventRestResource, so a proxy change only takes effect in a
     * new connector.
     */
    private ServiceNowHttpClient<ExistingServiceNowEventRestResource> httpClient;

    /**
     * Neither argument is checked here; a null configuration is accepted and makes create and
     * getAll log and return null. Any exception from building the HTTP client propagates.
     */
    public ServiceNowEventAlertConnector(ServiceNowConfiguration configuration, InternetProxyConfiguration proxyConfiguration) throws Exception {
        this.proxyConfiguration = proxyConfiguration;
        this.configuration = configuration;
        this.httpClient = new ServiceNowHttpClient<>(this.proxyConfiguration, ExistingServiceNowEventRestResource.class);
    }

    @Override
    public ServiceNowEvent create(UUID nxAlertId, ServiceNowEventRestResource event) throws ServiceNowHttpClient.HttpRequestNotSuccessful {
        ValidationUtils.checkNull(event);
        if (this.configuration != null) {
            String username = this.configuration.getUsername();
            // The password is copied from the configuration's char array into a String because the
            // HTTP client call takes it as a String.
            String password = String.copyValueOf(this.configuration.getPassword());

            String addUrl = generateAddUrl(this.configuration.getUrl());
            if (addUrl == null) {
                LOGGER.warn("Unable to create URL and send new alert with ID: " + nxAlertId.toString() + " to ServiceNow.");
                return null;
            }

            try {
                List<ExistingServiceNowEventRestResource> existingServiceNowEventRestResources = this.httpClient.post(addUrl, username, password, event);
                return getEventFromResponseList(this.configuration, nxAlertId, existingServiceNowEventRestResources);
            } catch (ServiceNowApiException snae) {
                LOGGER.warn("Unable to send new alert with ID: {} to ServiceNow: {}", new Supplier<?>[]{nxAlertId::toString, snae::getMessage});
                return null;
            }
        } else {
            LOGGER.warn("Unable to send new alert with ID: " + nxAlertId.toString() + " to ServiceNow. ServiceNow configuration not set.");
            return null;
        }
    }

    @Override
    public ServiceNowEvent update(final ServiceNowEvent previousResource, final UUID nxAlertId, final ServiceNowEventRestResource updatedResource) {
        throw new UnsupportedOperationException("Update ServiceNow event not supported");
    }

    @Override
    public List<ExistingServiceNowEventRestResource> getAll() throws ServiceNowHttpClient.HttpRequestNotSuccessful {
        if (this.configuration != null) {
            String username = this.configuration.getUsername();
            String password = String.copyValueOf(this.configuration.getPassword());

            String eventTableUrl = generateEventTableUrl(this.configuration.getUrl());
            if (eventTableUrl == null) {
                LOGGER.warn("Unable to create URL get ServiceNow events.");
                return null;
            }

            try {
                return this.httpClient.get(eventTableUrl, username, password);
            } catch (ServiceNowApiException snae) {
                LOGGER.warn("Unable to get alerts from ServiceNow", snae);
                return null;
            }
        }
        LOGGER.warn("Unable to get ServiceNow incidents. ServiceNow configuration not set.");
        return null;
    }

    @Override
    public ServiceNowConfiguration getConfiguration() {
        return this.configuration;
    }

    @Override
    public ServiceNowConfigManagerImpl.ConfigurationValidity obtainConfigurationValidity() {
        try {
            List<ExistingServiceNowEventRestResource> alerts = this.getAll();
            if (alerts != null) {
                return ServiceNowConfigManagerImpl.ConfigurationValidity.VALID;
            }
        } catch (ServiceNowHttpClient.HttpRequestNotSuccessful e) {
            int responseCode = e.getCode();
            switch (responseCode) { // HTTP response codes
            case HttpStatus.SC_OK:
                return ServiceNowConfigManagerImpl.ConfigurationValidity.VALID;
            case HttpStatus.SC_NOT_FOUND:
                return ServiceNowConfigManagerImpl.ConfigurationValidity.VALID;
            case HttpStatus.SC_BAD_REQUEST:
                return ServiceNowConfigManagerImpl.ConfigurationValidity.EVENT_PLUGIN_NOT_INSTALLED;
            default:
                return ServiceNowConfigManagerImpl.ConfigurationValidity.CONNECTION_OR_CREDENTIALS_FAILED;
            }
        } catch (Exception ex) {
            return ServiceNowConfigManagerImpl.ConfigurationValidity.CONNECTION_OR_CREDENTIALS_FAILED;
        }
        return ServiceNowConfigManagerImpl.ConfigurationValidity.CONNECTION_OR_CREDENTIALS_FAILED;
    }

    private static String generateAddUrl(String host) {
        ValidationUtils.checkNull(host);

        try {
            return new URIBuilder()
                    .setScheme("https")
                    .setPath(SN_EVENT_MANAGER_TABLE_PATH)
                    .setParameter(SN_PARAM_FIELDS_KEY, SN_PARAMS_FIELDS_GET_TABLE_VALUE)
                    .setHost(host)
                    .build().toASCIIString();
        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to generate Add Incident URL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same as generateAddUrl, plus source=EVENT_SOURCE ahead of sysparm_fields, so only events
     * from this source are requested.
     */
    private static String generateEventTableUrl(String host) {
        ValidationUtils.checkNull(host);

        try {
            return new URIBuilder()
                    .setScheme("https")
                    .setPath(SN_EVENT_MANAGER_TABLE_PATH)
                    .setParameter(SOURCE_QUERY_KEY, EVENT_SOURCE)
                    .setParameter(SN_PARAM_FIELDS_KEY, SN_PARAMS_FIELDS_GET_TABLE_VALUE)
                    .setHost(host)
                    .build().toASCIIString();
        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to generate Get NX Incidents URL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only the first record of the reply is used, and any further records are ignored. An empty
     * list logs the undelivered-alert message with the alert id, and a link that cannot be built
     * from the configured host logs a warning; both give null.
     */
    private static ServiceNowEvent getEventFromResponseList(ServiceNowConfiguration configuration, UUID nxId,
            List<ExistingServiceNowEventRestResource> existingServiceNowEventRestResources) {
        ValidationUtils.checkAllNull(nxId, existingServiceNowEventRestResources);
        if (!existingServiceNowEventRestResources.isEmpty()) {
            ExistingServiceNowEventRestResource existingServiceNowEventRestResource = existingServiceNowEventRestResources
                    .get(0);
            try {
                return new ServiceNowEvent(existingServiceNowEventRestResource, configuration.getUrl());
            } catch (URISyntaxException e) {
                LOGGER.warn("Unable to generate incident link with the given ServiceNow host: " + configuration.getUrl());
                return null;
            }
        } else {
            LOGGER.warn(String.format(UNABLE_TO_DELIVER_ERROR_MESSAGE, nxId.toString()));
            return null;
        }
    }
}
