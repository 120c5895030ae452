/*
 * Parses ServiceNow table-API responses into reference options. parseResponse reads the JSON body,
 * takes the first node named result, and turns each array element into an option tagged with the
 * table name taken from the request URL. A result that is not an array is bound directly to the
 * client's response class.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.fasterxml.jackson.databind.JsonNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.rest.ServiceNowHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Extends {@link ServiceNowHttpClient} for handling responses related to parsing the ServiceNow get table reference API.
 */
public class ServiceNowReferenceTableOptionClient extends ServiceNowHttpClient<ServiceNowReferenceTableOption> {

   public ServiceNowReferenceTableOptionClient(final InternetProxyConfiguration proxyConfiguration) throws Exception {
      super(proxyConfiguration, ServiceNowReferenceTableOption.class);
   }

   @Override
   public List<ServiceNowReferenceTableOption> parseResponse(final Response response) throws IOException {
      ValidationUtils.checkNull(response);

      final JsonNode readTree = objectMapper.readTree(response.body().byteStream());
      // findValue searches the whole tree and returns the first matching field; with no result
      // field the method returns null rather than an empty list.
      JsonNode responseNode = readTree.findValue("result");
      if (responseNode == null) {
         return null;
      }

      final List<String> requestUrlPathSegments = response.request().url().pathSegments();
      // The last path segment is the table name, for example sys_user from
      // /api/now/table/sys_user.
      final String tableName = requestUrlPathSegments.get(requestUrlPathSegments.size() - 1);

      final List<ServiceNowReferenceTableOption> values = new ArrayList<>();
      if (responseNode.isArray()) {
         for (final JsonNode jsonNode : responseNode) {
            final JsonNode valueNode = jsonNode.get("sys_id");
            final String value = valueNode.textValue();
            // The display text falls back through name, u_name, number and u_number, and stays the
            // sys_id when none is present. textValue yields null for a non-text node, so such a
            // display value drops the row below.
            String displayValue = value;

            if (jsonNode.has("name")) {
               displayValue = jsonNode.get("name").textValue();
            } else if (jsonNode.has("u_name")) {
               displayValue = jsonNode.get("u_name").textValue();
            } else if (jsonNode.has("number")) {
               displayValue = jsonNode.get("number").textValue();
            } else if (jsonNode.has("u_number")) {
               displayValue = jsonNode.get("u_number").textValue();
            }

            // Keep only options with a non-blank value and display value.
            if (value != null && displayValue != null && !value.isBlank() && !displayValue.isBlank()) {
               values.add(new ServiceNowReferenceTableOption(tableName, value, displayValue));
            }
         }
      } else {
         values.add(objectMapper.treeToValue(responseNode, clazz));
      }

      return values;
   }

}
