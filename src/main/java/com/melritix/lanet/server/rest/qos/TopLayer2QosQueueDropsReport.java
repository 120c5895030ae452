/*
 * Serves the top Layer 2 QoS queue drops report. execute reads the time range, device, filter
 * option and optional flex search from the query parameters. When a flex search is given, it
 * narrows these to a map from device to interface indexes, then asks the Layer 2 QoS manager for a
 * Recordset. parseResults hands that Recordset to a table parser set up once in the constructor,
 * which renames, formats, hides, orders and sorts the columns and caps the row count. Unlike the
 * other QoS top reports here, it extends AbstractTypedRestReport directly rather than
 * QosTopReport.
 */
package com.melritix.lanet.server.rest.qos;

import com.google.common.base.Strings;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosManager;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosPersistenceUtils;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosStatsFilter;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosStatsRequest;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.snmp.store.util.SnmpFilterUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.Layer2QosStatsParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopLayer2QosQueueDropsReport extends AbstractTypedRestReport<Recordset> {
  private final static Logger LOGGER = LogManager.getLogger();

  private static final String NO_UNITS = "";
  private static final String PPS_UNITS = "pps";

  /**
   * Row cap passed to the table parser together with the descending sort on avgDropRate.
   */
  private static final int RESULT_LIMIT = 1000;

  /**
   * Built once in the constructor and reused for every parse, so the column display rules are
   * fixed for each report instance.
   */
  private final RestReportTableRecordsetParser restReportRecordsetParser;
  private final Layer2QosManager layer2QosManager;

  /**
   * Turns a flex search string into filter entities over a set of device serials. It is used only
   * when a flex search is given.
   */
  private final FlexSearchStringDeviceResolver deviceResolver;
  private final SdfConfigManager sdfConfigManager;
  private final UserAccountManager userAccountManager;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;

  public TopLayer2QosQueueDropsReport(Layer2QosManager layer2QosManager, SdfConfigManager sdfConfigManager, UserAccountManager userAccountManager, HistoricalDeviceInfoService historicalDeviceInfoService,
                                      UserDefinedEntityProperties userDefinedEntityProperties, GroupService groupService, FlexSearchStringDeviceResolver deviceResolver) {
    ValidationUtils.checkAllNull(layer2QosManager, sdfConfigManager, userDefinedEntityProperties, groupService);
    this.layer2QosManager = layer2QosManager;
    this.sdfConfigManager = sdfConfigManager;
    this.userAccountManager = userAccountManager;
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.deviceResolver = deviceResolver;

    // Field names here refer to the Recordset columns produced by layer2QosManager. The
    // deviceSerial column is shown as the device's system name, looked up in the config manager
    // each time a value is converted.
    restReportRecordsetParser = new RestReportTableRecordsetParser.Builder()
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>("deviceSerial")
            .displayName("Device Name")
            .stringConverter(deviceSerial -> sdfConfigManager.getDeviceInfo(deviceSerial).getSystemName())
            .units("")
            .build())
        .addFieldDisplaySchema("interfaceName", "")
        .addFieldDisplaySchema("portType", "")
        .addFieldDisplaySchema("trust", "")
        .addStringFieldDisplaySchema("direction", "", String.class, directionString -> {
          // Normalises the direction text to a capital first letter followed by lowercase. For
          // example, "INGRESS" becomes "ingress" and then "Ingress".
          String lowercase = directionString.toLowerCase();
          String uppercaseFirstLetter = lowercase.replaceFirst(Character.toString(lowercase.charAt(0)), Character.toString(Character.toUpperCase(lowercase.charAt(0))));
          return uppercaseFirstLetter;
        })
        .addFieldDisplaySchema("queue", "")
        .addFieldDisplaySchema("threshold", "")
        .addFieldDisplaySchema("avgDropRate", PPS_UNITS)
        .addFieldDisplaySchema("minDropRate", PPS_UNITS)
        .addFieldDisplaySchema("maxDropRate", PPS_UNITS)
        .addFieldDisplaySchema("totalPacketsDropped", "")
        .addFieldDisplaySchema("totalPacketsEnqueued", "")
        .addFieldDisplaySchema("enqueuedRate", PPS_UNITS)
        .addStringFieldDisplaySchema("cosMap", "", Byte.class, Layer2QosPersistenceUtils::convertCosMapToString)
        .addStringFieldDisplaySchema("dscpRange", "", Long.class, Layer2QosPersistenceUtils::convertDscpRangesToString)
        .hideField("ifIndex")
        .hideField("queryTimeMin")
        .hideField("queryTimeMax")
        .hideField("timeDeltaMillis")
        .order("deviceSerial",
            "interfaceName",
            "portType",
            "trust",
            "direction",
            "queue",
            "threshold",
            "avgDropRate",
            "minDropRate",
            "maxDropRate",
            "totalPacketsDropped",
            "totalPacketsEnqueued",
            "enqueuedRate",
            "cosMap",
            "dscpRange")
        .descending("avgDropRate")
        .limit(RESULT_LIMIT)
        .build();
  }

  /**
   * Empty; this report takes no action on cancel.
   */
  @Override
  protected void cancel() {
  }

  @Override
  public List<ChartType> getSupportedChartTypes() {
    // Only the aggregation chart type is offered.
    return Arrays.asList(ChartType.AGGREGATION);
  }

  @Override
  public Set<QueryParameterType<?>> getRequiredParameterTypes() {
    // Each call returns a fresh set of the six parameters that execute reads.
    Set<QueryParameterType<?>> queryParameterTypes = new HashSet<>();
    queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
    queryParameterTypes.add(QueryParameterType.DEVICE_SERIAL);
    queryParameterTypes.add(QueryParameterType.START_DATE);
    queryParameterTypes.add(QueryParameterType.END_DATE);
    queryParameterTypes.add(QueryParameterType.LAYER_2_QOS_STATS_PARAMETER);
    queryParameterTypes.add(QueryParameterType.FLEX_SEARCH);
    return queryParameterTypes;
  }

  @Override
  public List<ParameterValidator> getRequiredValidators() {
    // Validators for the flex search expression and for the start/end time range.
    return Arrays.asList(new FlexSearchEntityExpressionOnlyValidator(), new TimeRangeValidator());
  }

  @Override
  protected Recordset execute() {
    final Date startTime = getValue(QueryParameterType.START_DATE);
    final Date endTime = getValue(QueryParameterType.END_DATE);
    final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
    final Layer2QosStatsParameterType filterOption = getValue(QueryParameterType.LAYER_2_QOS_STATS_PARAMETER);
    final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);

    // Stays empty when no flex search is given, and is then passed to the request as an empty map.
    Map<DeviceSerial, Set<Integer>> deviceToIfIndexMap = new HashMap<>();

    if (!Strings.isNullOrEmpty(flexSearch)) {
      // Viewable devices are needed only for the all-devices case, but they are fetched whenever a
      // flex search is present.
      final Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, sdfConfigManager, this.getUsername(), true);
      final Set<DeviceSerial> deviceSerialsToFilter = new HashSet<>();
      // equals is called on the marker constant, so a null deviceSerial takes the else branch
      // instead of throwing here.
      if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
        //If filtering by all devices, match against every device serial the user can view
        deviceSerialsToFilter.addAll(viewableDeviceSerials);
      } else {
        deviceSerialsToFilter.add(deviceSerial);
      }
      // Resolves the flex search to filter entities over the chosen serials, then converts them to
      // a map from device serial to the interface indexes that matched.
      deviceToIfIndexMap = SnmpFilterUtils.getDeviceInterfaceMapFromFlexFilterEntries(historicalDeviceInfoService, deviceResolver.getFlexFilterEntities(flexSearch, deviceSerialsToFilter));
      // A flex search that matches nothing fails with BAD_REQUEST instead of running an unfiltered
      // query. This throw sits outside the try below, so it keeps its status.
      if (deviceToIfIndexMap.isEmpty()) {
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, "No devices found for query", "No devices found for query", HttpRestApiBundleActivator.getSwaggerPath());
      }
    }

    final Layer2QosStatsFilter filter = createFilter(filterOption);

    try {
      // The request names this class as its source and passes the time range as epoch milliseconds
      // from Date.getTime.
      return layer2QosManager.getLayer2QosData(new Layer2QosStatsRequest(getClass().getName(),
          startTime.getTime(),
          endTime.getTime(),
          deviceSerial,
          filter,
          deviceToIfIndexMap));
    } catch (Throwable t) {
      // Any failure from the manager, including Errors, is logged with its stack trace. It is then
      // turned into a 500 response whose message and detail are both the original message, which
      // may be null.
      LOGGER.error("", t);
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, t.getMessage(), t.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
    }
  }

  @Override
  protected List<AggregationResultsResource> parseResults(Recordset results) {
    // All display shaping is done by the parser built in the constructor.
    return restReportRecordsetParser.parse(results);
  }

  /**
   * Each named option turns on a single, different one of the four constructor flags, at position
   * 1, 2, 3 or 4 in case order. Any other option leaves all four flags false.
   */
  private Layer2QosStatsFilter createFilter(Layer2QosStatsParameterType filter) {
    switch (filter) {
      case INGRESS:
        return new Layer2QosStatsFilter(true, false, false, false);
      case EGRESS:
        return new Layer2QosStatsFilter(false, true, false, false);
      case PRIORITY_QUEUE_STATS_ONLY:
        return new Layer2QosStatsFilter(false, false, true, false);
      case INTERFACES_WITH_QUEUE_DROPS:
        return new Layer2QosStatsFilter(false, false, false, true);
      default:
        return new Layer2QosStatsFilter(false, false, false, false);
    }
  }
}
