/*
 * Defines a fixed registry of typed query-parameter keys. Each key pairs a QueryParameter subclass
 * with a unique string name and carries that parameter's output type as T. Every public constant
 * is built through makeQueryParameter, which appends it to a shared list builder. Once all
 * constants exist, that list is frozen into ALL_PARAMETER_TYPES, and the static block indexes it
 * by string for fromStringValue. The textual order of the static fields therefore matters, and
 * class initialisation fails if two entries share a string or a QueryParameter class.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.rest.qos.InterfaceInOutSeparatedDirection;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class QueryParameterType<T> {

  /**
   * Must be declared before every constant. Static fields initialise top to bottom, and each
   * makeQueryParameter call below adds to this builder, so moving it lower would leave it null
   * when the first constant is built.
   */
  private static final ImmutableListBuilder<QueryParameterType<?>> LIST_BUILDER = new ImmutableListBuilder<>();
  public static final QueryParameterType<AlertTechnology> ALERTS_TYPE = makeQueryParameter(AlertsTypeParameter.class, "AlertsTypeParameter");
  public static final QueryParameterType<ManualBinDuration> BIN_DURATION = makeQueryParameter(BinDurationParameter.class, "BinDurationParameter");
  public static final QueryParameterType<String> BURSTABLE_INTERFACE_DIRECTION = makeQueryParameter(BurstableInterfaceDirectionParameter.class, "BurstableInterfaceDirectionParameter");
  public static final QueryParameterType<String> DEVICE_INTERFACE = makeQueryParameter(DeviceInterfaceParameter.class, "DeviceInterfaceParameter");
  public static final QueryParameterType<DeviceSerial> DEVICE_SERIAL = makeQueryParameter(DeviceSerialParameter.class, "DeviceSerialParameter");
  public static final QueryParameterType<NFDisplayFilter> DISPLAY_FILTER = makeQueryParameter(DisplayFilterParameter.class, "DisplayFilterParameter");
  /**
   * T matches the output type of the bound class: END_DATE is a QueryParameterType<Date> bound to
   * EndDateParameter, so QueryParametersContainer.get(END_DATE) returns a QueryParameter<?, Date>
   * without a cast by the caller.
   */
  public static final QueryParameterType<Date> END_DATE = makeQueryParameter(EndDateParameter.class, "EndDateParameter");
  public static final QueryParameterType<Date> END_DATE_COMP = makeQueryParameter(EndDateCompParameter.class, "EndDateCompParameter");
  public static final QueryParameterType<Boolean> EXCLUDE_CLASS_DEFAULT = makeQueryParameter(ExcludeClassDefaultParameter.class, "ExcludeClassDefaultParameter");
  public static final QueryParameterType<ChartType> EXECUTION_TYPE = makeQueryParameter(ExecutionTypeParameter.class, "ExecutionTypeParameter");
  public static final QueryParameterType<String> FLEX_SEARCH = makeQueryParameter(FlexSearchParameter.class, "FlexSearchParameter");
  /**
   * The string key need not match the class name: this entry is registered and looked up as
   * "FlexSearchFilterParameter" while binding ComposedFilterParameter, and FLEX_SEARCH above keeps
   * the "FlexSearchParameter" key.
   */
  public static final QueryParameterType<ComposedFilter> COMPOSED_FILTER = makeQueryParameter(ComposedFilterParameter.class, "FlexSearchFilterParameter");
  public static final QueryParameterType<String> FLOW_DIRECTION = makeQueryParameter(FlowDirectionParameter.class, "FlowDirectionParameter");
  public static final QueryParameterType<FlowTechnologyType> FLOW_TYPE = makeQueryParameter(FlowTypeParameter.class, "FlowTypeParameter");
  public static final QueryParameterType<InterfaceDirection> INTERFACE_DIRECTION = makeQueryParameter(InterfaceDirectionParameter.class, "InterfaceDirectionParameter");
  public static final QueryParameterType<Ipv4Address> IP_ADDRESS = makeQueryParameter(IpAddressParameter.class, "IpAddressParameter");
  public static final QueryParameterType<AggregationResponseType> RESULTS_VIEW = makeQueryParameter(ResultsViewParameter.class, "ResultsViewParameter");
  public static final QueryParameterType<String> SERVICE_PROVIDER = makeQueryParameter(ServiceProviderParameter.class, "ServiceProviderParameter");
  public static final QueryParameterType<String> SRC_SERVICE_PROVIDER = makeQueryParameter(SourceServiceProviderParameter.class, "SourceServiceProviderParameter");
  public static final QueryParameterType<String> DST_SERVICE_PROVIDER = makeQueryParameter(DestinationServiceProviderParameter.class, "DestinationServiceProviderParameter");
  public static final QueryParameterType<String> SLA_CLASS = makeQueryParameter(SlaClassParameter.class, "SlaClassParameter");
  public static final QueryParameterType<String> SITE = makeQueryParameter(SiteParameter.class, "SiteParameter");
  public static final QueryParameterType<String> SRC_SITE = makeQueryParameter(SourceSiteParameter.class, "SourceSiteParameter");
  public static final QueryParameterType<String> DST_SITE = makeQueryParameter(DestinationSiteParameter.class, "DestinationSiteParameter");
  public static final QueryParameterType<String> SITE_A = makeQueryParameter(SitePairAParameter.class, "SitePairAParameter");
  public static final QueryParameterType<String> SITE_B = makeQueryParameter(SitePairBParameter.class, "SitePairBParameter");
  public static final QueryParameterType<Date> START_DATE = makeQueryParameter(StartDateParameter.class, "StartDateParameter");
  public static final QueryParameterType<Date> START_DATE_COMP = makeQueryParameter(StartDateCompParameter.class, "StartDateCompParameter");
  public static final QueryParameterType<TotalDataSortBy> TOTAL_DATA_SORT_BY = makeQueryParameter(TotalDataSortByParameter.class, "TotalDataSortByParameter");
  public static final QueryParameterType<Boolean> WAN_ONLY = makeQueryParameter(WanOnlyParameter.class, "WanOnlyParameter");
  public static final QueryParameterType<YearMonth> MONTHLY_COMPARISON = makeQueryParameter(MonthlyComparisonParameter.class, "MonthlyComparisonParameter");
  public static final QueryParameterType<ZoneOffset> TIME_ZONE = makeQueryParameter(TimeZoneParameter.class, "TimeZoneParameter");
  public static final QueryParameterType<BusinessHoursRange> BUSINESS_HOURS = makeQueryParameter(BusinessHoursParameter.class, "BusinessHoursParameter");
  public static final QueryParameterType<FlowBinDuration> FLOW_BIN_DURATION = makeQueryParameter(FlowBinDurationParameter.class, "FlowBinDurationParameter");
  public static final QueryParameterType<NFTopAnalysisDisplayType> TOP_ANALYSIS_DISPLAY_TYPE = makeQueryParameter(TopAnalysisDisplayTypeParameter.class, "TopAnalysisDisplayTypeParameter");
  public static final QueryParameterType<Integer> TOP_ANALYSIS_LIMIT = makeQueryParameter(TopAnalysisLimitParameter.class, "TopAnalysisLimitParameter");
  public static final QueryParameterType<UUID> CUSTOM_OID_CONFIG = makeQueryParameter(CustomOidConfigurationIdParameter.class, "CustomOidConfigurationIdParameter");
  public static final QueryParameterType<Layer2QosStatsParameterType> LAYER_2_QOS_STATS_PARAMETER = makeQueryParameter(Layer2QosStatsParameter.class, "Layer2QosStatsParameter");
  public static final QueryParameterType<String> IPSLA_TEST_ID_PARAMETER = makeQueryParameter(IpslaTestIdParameter.class, "IpslaTestIdParameter");
  public static final QueryParameterType<IpslaType> IPSLA_TYPE_PARAMETER = makeQueryParameter(IpslaTypeParameter.class, "IpslaTypeParameter");
  public static final QueryParameterType<String> IPSLA_STAT_AGGREGATION_TYPE_PARAMETER = makeQueryParameter(IpslaStatAggregationTypeParameter.class, "IpslaStatAggregationTypeParameter");
  public static final QueryParameterType<String> IPSLA_SYSTEM_TEST_ID_PARAMETER = makeQueryParameter(IpslaSystemTestNameParameter.class, "IpslaSystemTestNameParameter");
  public static final QueryParameterType<InterfaceInOutSeparatedDirection> INTERFACE_DIRECTION_IN_OUT_PARAMETER = makeQueryParameter(InterfaceDirectionInOutParameter.class, "InterfaceDirectionInOutParameter");
  public static final QueryParameterType<OtherAggregationInfo> OTHER_AGGREGATION_PARAMETER = makeQueryParameter(OtherAggregationParameter.class, "OtherAggregationParameter");
  public static final QueryParameterType<Date> RELATIVE_TIME_PARAMETER = makeQueryParameter(RelativeTimeParameter.class, "RelativeTimeParameter");
  public static final QueryParameterType<Short> VLAN_INDEX_PARAMETER = makeQueryParameter(VlanIndexParameter.class, "VlanIndexParameter");
  public static final QueryParameterType<QosClassDataType> QOS_CLASS_DATA_TYPE_PARAMETER = makeQueryParameter(QosClassDataTypeParameter.class, "QosClassDataTypeParameter");
  public static final QueryParameterType<Integer> TEST_EXECUTION_DELAY_PARAMETER = makeQueryParameter(TestExecutionDelayParameter.class, "TestExecutionDelayParameter");
  public static final QueryParameterType<Integer> TEST_ROW_COUNT_PARAMETER = makeQueryParameter(TestRowCountParameter.class, "TestRowCountParameter");
  public static final QueryParameterType<Integer> TEST_CANCELLATION_DELAY_PARAMETER = makeQueryParameter(TestCancellationDelayParameter.class, "TestCancellationDelayParameter");
  public static final QueryParameterType<Boolean> SHOULD_WAIT_FOR_DNS_RESOLUTION = makeQueryParameter(ShouldWaitForDnsResolutionParameter.class, "ShouldWaitForDnsResolutionParameter");
  /**
   * PercentParameter backs only this key. Because the static block rejects a second key for the
   * same class, another percent-valued key would need its own QueryParameter subclass.
   */
  public static final QueryParameterType<Integer> INTERFACE_UTILIZATION_THRESHOLD = makeQueryParameter(PercentParameter.class, "InterfaceUtilizationThresholdParameter");
  public static final QueryParameterType<Integer> PACKET_LOSS_RATE_THRESHOLD = makeQueryParameter(PacketLossRateThresholdParameter.class, "PacketLossRateThresholdParameter");
  public static final QueryParameterType<Long> JITTER_MS_THRESHOLD = makeQueryParameter(JitterMsThresholdParameter.class, "JitterMsThresholdParameter");
  public static final QueryParameterType<Long> DELAY_MS_THRESHOLD = makeQueryParameter(DelayMsThresholdParameter.class, "DelayMsThresholdParameter");
  public static final QueryParameterType<Integer> VIOLATION_DURATION_THRESHOLD = makeQueryParameter(ViolationDurationThresholdParameter.class, "ViolationDurationThresholdParameter");
  public static final QueryParameterType<Integer> INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION = makeQueryParameter(AboveHoursParameter.class, "InterfaceUtilizationAboveThresholdDurationParameter");
  public static final QueryParameterType<Integer> INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION = makeQueryParameter(UnderHoursParameter.class, "InterfaceUtilizationUnderThresholdDurationParameter");
  public static final QueryParameterType<ReportExecutionPlatform> REPORT_EXECUTION_PLATFORM = makeQueryParameter(ReportExecutionPlatformParameter.class, "ReportExecutionPlatformParameter");
  public static final QueryParameterType<String> QOS_CLASS_FILTER_PARAMETER = makeQueryParameter(QosClassFilterParameter.class, "QosClassFilterParameter");

  /**
   * Evaluated after all constants above, so it holds every key created through makeQueryParameter.
   * New keys must be declared above this line so they are registered before the freeze and reach
   * the string map and duplicate checks.
   */
  static final List<QueryParameterType<?>> ALL_PARAMETER_TYPES = LIST_BUILDER.freeze();

  /**
   * Maps each key's string value to its constant; filled once by the static block and read only by
   * fromStringValue.
   */
  private static final Map<String, QueryParameterType<?>> STRING_QUERY_PARAMETER_TYPE_MAP;

  static {
    // Built locally and frozen only after every check has passed, so the published map is never
    // seen half-filled.
    ImmutableMapBuilder<String, QueryParameterType<?>> mapBuilder = new ImmutableMapBuilder<>();

    Set<QueryParameterType<?>> duplicateTypeCheck = new HashSet<>();
    Set<Class<? extends QueryParameter<?, ?>>> duplicateQueryParameterClassCheck = new HashSet<>();

    // A RuntimeException thrown in this loop aborts class initialisation. The JVM then reports
    // ExceptionInInitializerError on first use of QueryParameterType, and NoClassDefFoundError on
    // every later use.
    for (QueryParameterType<?> allParameterType : ALL_PARAMETER_TYPES) {
      // A non-null result from put is treated as an earlier entry under the same string, e.g. two
      // constants both registered as "SiteParameter".
      if (mapBuilder.put(allParameterType.getStringValue(), allParameterType) != null) {
        throw new RuntimeException("Duplicate parameter type string representation: " + allParameterType.getStringValue());
      }
      if (!duplicateTypeCheck.add(allParameterType)) {
        throw new RuntimeException("Duplicate parameter type: " + allParameterType);
      }
      // Each QueryParameter class may back only one key, so a new constant reusing
      // SiteParameter.class under a fresh, unique string still fails here.
      if (!duplicateQueryParameterClassCheck.add(allParameterType.getQueryParameterClass())) {
        throw new RuntimeException("Duplicate query parameter type: " + allParameterType.getQueryParameterClass().getSimpleName());
      }
    }

    STRING_QUERY_PARAMETER_TYPE_MAP = mapBuilder.freeze();
  }

  /**
   * The class that stored parameters must be instances of. QueryParametersContainer checks this
   * with isInstance on every put, and because of erasure that check is the only run-time link
   * between a key and its parameter.
   */
  private final Class<? extends QueryParameter<?, T>> queryParameterClass;
  private final String stringValue;

  /**
   * Private, so the constants above, created through makeQueryParameter, are the only instances
   * that exist.
   */
  private QueryParameterType(Class<? extends QueryParameter<?, T>> queryParameterClass, String stringValue) {
    ValidationUtils.checkNull(queryParameterClass);
    ValidationUtils.checkNull(stringValue);
    this.queryParameterClass = queryParameterClass;
    this.stringValue = stringValue;
  }

  /**
   * Creates the key and appends it to LIST_BUILDER. It is called only from the constant
   * initialisers above, which is how ALL_PARAMETER_TYPES is filled without listing every constant
   * a second time.
   */
  private static <U> QueryParameterType<U> makeQueryParameter(Class<? extends QueryParameter<?, U>> queryParameterClass, String stringValue) {
    ValidationUtils.checkNull(queryParameterClass);
    ValidationUtils.checkNull(stringValue);
    QueryParameterType<U> queryParameterType = new QueryParameterType<>(queryParameterClass, stringValue);

    LIST_BUILDER.add(queryParameterType);

    return queryParameterType;
  }

  /**
   * Read by QueryParametersContainer to reject a parameter whose class does not match this key,
   * and by the static block's one-class-per-key check.
   */
  public Class<? extends QueryParameter<?, T>> getQueryParameterClass() {
    return queryParameterClass;
  }

  /**
   * The unique name used as the lookup key in fromStringValue; it is also part of equality and
   * hashing.
   */
  public String getStringValue() {
    return stringValue;
  }

  /**
   * Looks up a key by its string value, e.g. "EndDateParameter" yields END_DATE. A string with no
   * registered key yields null, so callers must handle that case rather than expect an exception.
   */
  public static QueryParameterType<?> fromStringValue(String string) { return STRING_QUERY_PARAMETER_TYPE_MAP.get(string); }

  /**
   * Equality compares both the bound class and the string, consistent with hashCode. Since the
   * static block forbids repeating either value, two distinct constants are never equal, which
   * keeps keys in QueryParametersContainer's map distinct.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    QueryParameterType<?> that = (QueryParameterType<?>) o;
    return Objects.equals(queryParameterClass, that.queryParameterClass) &&
        Objects.equals(stringValue, that.stringValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryParameterClass, stringValue);
  }

  /**
   * Appears in the exception messages of the static block and of QueryParametersContainer's put
   * methods, showing both the bound class and the quoted string value of the offending key.
   */
  @Override
  public String toString() {
    return "QueryParameterType{" +
        "queryParameterClass=" + queryParameterClass +
        ", stringValue='" + stringValue + '\'' +
        '}';
  }
}
