/*
 * Builds the inputs for alert drill-down links: query parameter containers centred on an event
 * time, flex-search strings from a flow five-tuple, application, DSCP or service provider, and
 * report request objects. The buildQueryParamsFor methods put only the non-null inputs into a new
 * QueryParametersContainer and then add the time window from createTimeRangeParameters. That
 * container, often handed over through a Supplier, is turned by createSingleReportAlertDrilldown
 * into a SingleReportPojo that keeps just the parameters each report lists and that pass
 * validation. The generate methods look up the drill-down definition for an alert identifier type
 * and wrap its result as display source fields. Every member is static, and the only state is two
 * constants.
 */
package com.melritix.lanet.server.core.alerts2.drilldown;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertReportDrilldownDefinition.AlertDrilldownReport;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PageDrilldownSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.ReportDrilldownSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.qos.comparison.QosRestReportType;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.requests.reporting.ReportIdentifierPojo;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils.APP_FLEX_SYNTAX;
import static com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils.DSCP_FLEX_SYNTAX;
import static com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX;
import static com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils.L4_DST_PORT_SYNTAX;
import static com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils.L4_SRC_PORT_SYNTAX;
import static com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils.LIVEACTION_DST_IP_ADDRESS_SYNTAX;
import static com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils.LIVEACTION_SRC_IP_ADDRESS_SYNTAX;
import static com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils.PROTOCOL_SYNTAX;

public class AlertDrillDownUtils {

  /**
   * The window is asymmetric, 30 minutes before the event and 29 after, so an event at t covers
   * t-30min to t+29min, a 59-minute span.
   */
  private static final long THIRTY_MINUTES_IN_MILLIS = TimeUnit.MINUTES.toMillis(30);
  private static final long TWENTY_NINE_MINUTES_IN_MILLIS = TimeUnit.MINUTES.toMillis(29);

  /**
   * Writes the report's direction, sort order and display filter into the caller's container,
   * replacing any entries of those types. For each type the report lists, it then copies the
   * validated value under the request key named by the report category's parameter map.
   */
  public static SingleReportPojo createSingleReportAlertDrilldown(
          AlertDrilldownReport alertDrilldownReport, QueryParametersContainer queryParametersContainer) {
    checkAllNull(alertDrilldownReport, queryParametersContainer);
    // Maps each parameter type to the string key that this report category expects in the request,
    // used when filling validatedParameters.
    Map<QueryParameterType<?>, String> queryParameterTypeStringMap = ReportFactory.getParameterMap(alertDrilldownReport.getReportCategory());
    Map<String, Object> validatedParameters = new HashMap<>();
    QueryParameterFactory queryParameterFactory = QueryParameterFactory.getInstance();

    // Each of these three puts happens only when the report defines the value, so a report without
    // one keeps whatever the container already held.
    if (alertDrilldownReport.getDirection() != null) {
      queryParametersContainer.put(QueryParameterType.FLOW_DIRECTION,
              queryParameterFactory.createQueryParameter(QueryParameterType.FLOW_DIRECTION,
                      alertDrilldownReport.getDirection()));
    }

    if (alertDrilldownReport.getTotalDataSortBy() != null) {
      queryParametersContainer.put(QueryParameterType.TOTAL_DATA_SORT_BY,
              queryParameterFactory.createQueryParameter(QueryParameterType.TOTAL_DATA_SORT_BY,
                      alertDrilldownReport.getTotalDataSortBy()));
    }

    if (alertDrilldownReport.getDisplayFilter() != null) {
      queryParametersContainer.put(QueryParameterType.DISPLAY_FILTER,
              queryParameterFactory.createQueryParameterFromInput(QueryParameterType.DISPLAY_FILTER,
                      alertDrilldownReport.getDisplayFilter()));
    }

    // Only the types this report declares are carried over; other entries in the container are
    // ignored for this report.
    for (QueryParameterType<?> queryParameterType : alertDrilldownReport.getQueryParameterTypes()) {
      QueryParameter<?, ?> queryParameter = queryParametersContainer.get(queryParameterType);

      // A parameter that is absent or fails validation is left out of the request rather than
      // failing it.
      if (queryParameter != null && queryParameter.isValid()) {
        validatedParameters.put(queryParameterTypeStringMap.get(queryParameterType),
                queryParameter.getValidatedInputParameter());
      }
    }

    // The fourth constructor argument is always passed as null here.
    return new SingleReportPojo(new ReportIdentifierPojo(alertDrilldownReport.getReportCategory(),
            alertDrilldownReport.getReportId()), validatedParameters, alertDrilldownReport.getReportName(), null);
  }


