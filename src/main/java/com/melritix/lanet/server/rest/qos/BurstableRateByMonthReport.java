/*
 * Builds a report of each WAN interface's monthly 95th percentile utilization for a chosen
 * comparison month and the months before it, with a severity per month. execute() first finds the
 * interfaces that match the flex search and that the user may view. It then queries the
 * burstable-rate cache once per month for each group of devices that share time ranges, and
 * collects the rows into one list per month. FlexResultMerger folds those lists into records
 * sorted by the comparison month's value, and updateUtilizationSeverities() rebuilds each record
 * with severity fields taken from the configured thresholds. cancel() acts only once execute() has
 * set runId, and the month loop checks its flag before each query.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.BasicInfoElementValueMapper;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntityUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexResultMerger;
import com.melritix.lanet.server.core.reporting.cache.burstable.rate.MongoBurstableRateCacheManager;
import com.melritix.lanet.server.core.reporting.config.SeverityType;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdConfig;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningThreshold;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningThresholdManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.qos.reporting.BurstableRateQuery;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.qos.comparison.ComparisonTimeRangeType;
import com.melritix.lanet.server.rest.qos.comparison.ComparisonTimeRanges;
import com.melritix.lanet.server.rest.qos.comparison.TimeRangesAndFiltersDto;
import com.melritix.lanet.server.rest.qos.comparison.TopPercentChangedReport;
import com.melritix.lanet.server.rest.qos.comparison.YearMonthHistoricalTimeRanges;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is created to prepare the Burst-able Rate By Month report.
 */
public class BurstableRateByMonthReport extends TopPercentChangedReport {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Six monthly 95th percentile value fields: the unsuffixed one holds the comparison month, and
     * suffixes 2 through 6 hold one through five months before it, matching the labels
     * parseResults() gives them through getTimeRangeString().
     */
    private static final InfoElement<UnsignedInteger> currentMonthPercent95InfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC;
    private static final InfoElement<UnsignedInteger> minusOneMonthPercent95InfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC2;
    private static final InfoElement<UnsignedInteger> minusTwoMonthPercent95InfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC3;
    private static final InfoElement<UnsignedInteger> minusThreeMonthPercent95InfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC4;
    private static final InfoElement<UnsignedInteger> minusFourMonthPercent95InfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC5;
    private static final InfoElement<UnsignedInteger> minusFiveMonthPercent95InfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC6;

    /**
     * Severity fields paired one to one with the value fields above; updateUtilizationSeverity()
     * fills each one from the matching month's value.
     */
    private static final InfoElement<String> currentMonthPercent95SeverityInfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY;
    private static final InfoElement<String> minusOneMonthPercent95SeverityInfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY2;
    private static final InfoElement<String> minusTwoMonthPercent95SeverityInfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY3;
    private static final InfoElement<String> minusThreeMonthPercent95SeverityInfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY4;
    private static final InfoElement<String> minusFourMonthPercent95SeverityInfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY5;
    private static final InfoElement<String> minusFiveMonthPercent95SeverityInfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY6;

    /**
     * Orders records by the comparison month's 95th percentile value. A missing value counts as 0,
     * so a record with no current value sorts after one with value 5. If either field cannot be
     * read, the error is logged and the pair is treated as equal.
     */
    private static final Comparator<DataRecord> DATA_RECORD_COMPARATOR = (d1, d2) -> {
        try {
            UnsignedInteger value1 = d1.readFieldValueOrNull(currentMonthPercent95InfoElement);
            if (value1 == null) {
                value1 = new UnsignedInteger(0);
            }
            UnsignedInteger value2 = d2.readFieldValueOrNull(currentMonthPercent95InfoElement);
            if (value2 == null) {
                value2 = new UnsignedInteger(0);
            }
            // The operands are reversed to give descending order: for values 10 and 30, 30 is
            // compared against 10, so the record with 30 comes first.
            return value2.compareTo(value1);
        } catch (InvalidDataException e) {
            LOGGER.error("", e);
        }
        return 0;
    };

