/*
 * Finds the ServiceNow incident table and every table above it in its super-class chain, and
 * builds the https request URLs used for that walk. getAllIncidentTableNamesForHierarchy first
 * queries sys_db_object for the table named incident. It then queries by the super_class sys_id of
 * each answer, collecting table names until there is no super class or no response. generateUrl is
 * public and static, so the field and reference-field connectors in this package build their own
 * table-API URLs with it and read host and credentials from the protected configuration fields.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.rest.ServiceNowHttpClient;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;

public abstract class ServiceNowIncidentTableMetadataConnector {

   /**
    * Comma-joined column list sent as sysparm_fields, so each sys_db_object record comes back with
    * only its name, super-class reference and sys_id.
    */
   private static final String SN_PARAM_VALUES_FOR_TABLES =
         String.join(
               ",",
               "name",
               "super_class",
               "sys_id"
         );

   private static final ImmutableMap<String, String> INCIDENT_TABLE_PARAM_MAP;

   static {
      // Built once and frozen, so every hierarchy walk starts with the same query: those columns,
      // filtered to the record named incident.
      final ImmutableMapBuilder<String, String> parameterMap = new ImmutableMapBuilder<>();
      parameterMap.put("sysparm_fields", SN_PARAM_VALUES_FOR_TABLES);
      parameterMap.put("name", "incident"); // ServiceNow incident table
      INCIDENT_TABLE_PARAM_MAP = parameterMap.freeze();
   }

   protected final ServiceNowConfiguration serviceNowConfiguration;
   protected final InternetProxyConfiguration internetProxyConfiguration;

   private ServiceNowHttpClient<ServiceNowTableInfoResponse> tableInfoClient;

   public ServiceNowIncidentTableMetadataConnector(final ServiceNowConfiguration serviceNowConfiguration,
                                                   final InternetProxyConfiguration internetProxyConfiguration) throws Exception {
      ValidationUtils.checkNull(serviceNowConfiguration);
      ValidationUtils.checkNull(internetProxyConfiguration);

      this.serviceNowConfiguration = serviceNowConfiguration;
      this.internetProxyConfiguration = internetProxyConfiguration;
      this.tableInfoClient = new ServiceNowHttpClient<>(internetProxyConfiguration, ServiceNowTableInfoResponse.class);
   }

   /**
    * Get all ServiceNow table names in hierarchy for configured server and user.
    *
    * @param username - ServiceNow username to configure connection to server
    * @param password - ServiceNow user password
    * @return - set of inheritance of ServiceNow table names
    * @throws ServiceNowApiException - problem in getting or parsing response
    * @throws ServiceNowHttpClient.HttpRequestNotSuccessful - was client unable to connect
    */
   protected Set<String> getAllIncidentTableNamesForHierarchy(String username, String password)
         throws ServiceNowApiException, ServiceNowHttpClient.HttpRequestNotSuccessful {
      ValidationUtils.checkEmptyString(username);
      ValidationUtils.checkEmptyString(password);

      String tableUrl = generateUrl(
            serviceNowConfiguration.getUrl(),
            "/api/now/table/sys_db_object",
            INCIDENT_TABLE_PARAM_MAP
      );

      // The first query must return at least one record; a null or empty result means the incident
      // table was not found, and no name is collected.
      List<ServiceNowTableInfoResponse> serviceNowTableInfoResponses = tableInfoClient.get(tableUrl, username, password);
      if (serviceNowTableInfoResponses == null || serviceNowTableInfoResponses.isEmpty()) {
         throw new ServiceNowApiException("ServiceNow incident table response returned null or empty");
      }

      final Set<String> parentNames = new HashSet<>();
      // Each pass adds one table name and then follows that record's super_class value. For
      // example, if incident points to a parent whose own super_class is blank, the second pass
      // adds the parent's name and breaks, giving a two-name set. The loop also stops when a
      // parent lookup returns null or empty, keeping the names gathered so far.
      do {
         final ServiceNowTableInfoResponse tableInfo = serviceNowTableInfoResponses.get(0); // only 1 response is expected.
         parentNames.add(tableInfo.getName());

         final String superClassSysId = tableInfo.getSuperClass().getValue();
         // No super-class? done.  Otherwise update our url to get parent class and loop again.
         if (superClassSysId == null || superClassSysId.isBlank()) {
            break;
         } else {
            // The parent is selected by sys_id rather than by name, because super_class carries
            // only the sys_id.
            tableUrl = generateTableUrlFromSysId(serviceNowConfiguration.getUrl(), superClassSysId);
            serviceNowTableInfoResponses = tableInfoClient.get(tableUrl, username, password);
         }
      } while (serviceNowTableInfoResponses != null && !serviceNowTableInfoResponses.isEmpty());
      return parentNames;
   }

   /**
    * Generates the ServiceNow API URL used to get incident tables based on its unique id.
    */
   private static String generateTableUrlFromSysId(String host, String sysId) throws ServiceNowApiException {
      ValidationUtils.checkEmptyString(host);
      ValidationUtils.checkEmptyString(sysId);

      final Map<String, String> parameterMap = new HashMap<>();
      parameterMap.put("sysparm_fields", SN_PARAM_VALUES_FOR_TABLES);
      parameterMap.put("sys_id", sysId);

      return generateUrl(host, "/api/now/table/sys_db_object", parameterMap);
   }

   public static String generateUrl(final String host, final String path, final Map<String, String> parameterMap)
         throws ServiceNowApiException {
      ValidationUtils.checkAllNull(host, path, parameterMap);

      // The scheme is fixed to https and host is used as the URI host, not as a base URL;
      // setParameter replaces any earlier parameter of the same name.
      URIBuilder uriBuilder = new URIBuilder().setScheme("https").setPath(path).setHost(host);
      parameterMap.forEach(uriBuilder::setParameter);
      try {
         // The built URI comes back with its query percent-encoded; a malformed part raises
         // URISyntaxException, which is rethrown as ServiceNowApiException.
         return uriBuilder.build().toASCIIString();
      } catch (URISyntaxException e) {
         throw new ServiceNowApiException(e);
      }
   }

}
