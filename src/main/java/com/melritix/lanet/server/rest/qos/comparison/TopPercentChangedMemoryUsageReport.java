/*
 * Builds a memory-usage comparison report by running two immediate QoS memory-usage queries, one
 * per comparison time range, and computing per-key percent change between them. execute() reads
 * the request parameters, gets per-device time filters and ranges from the base class, and
 * regroups the devices by range. It then issues both queries under one shared run id and passes
 * the two converted result lists to FlexPercentChangedAggregationTask, which uses a
 * FlexExporterIdKeyMaker, the two single-field templates and MemoryAvgComparator. cancel() has an
 * effect only after execute() has assigned runId, and execute() checks the cancel flag before each
 * query so that a cancelled run returns an empty list. parseResults() labels the two average
 * columns with the base class's time range strings.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexPercentChangedAggregationTask;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.FlexExporterIdKeyMaker;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.qos.QosSingleFlexTableReport;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopPercentChangedMemoryUsageReport extends TopPercentChangedReport {

    private static final Logger LOGGER = LogManager.getLogger();

    // Info elements that will be present in the first dataset results.
    private final InfoElement<UnsignedInteger> previousPercentAvgInfoElement;

    // Info elements that will be present in the second dataset results.
    private final InfoElement<UnsignedInteger> currentPercentAvgInfoElement;

    private final RemoteServerServices remoteServerServices;
    private final QosQueryType queryType;
    private final FlexKeyMaker flexKeyMaker;
    private final Template firstDataSetResultTemplate;
    /**
     * Holds a single entry, from the previous-average element id to the current-average element
     * id, and is passed to the aggregation task together with the first template.
     */
    private final Map<InfoElementId, InfoElementId> firstDataSetTransferInfoElementIdMap = new HashMap<>();

    private final Template secondDataSetResultTemplate;

    /**
     * Set to the same element as currentPercentAvgInfoElement, so the percent change is computed
     * on the memory value that the queries return.
     */
    private final InfoElement<? extends Number> differenceChangeInfoElement;
    /**
     * Written by execute() before the first query and read by cancel(), which ignores calls while
     * it is still null.
     */
    private String runId;
    /**
     * Set only by cancel() and never cleared here, so it stays set for later runs on the same
     * instance.
     */
    private AtomicBoolean isCancelled;

    public TopPercentChangedMemoryUsageReport(RemoteServerServices remoteServerServices,
                                              SdfConfigManager configManager,
                                              UserDefinedEntityProperties userDefinedEntityProperties,
                                              ServerBusinessHoursManager serverBusinessHoursManager,
                                              GroupService groupService,
                                              ComparisonTimeRangeType comparisonTimeRangesType,
                                              FlexSearchStringDeviceResolver deviceResolver,
                                              CapacityService capacityService) {
        super(remoteServerServices, configManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService, comparisonTimeRangesType, deviceResolver, capacityService);
        this.isCancelled = new AtomicBoolean();

        previousPercentAvgInfoElement = SnmpInfoElements.LIVEACTION_PERCENT_AVG;
        currentPercentAvgInfoElement = SnmpInfoElements.LIVEACTION_QOS_MEMORY;

        this.remoteServerServices = remoteServerServices;
        this.queryType = QosQueryType.MEMORY_USAGE;
        flexKeyMaker = new FlexExporterIdKeyMaker();

        firstDataSetResultTemplate = new Template.Builder(FlowVersion.IPFIX, 2)
                .addFieldWithMaxLength(previousPercentAvgInfoElement)
                .build();
        firstDataSetTransferInfoElementIdMap.put(previousPercentAvgInfoElement.getId(),
                currentPercentAvgInfoElement.getId());

        secondDataSetResultTemplate = new Template.Builder(FlowVersion.IPFIX, 2)
                .addFieldWithMaxLength(currentPercentAvgInfoElement)
                .build();

        differenceChangeInfoElement = SnmpInfoElements.LIVEACTION_QOS_MEMORY;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    /**
     * Insertion order is kept: device serial, then MONTHLY_COMPARISON or START_DATE/END_DATE
     * depending on the comparison type, then flex search, business hours and execution type.
     */
    @Override
    public final Set<QueryParameterType<?>> getRequiredParameterTypes() {
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.addAll(getRequiredTimeRangeParameterTypes());
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.BUSINESS_HOURS);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));

        // This report uses a flex search for both device selection and filtering.
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        return validators;
    }

    @Override
    protected final InfoElementId getTimeSeriesInfoElementId() {
        // Returns null because this report produces only an aggregation table, with no time-series
        // element.
        return null;
    }

    @Override
    protected final List<FlexDataEntry> execute() {
        // Get request parameters
        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        ComparisonTimeRanges comparisonTimeRanges = getComparisonTimeRanges();
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        // Direction is not filtered on
        final InterfaceDirection direction = null;
        boolean includeClassDefault = false;
        // Use a large result limit
        int numResults = 2000;

        // The all-devices marker is replaced by an empty serial. resolveTimeRangesAndFilters
        // treats an empty serial the same way, and both queries receive "" as the serial string.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
            deviceSerial = new DeviceSerial("");
        }
        //Resolve time ranges and their devices
        TimeRangesAndFiltersDto resolveTimeRangesAndFilters = resolveTimeRangesAndFilters(deviceSerial, flexSearchString,
                comparisonTimeRanges, businessHoursRange);
        // returns a unique key and time range mappings
        Map<List<TimeRange>, Set<DeviceSerial>> timeRangesToDeviceSerials = resolveTimeRangesAndFilters.getTimeRangesToDeviceSerials();

        // DeviceSerial to Time filters of the First Time Range
        Map<DeviceSerial, TimeFilter> firstTimeFilters = resolveTimeRangesAndFilters.getTimeFiltersByIndex(0);

        // DeviceSerial to Time filters of the Second Time Range
        Map<DeviceSerial, TimeFilter> secondTimeFilters = resolveTimeRangesAndFilters.getTimeFiltersByIndex(1);

        // These maps merge devices that share a time range. For example, {[r1,r2]:{A},
        // [r1,r3]:{B}} becomes first {r1:{A,B}} and second {r2:{A}, r3:{B}}, with each range keyed
        // by its toPair() value.
        Map<Pair<Long, Long>, Collection<DeviceSerial>> firstMonthRanges = new HashMap<>();
        Map<Pair<Long, Long>, Collection<DeviceSerial>> secondMonthRanges = new HashMap<>();

        // Separate the earlier and later time range.
        for (Map.Entry<List<TimeRange>, Set<DeviceSerial>> entry : timeRangesToDeviceSerials.entrySet()) {
            firstMonthRanges.computeIfAbsent(entry.getKey().get(0).toPair(), k -> new LinkedHashSet<>()).addAll(entry.getValue());
            secondMonthRanges.computeIfAbsent(entry.getKey().get(1).toPair(), k -> new LinkedHashSet<>()).addAll(entry.getValue());
        }

        // The comparison's own ranges give each query its start and end millis, while the
        // per-device ranges and filters travel in the maps built above.
        TimeRange defaultFirstMonthRange = comparisonTimeRanges.getTimeRangeByIndex(0);
        TimeRange defaultSecondMonthRange = comparisonTimeRanges.getTimeRangeByIndex(1);

        // Generate an ID used to submit the query requests for both time ranges.
        runId = this.remoteServerServices.getQosQueryEngine().generateId();

        if (isCancelled.get()) {
            return new ArrayList<>();
        }

        List<FlexDataEntry> firstFlexDataEntries;
        LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        QosQueryEvent firstData = null;
        try {

            // The null argument sits between the flex search string and the direction and is the
            // same in both calls.
            firstData = this.remoteServerServices.getQosQueryEngine().getReportDataQueryImmediately(
                    liveActionUser, runId, deviceSerial.getSerialString(), flexSearchString, null,
                    direction, queryType, defaultFirstMonthRange.getStartMillis(), defaultFirstMonthRange.getEndMillis(), numResults, includeClassDefault, firstTimeFilters, firstMonthRanges);
        } catch (NoSuchUserException e) {
            // A missing user is turned into a user-facing exception instead of propagating
            // NoSuchUserException. The second query does the same.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
        // The usage rows are converted without field mappers, which matches getMappers() returning
        // an empty list.
        firstFlexDataEntries = QosQueryDataFlexHelper.convertNoMappings(firstData.getUsage());

        // This second check stops the run between the two queries, so a cancel after the first
        // query skips the second query and the aggregation.
        if (isCancelled.get()) {
            return new ArrayList<>();
        }
        List<FlexDataEntry> secondFlexDataEntries;
        QosQueryEvent secondData = null;
        try {
            secondData = this.remoteServerServices.getQosQueryEngine().getReportDataQueryImmediately(
                    liveActionUser, runId, deviceSerial.getSerialString(), flexSearchString, null,
                    direction, queryType, defaultSecondMonthRange.getStartMillis(), defaultSecondMonthRange.getEndMillis(), numResults, includeClassDefault, secondTimeFilters, secondMonthRanges);
        } catch (NoSuchUserException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
        secondFlexDataEntries = QosQueryDataFlexHelper.convertNoMappings(secondData.getUsage());

        // Perform the percent changed aggregation task
        FlexPercentChangedAggregationTask flexDifferenceAggregationTask = new FlexPercentChangedAggregationTask();
        List<DataRecord> resultsDataRecords = new ArrayList<>();
        // The earlier and later entries are matched by exporter key and the change is computed on
        // differenceChangeInfoElement. The output records are built from the two templates and
        // ordered by MemoryAvgComparator, which puts the highest current memory average first.
        resultsDataRecords.addAll(flexDifferenceAggregationTask.execute(firstFlexDataEntries, secondFlexDataEntries, flexKeyMaker, differenceChangeInfoElement,
                firstDataSetResultTemplate, firstDataSetTransferInfoElementIdMap, secondDataSetResultTemplate, new MemoryAvgComparator()));

        List<FlexDataEntry> resultsFlexDataEntry = new ArrayList<>();

        // Each aggregated record is wrapped one to one, so the returned list keeps the
        // comparator's order.
        for (DataRecord resultDataRecord : resultsDataRecords) {
            resultsFlexDataEntry.add(new FlexDataEntryImpl(resultDataRecord));
        }

        return resultsFlexDataEntry;
    }

    @Override
    public void cancel() {
        // The flag is set before the engine request is cancelled, so an execute() still running
        // sees it at its next check even if the cancel request itself fails.
        if (runId != null) {
            isCancelled.set(true);
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // Rows are keyed by device serial alone.
        return Collections.singletonList(SnmpInfoElements.DEVICE_SERIAL.getId());
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // The summary columns are, in order: serial, earlier average, later average and percent
        // changed.
        return Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                previousPercentAvgInfoElement.getId(), currentPercentAvgInfoElement.getId(),
                SnmpInfoElements.LIVEACTION_PERCENT_CHANGED.getId());
    }

    @Override
    protected List<AggregationResultsResource> parseResults(List<FlexDataEntry> results) {
        Pair<String, String> timeRangesStrings = getTimeRangesStrings();

        Map<InfoElementId, String> displayNames = new HashMap<>();
        // In YEAR_MONTH mode the labels read "<previous month> Memory Avg" and "<selected month>
        // Memory Avg". In EXPLICIT mode the label is the range's "start to end" instant text
        // followed by " Memory Avg".
        displayNames.put(previousPercentAvgInfoElement.getId(), timeRangesStrings.getFirst() + " Memory Avg");
        displayNames.put(currentPercentAvgInfoElement.getId(), timeRangesStrings.getSecond() + " Memory Avg");
        return parseResults(results, new QosSingleFlexTableReport.OptionalParsingParameters()
                .withDisplayNameOverrides(displayNames)
                .withMetaDataGenerators(Collections.singletonList(getMetaDataGenerator())));
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        return new ArrayList<>();
    }

    private class MemoryAvgComparator implements Comparator<DataRecord> {

        @Override
        public int compare(DataRecord dataRecord1, DataRecord dataRecord2) {
            // Sort descending by the current memory average; missing values count as zero.
            try {
                UnsignedInteger value1 = dataRecord1.readFieldValueOrNull(currentPercentAvgInfoElement);
                if (value1 == null) {
                    value1 = new UnsignedInteger(0);
                }

                UnsignedInteger value2 = dataRecord2.readFieldValueOrNull(currentPercentAvgInfoElement);
                if (value2 == null) {
                    value2 = new UnsignedInteger(0);
                }
                // The arguments are reversed to give descending order.
                return value2.compareTo(value1);
            } catch (InvalidDataException e) {
                // When a field cannot be read, the error is logged and the pair is treated as
                // equal, so sorting continues rather than failing.
                LOGGER.error("", e);
                return 0;
            }
        }
    }
}