    /**
     * Source of the per-month burstable rate rows; queried once per month for each device group in
     * execute().
     */
    private final MongoBurstableRateCacheManager mongoBurstableRateCacheManager;
    /**
     * Supplies each device's selected interface names in getEntitiesForDevices() and is also used
     * when resolving the devices the user may view.
     */
    private final SdfConfigManager configManager;
    /**
     * Supplies the threshold configurations, read once per run in updateUtilizationSeverities().
     */
    private final WanCapacityPlanningThresholdManager thresholdManager;
    /**
     * Its key template (exporter id, interface name, value description) is handed to the merger.
     * updateUtilizationSeverity() also walks it to copy the leading fields of each rebuilt record.
     */
    private final FlexKeyMaker flexKeyMaker;
    /**
     * Field read from each month's rows; it is the same element as
     * currentMonthPercent95InfoElement.
     */
    private final InfoElement<? extends Number> srcResultField;
    /**
     * Output month fields, listed oldest month first. This is the same order as yearMonths and the
     * per-month lists in execute(), and the order in which updateUtilizationSeverity() copies
     * them.
     */
    private final List<InfoElement<? extends Number>> destResultFields;
    /**
     * Fields carried along with each merged record outside its key; they are copied after the key
     * fields when a record is rebuilt.
     */
    private final List<InfoElement<?>> nonKeyFields;
    /**
     * Query engine request id, assigned in execute() before the monthly queries; while it is null,
     * cancel() does nothing.
     */
    private String runId;
    /**
     * Set by cancel() and checked before every monthly query; nothing in this class resets it once
     * it has been set.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean();

    public BurstableRateByMonthReport(RemoteServerServices remoteServerServices, SdfConfigManager configManager,
                                      UserDefinedEntityProperties userDefinedEntityProperties,
                                      ServerBusinessHoursManager serverBusinessHoursManager,
                                      GroupService groupService,
                                      MongoBurstableRateCacheManager mongoBurstableRateCacheManager,
                                      FlexSearchStringDeviceResolver deviceResolver,
                                      WanCapacityPlanningThresholdManager thresholdManager, CapacityService capacityService) {
        // Passes YEAR_MONTH as the comparison type to the base report. The remaining setup
        // validates the extra collaborators and fixes the key template and field lists used by the
        // merger and by record rebuilding.
        super(remoteServerServices, configManager, userDefinedEntityProperties, serverBusinessHoursManager,
                groupService, ComparisonTimeRangeType.YEAR_MONTH, deviceResolver, capacityService);
        ValidationUtils.checkNull(mongoBurstableRateCacheManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(thresholdManager);

        // updateUtilizationSeverity() walks this template's field ids to copy key fields into each
        // rebuilt record, so a field added here also appears in the output.
        Template keyMakerTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_NAME)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION)
                .build();
        flexKeyMaker = new FlexKeyMakerFlexibleImpl(keyMakerTemplate);

        srcResultField = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC;
        // This list must stay oldest first: its last entry is srcResultField itself, the
        // comparison month, and the first is five months earlier.
        destResultFields = Arrays.asList(
                SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC6,
                SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC5,
                SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC4,
                SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC3,
                SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC2,
                SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC);
        // Each of these five fields also appears in getSummaryInfoElementIds().
        nonKeyFields = Arrays.asList(
                SnmpInfoElements.LIVEACTION_INTERFACE_CAPACITY,
                SnmpInfoElements.LIVEACTION_DEVICE_SITE,
                SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER,
                SnmpInfoElements.LIVEACTION_TAGS,
                SnmpInfoElements.INTERFACE_DESCRIPTION);

        this.mongoBurstableRateCacheManager = mongoBurstableRateCacheManager;
        this.configManager = configManager;
        this.thresholdManager = thresholdManager;
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        // Builds one mapper over the summary fields whose value map sends -1 to null. Both an
        // Integer and a Long key are listed because a boxed Integer -1 never equals a Long -1 in a
        // HashMap lookup, so each width of -1 needs its own entry.
        Map<Object, Object> valueMap = new HashMap<>();
        valueMap.put(-1, null);
        valueMap.put(-1L, null);

        BasicInfoElementValueMapper mapper = new BasicInfoElementValueMapper(getSummaryInfoElementIds(), valueMap);

        return Collections.singletonList(mapper);
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // Device serial, interface name and value description identify a row here, whereas the
        // merger key built in the constructor uses exporter id in place of device serial.
        return CollectionUtils.toImmutableList(
                SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.INTERFACE_NAME.getId(),
                SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId()
        );
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // This report has no time series field; it supports only the AGGREGATION chart type.
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Column order: identity and descriptive fields first, then the six values oldest month
        // first, then the six severities oldest month first. The same ids feed the mapper built in
        // getMappers().
        return CollectionUtils.toImmutableList(
                SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_TAGS.getId(),
                SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.INTERFACE_NAME.getId(),
                SnmpInfoElements.INTERFACE_DESCRIPTION.getId(),
                SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_CAPACITY.getId(),
                minusFiveMonthPercent95InfoElement.getId(),
                minusFourMonthPercent95InfoElement.getId(),
                minusThreeMonthPercent95InfoElement.getId(),
                minusTwoMonthPercent95InfoElement.getId(),
                minusOneMonthPercent95InfoElement.getId(),
                currentMonthPercent95InfoElement.getId(),
                minusFiveMonthPercent95SeverityInfoElement.getId(),
                minusFourMonthPercent95SeverityInfoElement.getId(),
                minusThreeMonthPercent95SeverityInfoElement.getId(),
                minusTwoMonthPercent95SeverityInfoElement.getId(),
                minusOneMonthPercent95SeverityInfoElement.getId(),
                currentMonthPercent95SeverityInfoElement.getId()
        );
    }

    @Override
    protected void cancel() {
        // Takes effect only after execute() has assigned runId. It sets the flag the month loop
        // checks and cancels the engine request registered under that id.
        if (runId != null) {
            isCancelled.set(true);
            // Cancel the underlying qos query engine request
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The execution type validator in getRequiredValidators() is built from this list.
        return CollectionUtils.toImmutableList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // LinkedHashSet keeps the four parameter types in the order they are added.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();

        types.add(QueryParameterType.MONTHLY_COMPARISON);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.BUSINESS_HOURS);
        types.add(QueryParameterType.EXECUTION_TYPE);

        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return CollectionUtils.toImmutableList(
                new ExecutionTypeValidator(getSupportedChartTypes()),
                new FlexSearchEntityExpressionOnlyValidator()
        );
    }

    @Override
    protected List<FlexDataEntry> execute() {
        // Fixed direction label passed to every monthly query.
        String direction = "Inbound and Outbound Separated";
        ComparisonTimeRanges comparisonTimeRanges = resolveByMonthTimeRanges();
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        YearMonth comparisionYearMonth = getValue(QueryParameterType.MONTHLY_COMPARISON);
        // One YearMonth per time range, oldest first: with three ranges and comparison month M,
        // the list is [M-2, M-1, M]. In the loop below, index i is paired with timeRanges.get(i)
        // and timeFilters.get(i).
        List<YearMonth> yearMonths = createYearMonths(comparisionYearMonth, comparisonTimeRanges.getTimeRanges().size());

        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices
                .getHistoricalDeviceInfoService();
        // Resolve the device serials the user is allowed to view
        Set<DeviceSerial> viewableDevices = UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                historicalDeviceInfoService, configManager, getUsername(), true);
        // The search is always narrowed by the wan term added in getFlexSearchString().
        String flexSearchString = getFlexSearchString();
        Set<InterfaceEntityId> interfaces = flexSearchStringDeviceResolver.resolveInterfaces(flexSearchString,
                viewableDevices);
        // Checked before any query, so an empty selection is rejected with a user-facing message
        // rather than producing an empty table.
        if (interfaces.isEmpty()) {
            String errorMessage = String.format("No interfaces were found that matched the search criteria: %s",
                    flexSearchString);
            String userMessage = "No interfaces were found that matched the search criteria.";
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, userMessage,
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
        // hasUtilizationInterfaces() is inherited; when it is false for the matched set, the
        // request is rejected before any query runs.
        if (!hasUtilizationInterfaces(interfaces)) {
            String errorMessage = "The interface(s) specified do not have a capacity defined.";
            String userMessage = "Please set the capacity for the specified interface(s) to view this report.";
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, userMessage,
                    HttpRestApiBundleActivator.getSwaggerPath());
        }

        // Passes ALL_DEVICES_SERIAL and gets back devices grouped by the list of time ranges that
        // applies to them, plus timeFilters, which holds one device-to-filter map per month index.
        TimeRangesAndFiltersDto resolveTimeRangesAndFilters = resolveTimeRangesAndFilters(ReportingConstants.ALL_DEVICES_SERIAL,
                flexSearchString,
                comparisonTimeRanges,
                businessHoursRange);
        Map<List<TimeRange>, Set<DeviceSerial>> timeRangesToDeviceSerials = resolveTimeRangesAndFilters.getTimeRangesToDeviceSerials();
        List<Map<DeviceSerial, TimeFilter>> timeFilters = resolveTimeRangesAndFilters.getTimeFilters();

        // Assigned before the loop, so from here on cancel() can reach the engine request.
        runId = remoteServerServices.getQosQueryEngine().generateId();

        // One list per month is created up front, so every device group's rows for month i land in
        // the same list whatever order the groups come in.
        List<List<FlexDataEntry>> allMonthsBurstableRateData = new ArrayList<>();
        for (int monthIndex = 0; monthIndex < yearMonths.size(); monthIndex++) {
            allMonthsBurstableRateData.add(new ArrayList<>());
        }
        // The interfaces matched by the search, as filter entities; each group's selected
        // interfaces are trimmed to these.
        Set<FlexFilterEntity> flexFilterEntities = FlexFilterEntityUtils.mapInterfaceIdsToFlexFilterEntities(interfaces);

        // For each group of device serials, take their selected interfaces as FlexFilterEntity,
        // then form a BurstableRate query per month and read the data from the Mongo DB
        // through mongoBurstableRateCacheManager
        try {
            for (Map.Entry<List<TimeRange>, Set<DeviceSerial>> timeRangesToDeviceSerial : timeRangesToDeviceSerials.entrySet()) {
                List<TimeRange> timeRanges = timeRangesToDeviceSerial.getKey();
                Set<DeviceSerial> deviceSerials = timeRangesToDeviceSerial.getValue();

                // getEntitiesForDevices() builds a fresh set, so retainAll trims only this group's
                // copy. What remains are the group's selected interfaces that also matched the
                // search.
                Set<FlexFilterEntity> entities = getEntitiesForDevices(deviceSerials);
                entities.retainAll(flexFilterEntities); // retains only the intersection values of both sets.

                // interval in months
                for (int monthIndex = 0; monthIndex < timeRanges.size(); monthIndex++) {
                    // Checked before each monthly query, so after cancel() only a query already in
                    // progress finishes, and the rows gathered so far are dropped.
                    if (isCancelled.get()) {
                        return Collections.emptyList();
                    }

                    // timeRanges, yearMonths and timeFilters are all read at monthIndex, so they
                    // must share one order and each needs at least timeRanges.size() entries, or
                    // get() throws IndexOutOfBoundsException.
                    TimeRange timeRange = timeRanges.get(monthIndex);

                    BurstableRateQuery query = new BurstableRateQuery.BurstableRateQueryBuilder()
                            .withYearMonth(yearMonths.get(monthIndex))
                            .withStartTime(timeRange.getStartMillis())
                            .withEndTime(timeRange.getEndMillis())
                            .withInterfaceEntities(entities)
                            .withDirection(direction)
                            .withBusinessHoursRange(businessHoursRange)
                            .attachIsWithCapacityOnly(true)
                            .withDeviceSerialToTimeFilterMap(timeFilters.get(monthIndex))
                            .build();

                    List<FlexDataEntry> result = mongoBurstableRateCacheManager.getBurstableRateDataWithLogging(query);

                    // A null result is skipped, which leaves that month's list without rows from
                    // this group.
                    if (result != null) {
                        // Each month has its own list created above. Every group adds its rows to
                        // that month's list, so each index holds one month for all devices.
                        allMonthsBurstableRateData.get(monthIndex).addAll(result);
                    }
                }
            }
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            // Both parse failures map to the same 500 response, with the same text in the log and
            // in the user message.
            String msg = "Error while parsing the data from the mongodb.";
            LOGGER.error(msg, e);
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, msg, msg,
                    HttpRestApiBundleActivator.getSwaggerPath());
        }

        // Merge the results of the current and previous 5 months into a single FlexList.
        DebuggingTimer stopwatch = new DebuggingTimer();
        stopwatch.start();
        FlexResultMerger merger = new FlexResultMerger();
        // Passes the per-month lists, the key maker, the field read from each month, the output
        // fields in the same oldest-first order, the carried fields and the descending comparator.
        List<DataRecord> resultsDataRecords = merger.merge(allMonthsBurstableRateData,
                flexKeyMaker,
                srcResultField,
                destResultFields,
                nonKeyFields,
                DATA_RECORD_COMPARATOR);

        stopwatch.stop();
        // The supplier lambda defers reading the elapsed time until debug logging is actually
        // enabled.
        LOGGER.debug("Time taken by flex result merger for Burst-able Rate By Month Report is {} milli seconds", () -> {
            return stopwatch.getTotalTimeMillis();
        });
        // Reset and restarted so that the next measurement covers only severity derivation.
        stopwatch.reset();
        stopwatch.start();
        // Obtained the Utilization severity for the each record of the burstable rate.
        List<FlexDataEntry> resultsFlexDataEntriesWithSeverity = updateUtilizationSeverities(resultsDataRecords);
        stopwatch.stop();
        // The method reference is likewise read only when info logging is enabled.
        LOGGER.info("Time taken for deriving the severity of wan interface utilization is {} milli seconds", stopwatch::getTotalTimeMillis);
        return resultsFlexDataEntriesWithSeverity;
    }


    @Override
    protected List<AggregationResultsResource> parseResults(final List<FlexDataEntry> results) {
        // Overrides column headers: value description is shown as Direction, and each month column
        // gets its formatted month name. Index 0 is the comparison month and index 5 is five
        // months earlier.
        Map<InfoElementId, String> displayNames = new HashMap<>();
        displayNames.put(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(), "Direction");
        displayNames.put(currentMonthPercent95InfoElement.getId(),
                getTimeRangeString(0) + " - 95th Percentile Utilization");
        displayNames.put(minusOneMonthPercent95InfoElement.getId(),
                getTimeRangeString(1) + " - 95th Percentile Utilization");
        displayNames.put(minusTwoMonthPercent95InfoElement.getId(),
                getTimeRangeString(2) + " - 95th Percentile Utilization");
        displayNames.put(minusThreeMonthPercent95InfoElement.getId(),
                getTimeRangeString(3) + " - 95th Percentile Utilization");
        displayNames.put(minusFourMonthPercent95InfoElement.getId(),
                getTimeRangeString(4) + " - 95th Percentile Utilization");
        displayNames.put(minusFiveMonthPercent95InfoElement.getId(),
                getTimeRangeString(5) + " - 95th Percentile Utilization");

        //TODO: if same severity are displayed for all the month column names then change it to 95th percentile utilization severity
        displayNames.put(currentMonthPercent95SeverityInfoElement.getId(),
                getTimeRangeString(0) + " - 95th Percentile Utilization Severity");
        displayNames.put(minusOneMonthPercent95SeverityInfoElement.getId(),
                getTimeRangeString(1) + " - 95th Percentile Utilization Severity");
        displayNames.put(minusTwoMonthPercent95SeverityInfoElement.getId(),
                getTimeRangeString(2) + " - 95th Percentile Utilization Severity");
        displayNames.put(minusThreeMonthPercent95SeverityInfoElement.getId(),
                getTimeRangeString(3) + " - 95th Percentile Utilization Severity");
        displayNames.put(minusFourMonthPercent95SeverityInfoElement.getId(),
                getTimeRangeString(4) + " - 95th Percentile Utilization Severity");
        displayNames.put(minusFiveMonthPercent95SeverityInfoElement.getId(),
                getTimeRangeString(5) + " - 95th Percentile Utilization Severity");

        // Delegates to the base parseResults with these header overrides and the inherited
        // metadata generator.
        return parseResults(results,
                new QosSingleFlexTableReport.OptionalParsingParameters()
                        .withDisplayNameOverrides(displayNames)
                        .withMetaDataGenerators(Collections.singletonList(getMetaDataGenerator())));
    }

    private Set<FlexFilterEntity> getEntitiesForDevices(final Set<DeviceSerial> deviceSerials) {
        // Turns each device's selected interface names from its settings into filter entities.
        // Each call returns a new mutable set, and an empty device set gives an empty set, which
        // leaves the caller nothing to query after retainAll.
        ValidationUtils.checkNull(deviceSerials);

        Set<FlexFilterEntity> entities = new HashSet<>();
        for (DeviceSerial deviceSerial : deviceSerials) {
            Set<String> selectedInterfaceNames = configManager.getDeviceSettings(deviceSerial).getSelectedInterfaceNames();
            for (String interfaceName : selectedInterfaceNames) {
                entities.add(new FlexFilterEntity(deviceSerial, interfaceName));
            }
        }

        return entities;
    }

    private String getFlexSearchString() {
        // Prefixes the user's search with the wan term: null or empty gives "wan", and "x" gives
        // "wan & x", so the result is always narrowed by the wan term.
        String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        if (StringUtils.isEmpty(flexSearchString)) {
            flexSearchString = "wan";
        } else {
            flexSearchString = "wan & " + flexSearchString;
        }

        return flexSearchString;
    }

    private String getTimeRangeString(final int minusMonths) {
        // Formats the comparison month minus minusMonths with the pattern MMM yyyy, which gives an
        // abbreviated month name in the default locale followed by the four-digit year;
        // minusMonths 0 is the comparison month itself.
        YearMonth yearMonth = getValue(QueryParameterType.MONTHLY_COMPARISON);
        return yearMonth.minusMonths(minusMonths).format(DateTimeFormatter.ofPattern("MMM yyyy"));
    }

    private YearMonthHistoricalTimeRanges resolveByMonthTimeRanges() {
        // Month boundaries use the server's default time zone, so the start and end millis of each
        // query depend on that zone.
        YearMonth yearMonth = getValue(QueryParameterType.MONTHLY_COMPARISON);
        return new YearMonthHistoricalTimeRanges(yearMonth, ZoneId.systemDefault());
    }

    private List<YearMonth> createYearMonths(final YearMonth comparisonYearMonth, final int numberOfMonths) {
        // Builds numberOfMonths consecutive months ending at comparisonYearMonth, oldest first, by
        // pushing each earlier month to the front. For 3 and month M, the list grows [M], then
        // [M-1, M], then [M-2, M-1, M]. Zero gives an empty list.
        ValidationUtils.checkNull(comparisonYearMonth);
        LinkedList<YearMonth> yearMonths = new LinkedList<>();
        for (int monthIndex = 0; monthIndex < numberOfMonths; monthIndex++) {
            yearMonths.addFirst(comparisonYearMonth.minusMonths(monthIndex));
        }

        return yearMonths;
    }

    /**
     * Obtains the WanCapacityPlanningCustomThresholdConfigs from the WanCapacityPlanningThresholdManager,
     * compares their thresholds with each monthly 95th percentile value of the interfaces
     * and adds the resulting severities to each record.
     *
     * @param resultsDataRecord the merged burstable rate records
     * @return the records as FlexDataEntries with the severity fields added
     */
    private List<FlexDataEntry> updateUtilizationSeverities(final List<DataRecord> resultsDataRecord) {
        // Builds the interface-to-thresholds map once, then converts each merged record in turn.
        ValidationUtils.checkNull(resultsDataRecord);
        Map<InterfaceEntityId, List<WanCapacityPlanningThreshold>> interfaceToThresholdMap = new HashMap<>();

        // for each threshold config, map its interfaces to its WanCapacityPlanningThresholds
        for (WanCapacityPlanningCustomThresholdConfig config : thresholdManager.getThresholdConfigs()) {
            // The thresholds are copied before sorting, so the config's own list is not reordered;
            // the sorted copy is shared by every interface this config covers.
            List<WanCapacityPlanningThreshold> thresholds = new ArrayList<>(config.getThresholds());
            // sort thresholds based on the rank of their severity
            thresholds.sort(Comparator.comparingInt(threshold -> threshold.getSeverity().getRank()));
            String flexSearch = config.getFlexSearch();
            // flexSearch must always include the "wan" statement. It is always added, since "wan"
            // in a name or value does not restrict to WAN interfaces.
            flexSearch = StringUtils.isEmpty(flexSearch) ? "wan" : "wan & " + flexSearch;
            // Resolved with null in place of the viewable-device set that execute() passes for the
            // same kind of search.
            Set<InterfaceEntityId> interfaceEntityIds = flexSearchStringDeviceResolver.resolveInterfaces(flexSearch, null);
            // putIfAbsent means the first config, in getThresholdConfigs() order, that resolves an
            // interface decides its thresholds; later configs are ignored for that interface.
            interfaceEntityIds.forEach(interfaceEntityId -> interfaceToThresholdMap.putIfAbsent(interfaceEntityId, thresholds));
        }

        // Keeps the order produced by the merger's comparator and converts each record one by one.
        return resultsDataRecord
                .stream()
                .map(flexDataEntry -> updateUtilizationSeverity(flexDataEntry, interfaceToThresholdMap))
                .collect(Collectors.toList());

    }

