package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.rest.ServiceNowHttpClient;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Responsible for returning all fields for a ServiceNow Incident table + super classes
 * parents (can have multiple levels).
 */
public class ServiceNowIncidentTableFieldConnector extends ServiceNowIncidentTableMetadataConnector {
   /**
    * Comma-joined column list sent as sysparm_fields, so each sys_dictionary row carries only
    * these columns, e.g. "column_label,element,...,internal_type".
    */
   private static final String SN_PARAM_VALUES_FOR_FIELDS =
         String.join(
               ",",
               "column_label",
               "element",
               "default_value",
               "reference",
               "sys_id",
               "use_dependent_field",
               "dependent_on_field",
               "internal_type"
         );

   // A sub-set of returned fields which are not supported.
   private static final ImmutableSet<String> UNSUPPORTED_FIELDS =
         Stream.of(
               "sys_id",
               "caller_id",
               "state",
               "incident_state",
               "close_code",
               "close_notes"
         )
               .collect(ImmutableCollectors.toImmutableSet());
   /**
    * Entries are lower-cased, and getAll lower-cases the response type before the lookup, so
    * matching ignores case and a new entry in any case still matches.
    */
   private static final ImmutableSet<String> SUPPORTED_INTERNAL_TYPES =
         Stream.of(
               "string",
               "integer",
               "boolean",
               "reference"
         )
               .map(String::toLowerCase)
               .collect(ImmutableCollectors.toImmutableSet());

   /**
    * A separate client from the parent's table client because it decodes rows into
    * ServiceNowFieldResponse.
    */
   private final ServiceNowHttpClient<ServiceNowFieldResponse> fieldInfoClient;

   public ServiceNowIncidentTableFieldConnector(final ServiceNowConfiguration serviceNowConfiguration,
                                                final InternetProxyConfiguration internetProxyConfiguration) throws Exception {
      super(serviceNowConfiguration, internetProxyConfiguration);
      fieldInfoClient = new ServiceNowHttpClient<>(internetProxyConfiguration, ServiceNowFieldResponse.class);
   }

   /**
    * Return the supported SN incident table fields for a configured SN connection and user.
    *
    * @return - set of supported fields
    * @throws ServiceNowApiException - Problem getting SN field response
    */
   public ImmutableSet<ServiceNowFieldResponse> getAll(boolean queryOnlyMandatory) throws ServiceNowApiException {
      // Every failure, including the configuration check and the hierarchy lookup below, leaves
      // this method as a ServiceNowApiException.
      try {
         if (serviceNowConfiguration == null) {
            throw new ServiceNowApiException("Unable to get ServiceNow field options. ServiceNow configuration not set.");
         }

         final String username = serviceNowConfiguration.getUsername();
         // The configured password is a char array, and the HTTP client takes a String.
         final String password = String.copyValueOf(serviceNowConfiguration.getPassword());
         // Resolve the incident table and all its ancestors first, so fields inherited from parent
         // tables are returned too.
         final Set<String> parentNames = super.getAllIncidentTableNamesForHierarchy(username, password);
         // Responses that are equal as ServiceNowFieldResponse objects appear only once.
         final Set<ServiceNowFieldResponse> fieldResponses = new HashSet<>();

         final String fieldUrl = generateFieldUrl(serviceNowConfiguration.getUrl(), parentNames, queryOnlyMandatory);
         final List<ServiceNowFieldResponse> serviceNowFieldResponses = fieldInfoClient.get(fieldUrl, username, password);
         fieldResponses.addAll(serviceNowFieldResponses);

         // Filter out empty field options and tokens that we don't support
         return fieldResponses
               .stream()
               .filter(response -> response.getElement() != null && !response.getElement().isBlank())
               .filter(response -> !UNSUPPORTED_FIELDS.contains(response.getElement()))
               .filter(response -> SUPPORTED_INTERNAL_TYPES.contains(response.getType().getValue().toLowerCase())) // 'supported' field option internal types
               .collect(ImmutableCollectors.toImmutableSet());

      } catch (Exception e) {
         throw new ServiceNowApiException(e);
      }
   }

   /**
    * Generates the ServiceNow API URL used to request the field information for a ServiceNow table.
    *
    * @param host                        - configuration host
    * @param incidentTableAndParentNames - Incident table name and its parent class names which must be populated. At least the incident table.
    */
   private static String generateFieldUrl(String host, Set<String> incidentTableAndParentNames, boolean queryOnlyMandatory)
         throws ServiceNowApiException {
      ValidationUtils.checkEmptyString(host);
      ValidationUtils.checkEmptyCollection(incidentTableAndParentNames);

      final Map<String, String> parameterMap = new HashMap<>();
      parameterMap.put("sysparm_fields", SN_PARAM_VALUES_FOR_FIELDS);

      // When false, the parameter is left out entirely, so all fields are returned, not only the
      // non-mandatory ones.
      if (queryOnlyMandatory) {
         parameterMap.put("mandatory", Boolean.toString(true));
      }

      final String nameEqualsString = "name=";
      // Builds an OR query. For example, tables {incident, task} give "name=incident^ORname=task".
      // Set order is not fixed, so the order of the terms can vary.
      final String queryString = nameEqualsString + String.join("^OR" + nameEqualsString, incidentTableAndParentNames);
      parameterMap.put("sysparm_query", queryString);

      return generateUrl(host, "/api/now/table/sys_dictionary", parameterMap);
   }
}
