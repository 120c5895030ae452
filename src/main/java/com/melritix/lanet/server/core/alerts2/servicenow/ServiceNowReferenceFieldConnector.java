package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.rest.ServiceNowHttpClient;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A connector class responsible for getting and returning a list of <i>valid</i> field options for a ServiceNow reference table.
 *
 * <ul>
 *    <li>Queries ServiceNow</li>
 *    <li>Parses list of returned fields</li>
 *    <li>Returns the list of allowed field options</li>
 * </ul>
 */
public class ServiceNowReferenceFieldConnector extends ServiceNowIncidentTableMetadataConnector {

   private final ServiceNowReferenceTableOptionClient client;

   public ServiceNowReferenceFieldConnector(final ServiceNowConfiguration snConfig,
                                            final InternetProxyConfiguration proxyConfig) throws Exception {
      super(snConfig, proxyConfig);
      this.client = new ServiceNowReferenceTableOptionClient(proxyConfig);
   }

   /**
    * Returns a list of valid {@link ServiceNowFieldOption} for a map of field names to corresponding reference table names which
    * are exposed by the currently configured ServiceNow API.
    *
    * @param fieldNameToReferenceTableMap - field names mapping to ServiceNow reference tables
    * @return - list of ServiceNowFieldOptions
    * @throws ServiceNowApiException                        - a problem in parsing results. not able to get any table options from the server.
    * @throws ServiceNowHttpClient.HttpRequestNotSuccessful - a problem with communicating with ServiceNow or problem as payload/response from http api.
    */
   public List<ServiceNowFieldOption> getAll(Map<String, String> fieldNameToReferenceTableMap)
         throws ServiceNowApiException, ServiceNowHttpClient.HttpRequestNotSuccessful {
      // An empty map fails validation before any request is made.
      ValidationUtils.checkEmptyMap(fieldNameToReferenceTableMap);

      final String username = serviceNowConfiguration.getUsername();
      // The configured password is a char array, and the HTTP client takes a String.
      final String password = String.copyValueOf(serviceNowConfiguration.getPassword());
      final String hostUrl = serviceNowConfiguration.getUrl();

      final List<ServiceNowFieldOption> fieldOptions = new ArrayList<>();
      // Each distinct table is fetched once, even when several fields reference it.
      final Set<String> tableNameSet = new HashSet<>(fieldNameToReferenceTableMap.values());

      final Map<String/*tableName*/, List<ServiceNowReferenceTableOption>> tableNameToTableOptionsMap = new HashMap<>();
      for (String tableName : tableNameSet) {
         // No query parameters are sent, so the server returns the table's rows under its own
         // defaults.
         String tableUrl = generateUrl(
               hostUrl,
               constructTablePath(tableName),
               Collections.emptyMap()
         );
         // The client takes the table name from the last path segment of this URL.
         final List<ServiceNowReferenceTableOption> serviceNowFieldOptions = client.get(tableUrl, username, password);
         tableNameToTableOptionsMap.put(tableName, serviceNowFieldOptions);
      }

      for (String fieldName : fieldNameToReferenceTableMap.keySet()) {
         final String tableName = fieldNameToReferenceTableMap.get(fieldName);
         final List<ServiceNowReferenceTableOption> referenceTableOptions = tableNameToTableOptionsMap.get(tableName);

         // Each field gets its own options carrying its field name. Options equal as
         // ServiceNowFieldOption objects are kept once, and their order is not kept.
         fieldOptions.addAll(referenceTableOptions.stream()
               .map(referenceTableOption -> createReferenceFieldOption(referenceTableOption, fieldName))
               .collect(Collectors.toSet())
         );
      }

      return fieldOptions;
   }

   private static ServiceNowFieldOption createReferenceFieldOption(final ServiceNowReferenceTableOption referenceTableOption,
                                                                   final String fieldName) {
      ValidationUtils.checkAllNull(referenceTableOption, fieldName);

      return new ServiceNowFieldOption(
            fieldName,
            referenceTableOption.getValue(),
            referenceTableOption.getDisplayValue(),
            null,
            null
      );
   }

   private static String constructTablePath(final String tableName) {
      ValidationUtils.checkEmptyString(tableName);
      return "/api/now/table/" + tableName;
   }

}