    /**
     * @param dataRecord              the merged burstable rate record of an interface
     * @param interfaceToThresholdMap the thresholds configured for each interface
     * @return FlexDataEntry with the fields showing the severity of the utilization like current month's severity,
     * last minus one month severity, last minus two month severity, etc.
     */
    private FlexDataEntry updateUtilizationSeverity(final DataRecord dataRecord,
                                                    final Map<InterfaceEntityId, List<WanCapacityPlanningThreshold>> interfaceToThresholdMap) {
        ValidationUtils.checkNull(dataRecord);
        ValidationUtils.checkNull(interfaceToThresholdMap);

        try {
            DeviceSerial deviceSerial = DataRecordExtractors.DEVICE_SERIAL.extract(dataRecord);
            String interfaceName = dataRecord.readFieldValueOrNull(SnmpInfoElements.INTERFACE_NAME);
            // The lookup key is device serial plus interface name without the value description,
            // so both direction rows of an interface share the same thresholds.
            InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            List<WanCapacityPlanningThreshold> wanCapacityPlanningThresholds = interfaceToThresholdMap.get(interfaceEntityId);
            // An interface with no configured thresholds keeps its merged record as it is, without
            // severity fields.
            if (wanCapacityPlanningThresholds == null) {
                return new FlexDataEntryImpl(dataRecord);
            }

            // A missing month reads as -1, which deriveSeverity() turns into a null severity and
            // therefore into an absent severity field.
            int currentMonthUtilization = readBurstableRate(dataRecord, SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC);
            int minusOneMonthUtilization = readBurstableRate(dataRecord, SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC2);
            int minusTwoMonthUtilization = readBurstableRate(dataRecord, SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC3);
            int minusThreeMonthUtilization = readBurstableRate(dataRecord, SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC4);
            int minusFourMonthUtilization = readBurstableRate(dataRecord, SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC5);
            int minusFiveMonthUtilization = readBurstableRate(dataRecord, SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC6);

            // get severity of utilizationValue based on configured threshold
            SeverityType currentMonthSeverity = deriveSeverity(currentMonthUtilization, wanCapacityPlanningThresholds);
            SeverityType minusOneMonthSeverity = deriveSeverity(minusOneMonthUtilization, wanCapacityPlanningThresholds);
            SeverityType minusTwoMonthSeverity = deriveSeverity(minusTwoMonthUtilization, wanCapacityPlanningThresholds);
            SeverityType minusThreeMonthSeverity = deriveSeverity(minusThreeMonthUtilization, wanCapacityPlanningThresholds);
            SeverityType minusFourMonthSeverity = deriveSeverity(minusFourMonthUtilization, wanCapacityPlanningThresholds);
            SeverityType minusFiveMonthSeverity = deriveSeverity(minusFiveMonthUtilization, wanCapacityPlanningThresholds);

            // Rebuilds the record by appending each field's bytes to the buffer and a matching
            // entry to the template in the same order, so the nth template field describes the nth
            // byte slice. A field absent from the source is skipped in both, which keeps them
            // aligned.
            ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
            // Reuses the source's flow version so the copying overload of addInfoElement() looks
            // up field ids under the same version.
            FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
            Template.Builder templateBuilder = new Template.Builder(flowVersion, 1);
            for (InfoElementId flexKeyMakerInfoElementId : flexKeyMaker.getKeyTemplate().getInfoElementIds()) {
                addInfoElement(SnmpInfoElements.getInfoElement(flexKeyMakerInfoElementId), keyAndAggregateByteBuffer,
                        templateBuilder, dataRecord, flowVersion);
            }
            for (InfoElement<?> nonKeyInfoElement : nonKeyFields) {
                addInfoElement(nonKeyInfoElement, keyAndAggregateByteBuffer,
                        templateBuilder, dataRecord, flowVersion);
            }

            // Month values are added oldest first, following destResultFields.
            for (InfoElement<?> destInfoElement : destResultFields) {
                addInfoElement(destInfoElement, keyAndAggregateByteBuffer, templateBuilder,
                        dataRecord, flowVersion);
            }

            // Severity fields come last, current month first; a null severity adds nothing to
            // either the buffer or the template.
            addInfoElement(currentMonthPercent95SeverityInfoElement, keyAndAggregateByteBuffer,
                    templateBuilder, currentMonthSeverity);
            addInfoElement(minusOneMonthPercent95SeverityInfoElement, keyAndAggregateByteBuffer,
                    templateBuilder, minusOneMonthSeverity);
            addInfoElement(minusTwoMonthPercent95SeverityInfoElement, keyAndAggregateByteBuffer,
                    templateBuilder, minusTwoMonthSeverity);
            addInfoElement(minusThreeMonthPercent95SeverityInfoElement, keyAndAggregateByteBuffer,
                    templateBuilder, minusThreeMonthSeverity);
            addInfoElement(minusFourMonthPercent95SeverityInfoElement, keyAndAggregateByteBuffer,
                    templateBuilder, minusFourMonthSeverity);
            addInfoElement(minusFiveMonthPercent95SeverityInfoElement, keyAndAggregateByteBuffer,
                    templateBuilder, minusFiveMonthSeverity);

            // The new record keeps the source's band path and is stamped with the current time.
            return new FlexDataEntryImpl(DataRecord.interpret(templateBuilder.build(),
                    keyAndAggregateByteBuffer.freeze(),
                    dataRecord.getBandPath(),
                    System.currentTimeMillis(),
                    0L));
        } catch (InvalidDataException e) {
            // A read failure falls through to returning the merged record unchanged, so one
            // unreadable record does not fail the whole report.
            LOGGER.error("Not able to read the utilization.", e);
        }

        return new FlexDataEntryImpl(dataRecord);
    }

