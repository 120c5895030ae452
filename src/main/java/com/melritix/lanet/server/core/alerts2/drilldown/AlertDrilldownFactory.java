/*
 * Builds a fixed lookup from alert identifier types to drilldown definitions when the class is
 * first loaded. Callers then fetch the definition for an alert type through one static getter.
 * Most entries are report drilldowns: each lists one or more reports, naming each report's id,
 * category (flow, QoS or IP SLA) and the query parameter types it needs. Four node and disk alert
 * types instead map to a system-diagnostics definition with no report details. Report names come
 * from the alert type's display name, so every report built for one alert type carries the same
 * name.
 */
package com.melritix.lanet.server.core.alerts2.drilldown;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertReportDrilldownDefinition.AlertDrilldownReport;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.qos.comparison.QosRestReportType;
import com.melritix.lanet.server.rest.reports.IpslaReportFactory;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AlertDrilldownFactory {
  /**
   * Holds both kinds of definition under one key space; the report map and the system-diagnostics
   * map share no alert type in the code below, so merging them loses no entry.
   */
  private static final Map<AlertIdentifierType, AlertDrilldownDefinition<? extends AlertDisplaySourceField, ?>> ALERT_DRILLDOWN_DEFINITIONS;

  static {
    ImmutableMapBuilder<AlertIdentifierType, AlertDrilldownDefinition<? extends AlertDisplaySourceField, ?>> alertTypeToDrilldownDefinitionBuilder = new ImmutableMapBuilder<>();

    // Report drilldowns are added before system-diagnostics drilldowns; because the two key sets
    // are disjoint, this order does not change which definition a type resolves to.
    alertTypeToDrilldownDefinitionBuilder.putAll(createAlertReportDrilldownDefinition());
    alertTypeToDrilldownDefinitionBuilder.putAll(createAlertSystemDignosticsDrilldownDefinition());

    // The map is frozen once here and read-only afterwards through the static getter, so no later
    // code in this class adds or replaces entries.
    ALERT_DRILLDOWN_DEFINITIONS = alertTypeToDrilldownDefinitionBuilder.freeze();
  }

  /**
   * Resolves an alert type with a single map lookup and no fallback; by the Map contract a type
   * without an entry yields null, so callers must handle alert types absent from both builders
   * below.
   */
  public static AlertDrilldownDefinition<? extends AlertDisplaySourceField, ?> getAlertDrilldownDefinition(AlertIdentifierType alertIdentifierType) {
    return ALERT_DRILLDOWN_DEFINITIONS.get(alertIdentifierType);
  }

  /**
   * Produces 20 report drilldown entries: 9 from flow reports, 9 from QoS reports and 2 from IP
   * SLA reports. Every report here requests at least DEVICE_SERIAL, START_DATE and END_DATE as
   * query parameters, and most definitions wrap a single report via Collections.singletonList.
   */
  private static Map<AlertIdentifierType, AlertReportDrilldownDefinition> createAlertReportDrilldownDefinition() {
    ImmutableMapBuilder<AlertIdentifierType, AlertReportDrilldownDefinition> alertTypeToReportDrilldownDefinitionBuilder = new ImmutableMapBuilder<>();

    //
    // Reports from the Netflow reports
    //

    AlertDrilldownReport.Builder jitterLossReportBuilder = new AlertDrilldownReport.Builder()
      .withReportId(FlowRestReportType.PERFMON_SSRC_JITTER_LOSS.getReportId())
      .withReportCategory(ReportCategory.FLOW)
      .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.DEVICE_INTERFACE, QueryParameterType.FLOW_DIRECTION,
                                             QueryParameterType.FLEX_SEARCH, QueryParameterType.TOTAL_DATA_SORT_BY, QueryParameterType.START_DATE, QueryParameterType.END_DATE));

    // The three media entries share jitterLossReportBuilder, so they use the same flow report id,
    // category and seven query parameters. Each use sets both the report name and the total-data
    // sort key before build, so neither value carries over from the previous alert type: packet
    // loss sorts by PACKET_LOST, average jitter by JITTER_MEAN, maximum jitter by JITTER_MAX.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT, new AlertReportDrilldownDefinition(Collections
      .singletonList(jitterLossReportBuilder
        .withReportName(makeReportName(AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT))
        .withTotalDataSortBy(TotalDataSortBy.PACKET_LOST)
        .build())));

    // Same shared builder as the packet-loss entry, differing only in name and in sorting by mean
    // jitter.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.MEDIA_JITTER_AVERAGE, new AlertReportDrilldownDefinition(Collections
      .singletonList(jitterLossReportBuilder
        .withReportName(makeReportName(AlertIdentifierType.MEDIA_JITTER_AVERAGE))
        .withTotalDataSortBy(TotalDataSortBy.JITTER_MEAN)
        .build())));

    // Same shared builder again, sorted by maximum jitter instead.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.MEDIA_JITTER_MAX, new AlertReportDrilldownDefinition(Collections
      .singletonList(jitterLossReportBuilder
        .withReportName(makeReportName(AlertIdentifierType.MEDIA_JITTER_MAX))
        .withTotalDataSortBy(TotalDataSortBy.JITTER_MAX)
        .build())));

    // The only report here given a display filter; DISPLAY_FILTER is included among its query
    // parameter types alongside the filter value "*Cisco-Voice", while it omits DEVICE_INTERFACE
    // and the sort parameter.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.VOICE_DSCP, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
        .withReportName(makeReportName(AlertIdentifierType.VOICE_DSCP))
        .withReportId(FlowRestReportType.APPLICATION_DSCP_AUDIT.getReportId())
        .withReportCategory(ReportCategory.FLOW)
        .withDisplayFilter("*Cisco-Voice")
        .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.FLEX_SEARCH, QueryParameterType.DISPLAY_FILTER, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
        .build())));

    // Needs only the device and the date range, the shortest parameter list used by a flow report
    // in this map.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.DEVICE_FLOW_STOP, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
        .withReportName(makeReportName(AlertIdentifierType.DEVICE_FLOW_STOP))
        .withReportId(FlowRestReportType.DEVICE_FLOW_COUNT.getReportId())
        .withReportCategory(ReportCategory.FLOW)
        .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
        .build())));

    // NETWORK_AVC_DELAY and NETWORK_AVC_APP_DELAY below point to the same application performance
    // report with identical parameters; only the report name differs.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.NETWORK_AVC_DELAY, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
        .withReportName(makeReportName(AlertIdentifierType.NETWORK_AVC_DELAY))
        .withReportId(FlowRestReportType.APPLICATION_PERFORMANCE.getReportId())
        .withReportCategory(ReportCategory.FLOW)
        .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.FLEX_SEARCH, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
        .build())));

    // Mirrors the previous entry field for field except for the name derived from
    // NETWORK_AVC_APP_DELAY.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.NETWORK_AVC_APP_DELAY, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
        .withReportName(makeReportName(AlertIdentifierType.NETWORK_AVC_APP_DELAY))
        .withReportId(FlowRestReportType.APPLICATION_PERFORMANCE.getReportId())
        .withReportCategory(ReportCategory.FLOW)
        .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.FLEX_SEARCH, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
        .build())));

    // Four partially built reports, each with a report id, the FLOW category and the same four
    // query parameter types but no name yet. The list is reused by two alert types, which each set
    // a name and build all four, keeping the list's order in the resulting definition.
    List<AlertDrilldownReport.Builder> iwanTemplateAlertDrilldownReportsBuilder = Arrays.asList(new AlertDrilldownReport.Builder()
                                                                                                  .withReportId(FlowRestReportType.PFR_TCA_BY_APP_GROUP.getReportId())
                                                                                                  .withReportCategory(ReportCategory.FLOW)
                                                                                                  .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.FLEX_SEARCH, QueryParameterType.START_DATE,
                                                                                                                                         QueryParameterType.END_DATE)),
                                                                                                new AlertDrilldownReport.Builder()
                                                                                                  .withReportId(FlowRestReportType.PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER.getReportId())
                                                                                                  .withReportCategory(ReportCategory.FLOW)
                                                                                                  .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.FLEX_SEARCH, QueryParameterType.START_DATE,
                                                                                                                                         QueryParameterType.END_DATE)),
                                                                                                new AlertDrilldownReport.Builder()
                                                                                                  .withReportId(FlowRestReportType.PFR_PERFORMANCE_BY_APP_GROUP.getReportId())
                                                                                                  .withReportCategory(ReportCategory.FLOW)
                                                                                                  .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.FLEX_SEARCH, QueryParameterType.START_DATE,
                                                                                                                                         QueryParameterType.END_DATE)),
                                                                                                new AlertDrilldownReport.Builder()
                                                                                                  .withReportId(FlowRestReportType.PFR_MITIGATIONHANDLING_ALL.getReportId())
                                                                                                  .withReportCategory(ReportCategory.FLOW)
                                                                                                  .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.FLEX_SEARCH, QueryParameterType.START_DATE,
                                                                                                                                         QueryParameterType.END_DATE)));


    // Streams the four shared builders, stamps each with the SDWAN_PATH_CHANGE report name and
    // builds it, so this definition holds four reports in the order of the list above.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.SDWAN_PATH_CHANGE, new AlertReportDrilldownDefinition(iwanTemplateAlertDrilldownReportsBuilder.stream()
      .map(builder -> builder.withReportName(makeReportName(AlertIdentifierType.SDWAN_PATH_CHANGE)).build())
      .collect(Collectors.toList())));

    // Runs the same four builders again with the PFRV3_THRESHOLD name; since the name is set on
    // each builder right before build, every report in this definition carries this alert type's
    // name, not the one used just before.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.PFRV3_THRESHOLD, new AlertReportDrilldownDefinition(iwanTemplateAlertDrilldownReportsBuilder.stream()
      .map(builder -> builder.withReportName(makeReportName(AlertIdentifierType.PFRV3_THRESHOLD)).build())
      .collect(Collectors.toList())));

    //
    // Reports from the Qos reports
    //

    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.DEVICE_DOWN, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
        .withReportName(makeReportName(AlertIdentifierType.DEVICE_DOWN))
        .withReportId(QosRestReportType.DEVICE_AVAILABILITY_REPORT.getReportId())
        .withReportCategory(ReportCategory.QOS)
        .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
        .build())));

    // Unlike the device-down entry, this report also requests DEVICE_INTERFACE so the drilldown
    // can narrow to a single interface.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.INTERFACE_DOWN, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
        .withReportName(makeReportName(AlertIdentifierType.INTERFACE_DOWN))
        .withReportId(QosRestReportType.INTERFACE_AVAILABILITY_REPORT.getReportId())
        .withReportCategory(ReportCategory.QOS)
        .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.DEVICE_INTERFACE, QueryParameterType.START_DATE, QueryParameterType.END_DATE)).build())));

    // Interface-scoped like the previous entry, but pointing at the bandwidth utilization report.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.INTERFACE_UTILIZATION, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
        .withReportName(makeReportName(AlertIdentifierType.INTERFACE_UTILIZATION))
        .withReportId(QosRestReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getReportId())
        .withReportCategory(ReportCategory.QOS)
        .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.DEVICE_INTERFACE, QueryParameterType.START_DATE, QueryParameterType.END_DATE)).build())));

    // DEVICE_MEM maps to the CPU and memory usage report, which takes only device and date range.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.DEVICE_MEM, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
        .withReportName(makeReportName(AlertIdentifierType.DEVICE_MEM))
        .withReportId(QosRestReportType.DEVICE_CPU_MEMORY_USAGE.getReportId())
        .withReportCategory(ReportCategory.QOS)
        .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
        .build())));

    // Interface-scoped drilldown into the QoS interface report.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.QOS_INTERFACE_DROP, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
                       .withReportName(makeReportName(AlertIdentifierType.QOS_INTERFACE_DROP))
                       .withReportId(QosRestReportType.INTERFACE.getReportId())
                       .withReportCategory(ReportCategory.QOS)
                       .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.DEVICE_INTERFACE, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
                       .build())));

    // The only report here that takes CUSTOM_OID_CONFIG, which sits between the device serial and
    // the date range in its parameter list.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.CUSTOM_OID, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
                       .withReportName(makeReportName(AlertIdentifierType.CUSTOM_OID))
                       .withReportId(QosRestReportType.CUSTOM_OID_REPORT.getReportId())
                       .withReportCategory(ReportCategory.QOS)
                       .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.CUSTOM_OID_CONFIG, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
                       .build())));

    // Shared base for the two class-drop alert types below: the same report id, QoS category and
    // interface-scoped parameters, with only the name left to set.
    AlertDrilldownReport.Builder postPolicyDropsReportBuilder = new AlertDrilldownReport.Builder()
      .withReportId(QosRestReportType.CLASS_DROP_ONLY.getReportId())
      .withReportCategory(ReportCategory.QOS)
      .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.DEVICE_INTERFACE, QueryParameterType.START_DATE, QueryParameterType.END_DATE));

    // Builds from postPolicyDropsReportBuilder after setting the QOS_CLASS_DROP name.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.QOS_CLASS_DROP, new AlertReportDrilldownDefinition(Collections
      .singletonList(postPolicyDropsReportBuilder
                       .withReportName(makeReportName(AlertIdentifierType.QOS_CLASS_DROP))
                       .build())));

    // Reuses the same builder and sets the QOS_CLASS_DEFAULT name before build, so this report
    // differs from the previous one only in its name.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.QOS_CLASS_DEFAULT, new AlertReportDrilldownDefinition(Collections
      .singletonList(postPolicyDropsReportBuilder
                       .withReportName(makeReportName(AlertIdentifierType.QOS_CLASS_DEFAULT))
                       .build())));

    // Interface-scoped drilldown into the QoS interface error report.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.INTERFACE_ERROR, new AlertReportDrilldownDefinition(Collections
      .singletonList(new AlertDrilldownReport.Builder()
                       .withReportName(makeReportName(AlertIdentifierType.INTERFACE_ERROR))
                       .withReportId(QosRestReportType.INTERFACE_ERROR.getReportId())
                       .withReportCategory(ReportCategory.QOS)
                       .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.DEVICE_INTERFACE, QueryParameterType.START_DATE, QueryParameterType.END_DATE))
                       .build())));

    // Shared base for the two IP SLA alert types: the single-test time-series report, IPSLA
    // category, and a test id parameter in place of an interface.
    AlertDrilldownReport.Builder alertToSingleTimeSeriesIpSlaReportBuilder = new AlertDrilldownReport.Builder()
      .withReportId(IpslaReportFactory.ReportType.SINGLE_TEST_TIME_SERIES.getReportId())
      .withReportCategory(ReportCategory.IPSLA)
      .withQueryParameterTypes(Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.IPSLA_TEST_ID_PARAMETER, QueryParameterType.START_DATE, QueryParameterType.END_DATE));

    // IPSLA_TEST and IPSLA_VOICE_JITTER_TEST below drill into the same time-series report; only
    // the name set before each build differs.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.IPSLA_TEST, new AlertReportDrilldownDefinition(Collections
      .singletonList(alertToSingleTimeSeriesIpSlaReportBuilder
                       .withReportName(makeReportName(AlertIdentifierType.IPSLA_TEST))
                       .build())));

    // Same IP SLA builder, named for the voice jitter test alert type.
    alertTypeToReportDrilldownDefinitionBuilder.put(AlertIdentifierType.IPSLA_VOICE_JITTER_TEST, new AlertReportDrilldownDefinition(Collections
      .singletonList(alertToSingleTimeSeriesIpSlaReportBuilder
                       .withReportName(makeReportName(AlertIdentifierType.IPSLA_VOICE_JITTER_TEST))
                       .build())));

    // Frozen separately before the static initializer copies all of its entries into the combined
    // map.
    return alertTypeToReportDrilldownDefinitionBuilder.freeze();
  }

  /**
   * Produces four entries, each a new, argument-free system-diagnostics definition, so these alert
   * types carry no report id, category or query parameters.
   */
  private static Map<AlertIdentifierType, AlertSystemDiagnosticsDrilldownDefinition> createAlertSystemDignosticsDrilldownDefinition() {
    ImmutableMapBuilder<AlertIdentifierType, AlertSystemDiagnosticsDrilldownDefinition> alertTypeToSystemDignosticsDrilldownDefinitionBuilder = new ImmutableMapBuilder<>();

    // Node disconnect, node CPU, node memory and disk utilization are the only alert types routed
    // to system diagnostics instead of a report.
    alertTypeToSystemDignosticsDrilldownDefinitionBuilder.put(AlertIdentifierType.NODE_DISCONNECT, new AlertSystemDiagnosticsDrilldownDefinition());

    alertTypeToSystemDignosticsDrilldownDefinitionBuilder.put(AlertIdentifierType.NODE_CPU_UTILIZATION, new AlertSystemDiagnosticsDrilldownDefinition());

    alertTypeToSystemDignosticsDrilldownDefinitionBuilder.put(AlertIdentifierType.NODE_MEMORY_UTILIZATION, new AlertSystemDiagnosticsDrilldownDefinition());

    alertTypeToSystemDignosticsDrilldownDefinitionBuilder.put(AlertIdentifierType.DISK_UTILIZATION, new AlertSystemDiagnosticsDrilldownDefinition());

    // Returned frozen and merged into the combined map second in the static initializer.
    return alertTypeToSystemDignosticsDrilldownDefinitionBuilder.freeze();
  }

  /**
   * Every report name in this class comes from here, so reports built for one alert type share a
   * name. For example, if an alert type's display name is "Interface Down", the result is
   * "Interface Down Alert Event".
   */
  private static String makeReportName(AlertIdentifierType alertType) {
    // The alert type is passed to ValidationUtils.checkNull before getDisplayName is called on it.
    ValidationUtils.checkNull(alertType);
    return alertType.getDisplayName() + " Alert Event";
  }
}