  /**
   * Builds one request per report, in list order. All reports share the one container, so a
   * direction, sort or filter written by an earlier report stays in place for the later ones.
   */
  public static List<SingleReportPojo> createMultiReportsAlertDrilldown(
          List<AlertDrilldownReport> alertDrilldownReports,
          QueryParametersContainer queryParametersContainer) {
    checkAllNull(alertDrilldownReports, queryParametersContainer);

    List<SingleReportPojo> reportPojoList = new ArrayList<>();
    for (AlertDrilldownReport alertDrilldownReport : alertDrilldownReports) {
      SingleReportPojo reportPojo = createSingleReportAlertDrilldown(alertDrilldownReport, queryParametersContainer);
      reportPojoList.add(reportPojo);
    }

    return reportPojoList;
  }

  /**
   * eventTime is in epoch milliseconds, as the Date constructor takes it. For example 3,600,000
   * yields a start of 1,800,000 and an end of 5,340,000. The returned container holds only
   * START_DATE and END_DATE.
   */
  public static QueryParametersContainer createTimeRangeParameters(long eventTime) {
    QueryParameterFactory queryParameterFactory = QueryParameterFactory.getInstance();
    QueryParametersContainer parametersContainer = new QueryParametersContainer();

    parametersContainer.put(QueryParameterType.START_DATE,
            queryParameterFactory.createQueryParameter(QueryParameterType.START_DATE,
                    new Date(eventTime - THIRTY_MINUTES_IN_MILLIS)));

    parametersContainer.put(QueryParameterType.END_DATE,
            queryParameterFactory.createQueryParameter(QueryParameterType.END_DATE,
                    new Date(eventTime + TWENTY_NINE_MINUTES_IN_MILLIS)));

    return parametersContainer;
  }

  /**
   * Returns an empty list when the node is null or when the definition for the identifier type is
   * not a system-diagnostics one. Otherwise the list holds one page drill-down field.
   */
  public static List<AlertDisplaySourceField> generateSystemDiagnosticsAlertDisplaySourceField(NodeIdNameResponse nodeIdNameResponse,
                                                                                               AlertIdentifierType alertIdentifierType) {
    checkNull(alertIdentifierType);
    List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
    if (nodeIdNameResponse != null) {
      AlertDrilldownDefinition<? extends AlertDisplaySourceField, ?> alertDrilldownDefinition = AlertDrilldownFactory.getAlertDrilldownDefinition(alertIdentifierType);

      if (alertDrilldownDefinition instanceof AlertSystemDiagnosticsDrilldownDefinition) {
        AlertSystemDiagnosticsDrilldownDefinition alertSystemDiagnosticsDrilldownDefinition = (AlertSystemDiagnosticsDrilldownDefinition) alertDrilldownDefinition;
        // The node response is wrapped in a lambda so it matches the definition's Supplier
        // parameter.
        PageDrilldownSourceField systemDiagnosticsPageDrilldownSourceField =
                alertSystemDiagnosticsDrilldownDefinition.extractDrilldownSourceField(() -> nodeIdNameResponse);
        alertDisplaySourceFields.add(systemDiagnosticsPageDrilldownSourceField);
      }
    }

    return alertDisplaySourceFields;
  }

  /**
   * Returns an empty list unless the identifier type maps to a report drill-down definition. The
   * supplier is passed on unevaluated, so the definition decides whether and when the container is
   * built.
   */
  public static List<AlertDisplaySourceField> generateReportAlertDrilldownSourceFields(AlertIdentifierType alertIdentifierType,
                                                                                       Supplier<QueryParametersContainer> requiredFieldsExtractor) {
    checkAllNull(alertIdentifierType, requiredFieldsExtractor);
    List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
    AlertDrilldownDefinition<? extends AlertDisplaySourceField, ?> alertDrilldownDefinition = AlertDrilldownFactory.getAlertDrilldownDefinition(alertIdentifierType);

    if (alertDrilldownDefinition instanceof AlertReportDrilldownDefinition) {
      AlertReportDrilldownDefinition alertReportDrilldownDefinition = (AlertReportDrilldownDefinition) alertDrilldownDefinition;
      ReportDrilldownSourceField reportDrillDownSourceField =
              alertReportDrilldownDefinition.extractDrilldownSourceField(requiredFieldsExtractor);

      alertDisplaySourceFields.add(reportDrillDownSourceField);
    }

    return alertDisplaySourceFields;
  }