    private int readBurstableRate(final DataRecord dataRecord,
                                  final InfoElement<UnsignedInteger> burstableRateInfoElement)
            throws InvalidDataException {
        ValidationUtils.checkNull(dataRecord);
        ValidationUtils.checkNull(burstableRateInfoElement);

        // Returns the value as an int, or -1 when the field is absent, so callers can tell missing
        // data from a real 0.
        UnsignedInteger burstableRate = dataRecord.readFieldValueOrNull(burstableRateInfoElement);

        return burstableRate != null ? burstableRate.intValue() : -1;
    }

    private void addInfoElement(final InfoElement<String> infoElement,
                                final ImmutableByteBufferBuilder keyAndAggregateByteBuffer,
                                final Template.Builder templateBuilder,
                                final SeverityType value) {
        // Writes the severity string's bytes and declares a field of exactly that byte length, or
        // writes nothing when the severity is null. Both getBytes() calls use the platform default
        // charset, so the written bytes and the declared length agree.
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(keyAndAggregateByteBuffer);
        ValidationUtils.checkNull(templateBuilder);

        if (value != null) {
            keyAndAggregateByteBuffer.put(value.getSeverityString().getBytes());
            templateBuilder.addField(infoElement.getId(), value.getSeverityString().getBytes().length);
        }
    }

