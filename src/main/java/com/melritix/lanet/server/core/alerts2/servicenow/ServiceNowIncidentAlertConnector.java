/*
 * Sends alert data to the incident table of a ServiceNow instance through its REST Table API,
 * turning create and update requests into HTTPS POST and PUT calls and reading back the stored
 * record. Each public call first checks the configuration, builds a URL from the configured host
 * with URIBuilder, serializes the request with ServiceNowJsonMapper, sends it through one shared
 * typed HTTP client, and converts the first returned record into a ServiceNowIncident. Updates
 * also need the integration user's sys_id, which is looked up from the sys_user table and cached
 * in a mutable field. Most failures are logged and turned into a null result rather than thrown.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.rest.IllegalContentTypeException;
import com.melritix.lanet.server.rest.ServiceNowHttpClient;
import com.melritix.lanet.server.rest.ServiceNowJsonMapper;
import com.melritix.lanet.server.rest.requests.alerting.ExistingServiceNowIncidentRestResource;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowIncident;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowIncidentRestResource;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Requests are ServiceNowIncidentRestResource, responses are parsed as
 * ExistingServiceNowIncidentRestResource, and callers receive ServiceNowIncident.
 */
public class ServiceNowIncidentAlertConnector implements ServiceNowAlertConnector<ServiceNowIncident, ServiceNowIncidentRestResource, ExistingServiceNowIncidentRestResource> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The table query in generateIncidentTableUrl matches this value against correlation_display,
     * so getAll only sees incidents carrying it; changing it hides incidents stored under the old
     * value.
     */
    public static final String SN_CORRELATION_DISPLAY_VALUE = "LiveNX";
    /**
     * Sent as sysparm_fields on create and update, so the response record holds only these
     * columns; the returned ServiceNowIncident is built from that record, so a column dropped here
     * is missing from the result.
     */
    private static final String SN_PARAM_FIELDS_CREATE_UPDATE_VALUE = String.join(",",
            "correlation_display",
            "state",
            "correlation_id",
            "sys_id",
            "description",
            "short_description",
            "number");
    /**
     * Same columns as the create and update list, minus correlation_display, which the query
     * already fixes.
     */
    private static final String SN_PARAMS_FIELDS_GET_TABLE_VALUE = String.join(",",
            "state",
            "correlation_id",
            "sys_id",
            "description",
            "short_description",
            "number");
    /**
     * The conditions are joined by ^, which ServiceNow reads as AND, giving correlation_display
     * equal to the marker, then state!=6^state!=7^state!=8, so states 6, 7 and 8 are left out of
     * getAll.
     */
    private static final String SN_PARAMS_QUERY_NX_ONLY_VALUE = String.join("^",
            "correlation_display=" + SN_CORRELATION_DISPLAY_VALUE,
            "state!=6",
            "state!=7",
            "state!=8");
    /**
     * update treats any new state at or above this as closing: state 6 or 7 adds the close code
     * and notes, while state 2 sends nulls for both.
     */
    private static final int CLOSED_INCIDENT_STATE_THRESHOLD = 6;
    private static final String CLOSE_NOTES = "Resolved by LiveNX";
    private static final String CLOSE_CODE = "Closed/Resolved by Caller";
    /**
     * A String.format template; callers append further text after formatting, so the %s must stay.
     */
    private static final String UNABLE_TO_DELIVER_ERROR_MESSAGE = "Unable to deliver alert with ID: %s";
    /**
     * Uses the Log4j {} placeholder rather than %s because it is passed straight to LOGGER.warn
     * with the alert ID as argument.
     */
    private static final String SERIALIZATION_ERROR_MESSAGE = "Unable to serialize request to send new alert with ID: {} to ServiceNow.";
    private final ServiceNowConfiguration configuration;
    private final ServiceNowHttpClient<ExistingServiceNowIncidentRestResource> httpClient;
    private final InternetProxyConfiguration proxyConfiguration;
    /**
     * Not final, because it stays null when the constructor's lookup fails and is then filled
     * lazily by getInternalIntegrationUser.
     */
    private ServiceNowUser integrationUser;

    public ServiceNowIncidentAlertConnector(ServiceNowConfiguration serviceNowConfiguration,
                                            InternetProxyConfiguration proxyConfiguration) throws Exception {
        this.configuration = serviceNowConfiguration;
        this.proxyConfiguration = proxyConfiguration;
        // One client typed for incident records is reused by create, update and getAll; the user
        // lookup builds its own client because it parses a different type.
        this.httpClient = new ServiceNowHttpClient<>(proxyConfiguration, ExistingServiceNowIncidentRestResource.class);
        // A failed lookup is only logged, so the connector can still be built while the instance
        // is unreachable; the lookup is retried on the next update.
        try {
            this.integrationUser = getIntegrationUserFromServiceNow();
        } catch (Exception e) {
            LOGGER.warn("Unable to set integration user: {}", e.getMessage());
        }
    }

    @Override
    public ServiceNowIncident create(UUID nxAlertId, ServiceNowIncidentRestResource incident) throws ServiceNowApiException {
        ValidationUtils.checkNull(incident);

        // A null configuration is logged and yields null rather than an exception.
        if (configuration != null) {
            String username = configuration.getUsername();
            // getPassword yields a char array, so it is copied into a String for the HTTP client
            // call.
            String password = String.copyValueOf(configuration.getPassword());
            String addUrl = generateAddUrl(configuration.getUrl());

            // generateAddUrl returns null when URIBuilder rejects the configured host.
            if (addUrl == null) {
                LOGGER.warn("Unable to create URL and send new alert with ID: " + nxAlertId.toString() +
                        " to ServiceNow.");
                return null;
            }

            // Only the unsuccessful-request exception and the mapper's reflection errors are
            // caught; other exceptions from mapping or posting reach the caller.
            try {
                List<ExistingServiceNowIncidentRestResource> existingServiceNowIncidentRestResources =
                        httpClient.post(addUrl, username, password, ServiceNowJsonMapper.mapToJsonString(incident));

                // The response list is reduced to its first record; an empty list yields null with
                // a warning.
                return getIncidentFromResponseList(configuration, nxAlertId, existingServiceNowIncidentRestResources);
            } catch (ServiceNowHttpClient.HttpRequestNotSuccessful e) {
                LOGGER.warn(String.format(UNABLE_TO_DELIVER_ERROR_MESSAGE, nxAlertId.toString()) + e.getMessage());
                return null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.warn(SERIALIZATION_ERROR_MESSAGE, nxAlertId.toString());
                return null;
            }
        } else {
            LOGGER.warn(String.format(UNABLE_TO_DELIVER_ERROR_MESSAGE, nxAlertId.toString()) +
                    " to ServiceNow. ServiceNow configuration not set.");
            return null;
        }
    }

    @Override
    public ServiceNowIncident update(ServiceNowIncident previousIncident, UUID nxAlertId, ServiceNowIncidentRestResource updatedIncident) throws ServiceNowApiException {
        ValidationUtils.checkNull(previousIncident);
        ValidationUtils.checkNull(nxAlertId);
        ValidationUtils.checkNull(updatedIncident);

        if (configuration != null) {
            String username = configuration.getUsername();
            String password = String.copyValueOf(configuration.getPassword());
            // The PUT body is a new record that carries the stored sys_id and number plus the new
            // field values, not the previous incident object.
            ExistingServiceNowIncidentRestResource existingServiceNowIncidentRestResource =
                    new ExistingServiceNowIncidentRestResource();
            String snId = previousIncident.getSnId();
            existingServiceNowIncidentRestResource.setSysId(snId);
            existingServiceNowIncidentRestResource.setNumber(previousIncident.getSnNumber());

            // Both branches need the integration user's sys_id, so every update may trigger the
            // user lookup, and its ServiceNowApiException propagates because it happens outside
            // the try block.
            if (updatedIncident.getState().intValue() >= CLOSED_INCIDENT_STATE_THRESHOLD) {
                // if state being updated to closed, then add closing information
                existingServiceNowIncidentRestResource.setServiceNowIncidentRestResource(updatedIncident,
                        getInternalIntegrationUser().getSysId(), CLOSE_CODE, CLOSE_NOTES);
            } else {
                existingServiceNowIncidentRestResource.setServiceNowIncidentRestResource(updatedIncident,
                        getInternalIntegrationUser().getSysId(), null, null);
            }

            // The sys_id becomes the last path segment, as in /api/now/table/incident/<sys_id>.
            String updateUrl = generateUpdateUrl(configuration.getUrl(), snId);

            if (updateUrl == null) {
                LOGGER.warn("Unable to create URL and send updated alert with ID: " + nxAlertId.toString() +
                        " to ServiceNow.");
                return null;
            }

            try {
                List<ExistingServiceNowIncidentRestResource> existingServiceNowIncidentRestResources =
                        httpClient.put(updateUrl, username, password,
                                ServiceNowJsonMapper.mapToJsonString(existingServiceNowIncidentRestResource));

                // Same reduction as in create: the first record in the response becomes the
                // result.
                return getIncidentFromResponseList(configuration, nxAlertId, existingServiceNowIncidentRestResources);
            } catch (ServiceNowHttpClient.HttpRequestNotSuccessful e) {
                LOGGER.warn(String.format(UNABLE_TO_DELIVER_ERROR_MESSAGE, nxAlertId.toString()) + e.getMessage());
                return null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.warn(SERIALIZATION_ERROR_MESSAGE, nxAlertId.toString());
                return null;
            }
        } else {
            LOGGER.warn(String.format(UNABLE_TO_DELIVER_ERROR_MESSAGE, nxAlertId.toString()) +
                    " to ServiceNow. ServiceNow configuration not set.");
            return null;
        }
    }

    @Override
    public List<ExistingServiceNowIncidentRestResource> getAll() throws ServiceNowApiException, ServiceNowHttpClient.HttpRequestNotSuccessful {
        // Unlike create and update, an unsuccessful request is not caught here and reaches the
        // caller; null means there is no configuration or no URL could be built.
        if (configuration != null) {
            String username = configuration.getUsername();
            String password = String.copyValueOf(configuration.getPassword());
            String incidentTableUrl = generateIncidentTableUrl(configuration.getUrl());

            if (incidentTableUrl == null) {
                LOGGER.warn("Unable to create URL get ServiceNow incidents.");
                return null;
            }

            // The records come back already limited by the column list and marker query built into
            // the URL.
            return httpClient.get(incidentTableUrl, username, password);
        } else {
            LOGGER.warn("Unable to get ServiceNow incidents. ServiceNow configuration not set.");
            return null;
        }
    }

    /**
     * Returns the existing integration user for this LiveNX server and ServiceNow instance combination.
     * If the existing user is not set, it will retrieve it from ServiceNow.
     *
     * @return Returns the existing user.
     */
    private ServiceNowUser getInternalIntegrationUser() throws ServiceNowApiException {
        // The first successful lookup is cached; a failed lookup throws and leaves the field null,
        // so the next call tries again.
        if (integrationUser == null) {
            integrationUser = getIntegrationUserFromServiceNow();
        }

        return integrationUser;
    }

    /**
     * Returns the existing integration user for this LiveNX server and ServiceNow instance combination.
     * Retrieves it from ServiceNow.
     *
     * @return Returns the existing user.
     */
    private ServiceNowUser getIntegrationUserFromServiceNow() throws ServiceNowApiException {
        try {
            // A separate client, because the response is parsed as ServiceNowUser rather than as
            // incident records.
            ServiceNowHttpClient<ServiceNowUser> client = new ServiceNowHttpClient<>(proxyConfiguration, ServiceNowUser.class);
            String integrationUsername = configuration.getUsername();
            // Filters sys_user on user_name equal to the configured login and asks only for sys_id
            // and user_name, so the sys_id used in updates belongs to the account that
            // authenticates.
            String url = new URIBuilder()
                    .setScheme("https")
                    .setPath("/api/now/table/sys_user")
                    .setParameter("sysparm_fields", String.join(",", "sys_id", "user_name"))
                    .setParameter("user_name", integrationUsername)
                    .setHost(configuration.getUrl())
                    .build()
                    .toASCIIString();

            List<ServiceNowUser> serviceNowUsers = client.get(url, integrationUsername, String.copyValueOf(configuration.getPassword()));

            // A null or empty result is an error here; when several users match, the first one is
            // taken.
            if (serviceNowUsers == null || serviceNowUsers.isEmpty()) {
                throw new ServiceNowApiException("Unable to retrieve integration user info");
            }

            return serviceNowUsers.get(0);
        } catch (Exception e) {
            // Every exception is wrapped, including the one thrown just above, which then becomes
            // the cause of the one rethrown.
            throw new ServiceNowApiException(e);
        }
    }

    @Override
    public ServiceNowConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ServiceNowConfigManagerImpl.ConfigurationValidity obtainConfigurationValidity() {
        // Probes the instance with getAll: a non-null list means VALID, and a
        // ServiceNowApiException caused by IllegalContentTypeException means
        // POTENTIAL_SLEEPY_INSTANCE; any other ServiceNowApiException, any other exception and a
        // null result all end as CONNECTION_OR_CREDENTIALS_FAILED.
        try {
            if (getAll() != null) {
                return ServiceNowConfigManagerImpl.ConfigurationValidity.VALID;
            }
        } catch (ServiceNowApiException snae) {
            if (snae.getCause() != null && snae.getCause() instanceof IllegalContentTypeException) {
                return ServiceNowConfigManagerImpl.ConfigurationValidity.POTENTIAL_SLEEPY_INSTANCE;
            }
        } catch (Exception e) {
            return ServiceNowConfigManagerImpl.ConfigurationValidity.CONNECTION_OR_CREDENTIALS_FAILED;
        }

        return ServiceNowConfigManagerImpl.ConfigurationValidity.CONNECTION_OR_CREDENTIALS_FAILED;
    }

    /**
     * Returns the API URL for Adding an Incident.
     *
     * @param host The host to use.
     * @return Returns the API URL for Add Incident.
     */
    private static String generateAddUrl(String host) {
        ValidationUtils.checkNull(host);

        // Scheme and path are fixed here, and the configured value fills only the host part; a
        // URISyntaxException is logged and turned into null, which the caller checks.
        try {
            return new URIBuilder()
                    .setScheme("https")
                    .setPath("/api/now/table/incident")
                    .setParameter("sysparm_fields", SN_PARAM_FIELDS_CREATE_UPDATE_VALUE)
                    .setHost(host)
                    .build()
                    .toASCIIString();
        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to generate Add Incident URL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the API URL for Updating an Incident.
     *
     * @param host The host to use.
     * @param id   The sys_id to update.
     * @return Returns the API URL for Update Incident.
     */
    private static String generateUpdateUrl(String host, String id) {
        ValidationUtils.checkNull(host);
        ValidationUtils.checkNull(id);

        // The id is joined into the path as it is, so URIBuilder rejecting the result also ends in
        // null.
        try {
            return new URIBuilder()
                    .setScheme("https")
                    .setPath("/api/now/table/incident/" + id)
                    .setParameter("sysparm_fields", SN_PARAM_FIELDS_CREATE_UPDATE_VALUE)
                    .setHost(host)
                    .build()
                    .toASCIIString();
        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to generate Update Incident URL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the API URL for Getting the Incidents Table.
     *
     * @param host The host to use.
     * @return Returns the API URL for getting the Incidents Table.
     */
    private static String generateIncidentTableUrl(String host) {
        ValidationUtils.checkNull(host);

        try {
            // Same path as the add URL but with the marker query added, so a GET lists filtered
            // records instead of creating one.
            return new URIBuilder()
                    .setScheme("https")
                    .setPath("/api/now/table/incident")
                    .setParameter("sysparm_fields", SN_PARAMS_FIELDS_GET_TABLE_VALUE)
                    .setParameter("sysparm_query", SN_PARAMS_QUERY_NX_ONLY_VALUE)
                    .setHost(host)
                    .build()
                    .toASCIIString();
        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to generate Get NX Incidents URL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Converts the given list of {@link ExistingServiceNowIncidentRestResource} to a {@link ServiceNowIncident}.
     *
     * @param configuration                        The {@link ServiceNowConfiguration} to use.
     * @param nxId                                 The ID of the {@link com.melritix.lanet.server.sql.entities.alert.Alert}
     *                                             the existing incident is mapped to.
     * @param existingServiceNowIncidentRestResources The list of {@link ExistingServiceNowIncidentRestResource} to use in the conversion.
     * @return Returns the converted {@link ServiceNowIncident}
     */
    private static ServiceNowIncident getIncidentFromResponseList(ServiceNowConfiguration
                                                                          configuration,
                                                                  UUID nxId,
                                                                  List<ExistingServiceNowIncidentRestResource>
                                                                          existingServiceNowIncidentRestResources) {
        ValidationUtils.checkAllNull(nxId, existingServiceNowIncidentRestResources);

        // An empty list means the call succeeded but returned no record, which is logged as an
        // undelivered alert.
        if (!existingServiceNowIncidentRestResources.isEmpty()) {
            // data should only be size 1
            ExistingServiceNowIncidentRestResource existingServiceNowIncidentRestResource =
                    existingServiceNowIncidentRestResources.get(0);

            try {
                // The incident's link is derived from the configured host, and a
                // URISyntaxException from that becomes a null result.
                return new ServiceNowIncident(existingServiceNowIncidentRestResource,
                        configuration.getUrl());
            } catch (URISyntaxException e) {
                LOGGER.warn("Unable to generate incident link with the given ServiceNow host: " +
                        configuration.getUrl());
                return null;
            }
        }

        // ServiceNow returned no incident data in its response
        LOGGER.warn(String.format(UNABLE_TO_DELIVER_ERROR_MESSAGE, nxId.toString()));
        return null;
    }
}