  /**
   * Builds its definition inline instead of through AlertDrilldownFactory: one QoS service
   * provider availability report that takes only execution type, flex search, business hours and
   * the date range. The supplier is called once, and the field is labelled "Service Provider" with
   * the given provider as its value.
   */
  public static AlertDisplaySourceField generateServiceProviderAvailabilityReportAlertDrilldownSourceFields(Supplier<QueryParametersContainer> requiredFieldsExtractor, String serviceProvider) {
    checkNull(requiredFieldsExtractor);
    checkEmptyString(serviceProvider);
    AlertReportDrilldownDefinition alertReportDrilldownDefinition = new AlertReportDrilldownDefinition(Collections.singletonList(new AlertDrilldownReport.Builder().withReportName(QosReportType.SERVICE_PROVIDER_AVAILABILITY.getDisplayName())
            .withReportId(QosRestReportType.SERVICE_PROVIDER_AVAILABILITY_REPORT.getReportId())
            .withReportCategory(ReportCategory.QOS)
            .withQueryParameterTypes(Arrays.asList(QueryParameterType.EXECUTION_TYPE, QueryParameterType.FLEX_SEARCH, QueryParameterType.BUSINESS_HOURS, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
            .build()));

    ReportDrilldownSourceField reportDrillDownSourceField =
            new ReportDrilldownSourceField(createMultiReportsAlertDrilldown(alertReportDrilldownDefinition.getAlertDrilldownReports(), requiredFieldsExtractor.get()), "Service Provider", serviceProvider);

    return reportDrillDownSourceField;
  }

  /**
   * Each argument adds elements only when it is non-null, so three nulls give a filter with no
   * elements. A five-tuple always adds source address, destination address and protocol, and adds
   * ports only when present. DSCP is first reduced by convertDscpStringToFlexSearchValue.
   */
  public static String createFlexSearch(EventGeneratedFiveTuple fiveTuple, String applicationName, String dscp) {
    ComposedFilter.Builder builder = ComposedFilter.getBuilder();
    // A non-null tuple must also have non-null addresses and protocol, because they are
    // dereferenced without checks.
    if (fiveTuple != null) {
      builder.addShowElement(LIVEACTION_SRC_IP_ADDRESS_SYNTAX, fiveTuple.getSourceAddress().format())
              .addShowElement(LIVEACTION_DST_IP_ADDRESS_SYNTAX, fiveTuple.getDestinationAddress().format())
              .addShowElement(PROTOCOL_SYNTAX, fiveTuple.getProtocol().getDisplayName());

      if (fiveTuple.getSourcePort() != null) {
        builder.addShowElement(L4_SRC_PORT_SYNTAX, String.valueOf(fiveTuple.getSourcePort()));
      }

      if (fiveTuple.getDestinationPort() != null) {
        builder.addShowElement(L4_DST_PORT_SYNTAX, String.valueOf(fiveTuple.getDestinationPort()));
      }
    }

    if (applicationName != null) {
      builder.addShowElement(APP_FLEX_SYNTAX, applicationName);
    }

    if (dscp != null) {
      builder.addShowElement(DSCP_FLEX_SYNTAX, convertDscpStringToFlexSearchValue(dscp));
    }

    return builder.build().getFlexSearchString();
  }

  /**
   * Single-term form of createFlexSearch that holds only the application element.
   */
  public static String createAppNameFlexSearch(String applicationName) {
    checkNull(applicationName);
    return ComposedFilter.getBuilder().addShowElement(APP_FLEX_SYNTAX, applicationName).build().getFlexSearchString();
  }

  /**
   * Same pattern as the application form, but matching the service provider entity field.
   */
  public static String createSPFlexSearch(String serviceProvider) {
    checkEmptyString(serviceProvider);
    return ComposedFilter.getBuilder().addShowElement(ENTITY_SP_FLEX_SYNTAX, serviceProvider).build().getFlexSearchString();
  }

  /**
   * A string without spaces is returned unchanged. Otherwise the second space-separated token is
   * taken and its first and last characters are dropped, so "name (10)" gives "(10)" and then
   * "10". A second token shorter than two characters makes substring throw, and tokens after the
   * second are ignored.
   */
  public static String convertDscpStringToFlexSearchValue(String dscpString) {
    checkNull(dscpString);
    String dscpValue = dscpString;
    String[] values = dscpValue.split(" ");
    if (values.length == 1) {
      dscpValue = values[0];
    } else {
      dscpValue = values[1];
      dscpValue = dscpValue.substring(1, dscpValue.length() - 1);
    }
    return dscpValue;
  }

  /**
   * Device, interface and flex search are added only when non-null. The time window from
   * createTimeRangeParameters is always added, so the container always holds START_DATE and
   * END_DATE.
   */
  public static QueryParametersContainer buildQueryParamsForFlowReport(DeviceSerial deviceSerial, String interfaceName, String flexSearchString, long eventTime) {
    QueryParameterFactory queryParameterFactory = QueryParameterFactory.getInstance();
    QueryParametersContainer queryParametersContainer = new QueryParametersContainer();

    if (deviceSerial != null) {
      queryParametersContainer.put(QueryParameterType.DEVICE_SERIAL, queryParameterFactory.createQueryParameter(QueryParameterType.DEVICE_SERIAL, deviceSerial));
    }

    if (interfaceName != null) {
      queryParametersContainer.put(QueryParameterType.DEVICE_INTERFACE, queryParameterFactory.createQueryParameter(QueryParameterType.DEVICE_INTERFACE, interfaceName));
    }

    if (flexSearchString != null) {
      queryParametersContainer.put(QueryParameterType.FLEX_SEARCH, queryParameterFactory.createQueryParameter(QueryParameterType.FLEX_SEARCH, flexSearchString));
    }

    queryParametersContainer.putAll(createTimeRangeParameters(eventTime));

    return queryParametersContainer;
  }

  /**
   * Same as the flow builder, plus the custom OID configuration when one is given.
   */
  public static QueryParametersContainer buildQueryParamsForQosReport(DeviceSerial deviceSerial, String interfaceName, String flexSearchString, UUID customOid, long eventTime) {
    QueryParameterFactory queryParameterFactory = QueryParameterFactory.getInstance();
    QueryParametersContainer queryParametersContainer = new QueryParametersContainer();

    if (deviceSerial != null) {
      queryParametersContainer.put(QueryParameterType.DEVICE_SERIAL, queryParameterFactory.createQueryParameter(QueryParameterType.DEVICE_SERIAL, deviceSerial));
    }

    if (interfaceName != null) {
      queryParametersContainer.put(QueryParameterType.DEVICE_INTERFACE, queryParameterFactory.createQueryParameter(QueryParameterType.DEVICE_INTERFACE, interfaceName));
    }

    if (flexSearchString != null) {
      queryParametersContainer.put(QueryParameterType.FLEX_SEARCH, queryParameterFactory.createQueryParameter(QueryParameterType.FLEX_SEARCH, flexSearchString));
    }

    if (customOid != null) {
      queryParametersContainer.put(QueryParameterType.CUSTOM_OID_CONFIG, queryParameterFactory.createQueryParameter(QueryParameterType.CUSTOM_OID_CONFIG, customOid));
    }

    queryParametersContainer.putAll(createTimeRangeParameters(eventTime));

    return queryParametersContainer;
  }

  /**
   * Same pattern as the flow builder, using the device and IP SLA test ID, each added only when
   * non-null, plus the event time window.
   */
  public static QueryParametersContainer buildQueryParamsForIpSlaReport(DeviceSerial deviceSerial, String ipSlaTestId, long eventTime) {
    QueryParameterFactory queryParameterFactory = QueryParameterFactory.getInstance();
    QueryParametersContainer queryParametersContainer = new QueryParametersContainer();

    if (deviceSerial != null) {
      queryParametersContainer.put(QueryParameterType.DEVICE_SERIAL, queryParameterFactory.createQueryParameter(QueryParameterType.DEVICE_SERIAL, deviceSerial));
    }

    if (ipSlaTestId != null) {
      queryParametersContainer.put(QueryParameterType.IPSLA_TEST_ID_PARAMETER, queryParameterFactory.createQueryParameter(QueryParameterType.IPSLA_TEST_ID_PARAMETER, ipSlaTestId));
    }

    queryParametersContainer.putAll(createTimeRangeParameters(eventTime));

    return queryParametersContainer;
  }
}