    private void addInfoElement(final InfoElement<?> infoElement,
                                final ImmutableByteBufferBuilder keyAndAggregateByteBuffer,
                                final Template.Builder templateBuilder,
                                final DataRecord dataRecord,
                                final FlowVersion flowVersion) {
        // Copies one field's raw bytes from the source record, with the element id resolved for
        // the record's flow version, and declares a field of the same length; an absent field is
        // skipped.
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(keyAndAggregateByteBuffer);
        ValidationUtils.checkNull(templateBuilder);
        ValidationUtils.checkNull(dataRecord);
        ValidationUtils.checkNull(flowVersion);

        ImmutableByteBuffer value = dataRecord.getFieldDataOrNull(SnmpInfoElements.getInfoElementId(flowVersion, infoElement.getId()));
        if (value != null) {
            keyAndAggregateByteBuffer.put(value);
            templateBuilder.addField(infoElement.getId(), value.length());
        }
    }

    /**
     * this method is to obtain the severity of the input utilization of the interface,
     * by comparing with the threshold
     *
     * @param utilization                   the utilization of the interface, negative if unknown
     * @param wanCapacityPlanningThresholds the thresholds, in the order they are checked
     * @return severity of the first matching threshold, or {@code null} if none matches
     */
    private SeverityType deriveSeverity(final int utilization, final List<WanCapacityPlanningThreshold> wanCapacityPlanningThresholds) {
        // A negative utilization, which readBurstableRate() returns for missing data, gives null
        // without checking any threshold. Otherwise the thresholds are tried in list order, sorted
        // by severity rank in updateUtilizationSeverities(), and the first match wins. For a list
        // [>= 90, >= 70], 80 fails the first and matches the second, while 95 matches the first.
        ValidationUtils.checkNull(wanCapacityPlanningThresholds);

        if (utilization >= 0) {
            for (WanCapacityPlanningThreshold threshold : wanCapacityPlanningThresholds) {
                boolean result = evaluateThreshold(utilization, threshold);
                if (result) {
                    return threshold.getSeverity();
                }
            }
        }

        return null;
    }

