/*
 * Fetches the choice options of incident fields from the sys_choice table. Each call adds one
 * query for the requested field names to the shared fields list and the incident name filter. It
 * builds the URL with the inherited generateUrl and sends a GET through a ServiceNowHttpClient
 * typed to ServiceNowFieldOptionResponse. The credentials and base URL come from the inherited
 * serviceNowConfiguration, read on every call.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.rest.ServiceNowHttpClient;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is used to make requests to the ServiceNow Table API for field options.
 */
public class ServiceNowFieldOptionsConnector extends ServiceNowIncidentTableMetadataConnector {
    /**
     * Sent as sysparm_fields so each returned row carries only these four columns, matching the
     * JsonProperty names of ServiceNowFieldOptionResponse.
     */
    private static final String SN_PARAMS_FIELDS_GET_TABLE_VALUE =
            String.join(",",
                    "element",
                    "value",
                    "dependent_value",
                    "label"
            );
    private final ServiceNowHttpClient<ServiceNowFieldOptionResponse> httpClient;

    public ServiceNowFieldOptionsConnector(final ServiceNowConfiguration serviceNowConfiguration,
                                           final InternetProxyConfiguration internetProxyConfiguration) throws Exception {
        super(serviceNowConfiguration, internetProxyConfiguration);
        httpClient = new ServiceNowHttpClient<>(internetProxyConfiguration, ServiceNowFieldOptionResponse.class);
    }

    /**
     * An empty or missing name is rejected here before it is wrapped in a one-element set.
     */
    public List<ServiceNowFieldOptionResponse> getAll(final String fieldName) throws ServiceNowApiException, ServiceNowHttpClient.HttpRequestNotSuccessful {
        ValidationUtils.checkEmptyString(fieldName);
        return getAll(Collections.singleton(fieldName));
    }

    public List<ServiceNowFieldOptionResponse> getAll(final Set<String> fieldNames) throws ServiceNowApiException, ServiceNowHttpClient.HttpRequestNotSuccessful {
        ValidationUtils.checkNull(fieldNames);
        // An empty set returns at once with no network call, which also avoids sending a query of
        // just "element=".
        if (fieldNames.isEmpty()) {
            return Collections.emptyList();
        }

        if (serviceNowConfiguration != null) {
            final String username = serviceNowConfiguration.getUsername();
            // The password is held as a char array in the configuration and becomes a String only
            // because the client's get takes one.
            final String password = String.copyValueOf(serviceNowConfiguration.getPassword());
            final Map<String, String> parameterMap = new HashMap<>();

            parameterMap.put("sysparm_fields", SN_PARAMS_FIELDS_GET_TABLE_VALUE);
            final String elementEqualsString = "element=";
            // For the set {"priority", "state"} this yields "element=priority^ORelement=state";
            // the term order follows the set's iteration order.
            final String queryString = elementEqualsString + String.join("^OR" + elementEqualsString, fieldNames);
            // Limits the choice rows to those whose name is incident.
            parameterMap.put("name", "incident");
            parameterMap.put("sysparm_query", queryString);

            final String choiceTableUrl = generateUrl(
                    serviceNowConfiguration.getUrl(),
                    "/api/now/table/sys_choice",
                    parameterMap);
            return httpClient.get(choiceTableUrl, username, password);
        }
        // Reached only when no configuration is set, so callers get a checked exception instead of
        // a null dereference.
        throw new ServiceNowApiException(
                "Unable to get ServiceNow field options. ServiceNow configuration not set.");
    }
}