    /**
     * Determines if the threshold passed in is met by the given utilization value.
     *
     * @param utilizationValue the utilization value of the interface to be checked against the threshold
     * @param threshold        the WanCapacityPlanningThreshold that the given utilization value is checked against
     * @return {@code true} if the utilization value satisfies the match condition of the threshold, {@code false} otherwise
     */
    private boolean evaluateThreshold(final int utilizationValue, final WanCapacityPlanningThreshold threshold) {
        // With a threshold value of 70, a utilization of 70 fails GREATER_THAN but passes
        // GREATER_THAN_OR_EQUALS and EQUALS. Any other match operator throws
        // IllegalArgumentException, which updateUtilizationSeverity() does not catch because it
        // catches only InvalidDataException.
        ValidationUtils.checkNull(threshold);
        switch (threshold.getMatch()) {
            case GREATER_THAN:
                return utilizationValue > threshold.getValue();
            case GREATER_THAN_OR_EQUALS:
                return utilizationValue >= threshold.getValue();
            case LESS_THAN:
                return utilizationValue < threshold.getValue();
            case LESS_THAN_OR_EQUALS:
                return utilizationValue <= threshold.getValue();
            case EQUALS:
                return utilizationValue == threshold.getValue();
            default:
                throw new IllegalArgumentException("Unsupported threshold match operator, " + threshold.getMatch());
        }
    }
}
