/*
 * Builds a report that ranks devices by how their average CPU usage changed between two comparison
 * time ranges. execute resolves per-device time filters for both ranges and runs two synchronous
 * CPU-usage QoS queries that share one run id. It passes both result sets to a percent-changed
 * aggregation task, which uses the exporter-id key maker and sorts with CpuAvgComparator, highest
 * current CPU first. cancel relies on the run id and on a flag that execute checks before each
 * query. parseResults then labels the two average columns with the comparison time range strings.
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

public class TopPercentChangedCpuUsageReport extends TopPercentChangedReport
{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Field that holds the first range's average in result records; the first result template is
     * built from it, and the transfer map links it to the CPU field.
     */
    private final InfoElement<UnsignedInteger> previousPercentAvgInfoElement = SnmpInfoElements.LIVEACTION_PERCENT_AVG;
    /**
     * CPU field that the second query's results are expected to carry; the second template, the
     * sort comparator and the second range's display name all use it.
     */
    private final InfoElement<UnsignedInteger> currentPercentAvgInfoElement = SnmpInfoElements.LIVEACTION_QOS_CPU;

    private final RemoteServerServices remoteServerServices;
    private final QosQueryType queryType;
    private final FlexKeyMaker flexKeyMaker;
    private final Template firstDataSetResultTemplate;
    /**
     * Holds one entry, added in the constructor, from the first range's average field id to the
     * CPU field id; it is handed to the aggregation task together with the first template.
     */
    private final Map<InfoElementId, InfoElementId> firstDataSetTransferInfoElementIdMap = new HashMap<>();
    private final Template secondDataSetResultTemplate;
    /**
     * Same element as currentPercentAvgInfoElement; the aggregation task receives it as the value
     * to compute the change on.
     */
    private final InfoElement<? extends Number> differenceChangeInfoElement = SnmpInfoElements.LIVEACTION_QOS_CPU;
    /**
     * Stays null until execute generates it; cancel does nothing while it is null.
     */
    private String runId;
    /**
     * Set by cancel and read by execute before each query; no code here resets it, so once it is
     * set, later execute calls on this instance return empty lists.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean();

    public TopPercentChangedCpuUsageReport(RemoteServerServices remoteServerServices, SdfConfigManager configManager,
                                           UserDefinedEntityProperties userDefinedEntityProperties,
                                           ServerBusinessHoursManager serverBusinessHoursManager,
                                           GroupService groupService, ComparisonTimeRangeType comparisonTimeRangesType,
                                           FlexSearchStringDeviceResolver deviceResolver,
                                           CapacityService capacityService)
    {
        super(remoteServerServices, configManager, userDefinedEntityProperties, serverBusinessHoursManager, groupService,
                comparisonTimeRangesType, deviceResolver, capacityService);
        this.remoteServerServices = remoteServerServices;
        // Both queries in execute use this single query type.
        this.queryType = QosQueryType.CPU_USAGE;
        this.flexKeyMaker = new FlexExporterIdKeyMaker();
        //Create Templates
        this.firstDataSetResultTemplate = new Template.Builder(FlowVersion.IPFIX, 2)
                .addFieldWithMaxLength(previousPercentAvgInfoElement)
                .build();
        this.firstDataSetTransferInfoElementIdMap.put(previousPercentAvgInfoElement.getId(), currentPercentAvgInfoElement.getId());
        this.secondDataSetResultTemplate = new Template.Builder(FlowVersion.IPFIX, 2)
                .addFieldWithMaxLength(currentPercentAvgInfoElement)
                .build();
    }

    @Override
    public List<ChartType> getSupportedChartTypes()
    {
        // The only chart type, so ExecutionTypeValidator in getRequiredValidators accepts only
        // AGGREGATION.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public final Set<QueryParameterType<?>> getRequiredParameterTypes()
    {
        // A LinkedHashSet keeps the insertion order, with the time range types from the base class
        // placed between the device serial and the flex search.
        final Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.addAll(getRequiredTimeRangeParameterTypes());
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.BUSINESS_HOURS);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators()
    {
        final List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        return validators;
    }

    @Override
    protected final InfoElementId getTimeSeriesInfoElementId()
    {
        // This report has no time series field, so it returns null.
        return null;
    }

    @Override
    protected final List<FlexDataEntry> execute()
    {
        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        ComparisonTimeRanges comparisonTimeRanges = getComparisonTimeRanges();
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        LiveActionUser liveActionUser;
        // Fixed defaults for this query
        final InterfaceDirection direction = null;
        final boolean includeClassDefault = false;
        final int numResults = 2000;


        // The all-devices serial is swapped for an empty serial, and that empty serial string is
        // what the resolver and both queries receive.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial))
        {
            deviceSerial = new DeviceSerial("");
        }

        TimeRangesAndFiltersDto resolveTimeRangesAndFilters = resolveTimeRangesAndFilters(deviceSerial, flexSearchString, comparisonTimeRanges,
                businessHoursRange);

        // original time ranges
        Map<List<TimeRange>, Set<DeviceSerial>> timeRangesToDeviceSerials = resolveTimeRangesAndFilters.getTimeRangesToDeviceSerials();
        // time filters at index 0
        Map<DeviceSerial, TimeFilter> firstTimeFilters = resolveTimeRangesAndFilters.getTimeFiltersByIndex(0);
        // time filters at index 1
        Map<DeviceSerial, TimeFilter> secondTimeFilters = resolveTimeRangesAndFilters.getTimeFiltersByIndex(1);

        // Regroups devices by each single range, keyed by its start/end pair. For example, two
        // device groups that share range A first but have ranges B and C second give one A entry
        // holding the union of both groups, plus separate B and C entries.
        Map<Pair<Long, Long>, Collection<DeviceSerial>> firstMonthRanges = new HashMap<>();
        Map<Pair<Long, Long>, Collection<DeviceSerial>> secondMonthRanges = new HashMap<>();
        for (Map.Entry<List<TimeRange>, Set<DeviceSerial>> entry : timeRangesToDeviceSerials.entrySet())
        {
            // Requires every range list to hold at least two ranges, at index 0 and index 1; the
            // LinkedHashSet drops a device that appears under the same range twice.
            firstMonthRanges.computeIfAbsent(entry.getKey().get(0).toPair(), k -> new LinkedHashSet<>()).addAll(entry.getValue());
            secondMonthRanges.computeIfAbsent(entry.getKey().get(1).toPair(), k -> new LinkedHashSet<>()).addAll(entry.getValue());
        }

        // The default ranges supply the start and end millis for each query, alongside the
        // per-device filters and the regrouped ranges.
        TimeRange defaultFirstMonthRange = comparisonTimeRanges.getTimeRangeByIndex(0);
        TimeRange defaultSecondMonthRange = comparisonTimeRanges.getTimeRangeByIndex(1);

        // Create a unique id string to reference this query since we will have two
        runId = remoteServerServices.getQosQueryEngine().generateId();

        // Checked only after runId is set, because cancel sets the flag only once a run id exists.
        if (this.isCancelled.get())
        {
            // return early since canceled
            return new ArrayList<>();
        }

        // Built from the request's username; a NoSuchUserException from either query becomes a
        // user-facing exception.
        liveActionUser = new LiveActionUser(getUsername());

        QosQueryEvent firstData = null;
        try
        {
            // Runs synchronously for the first range, using the index-0 time filters and month
            // ranges.
            firstData = remoteServerServices.getQosQueryEngine().getReportDataQueryImmediately(
                    liveActionUser,
                    runId,
                    deviceSerial.getSerialString(),
                    flexSearchString,
                    null,
                    direction,
                    queryType,
                    defaultFirstMonthRange.getStartMillis(),
                    defaultFirstMonthRange.getEndMillis(),
                    numResults,
                    includeClassDefault,
                    firstTimeFilters,
                    firstMonthRanges);
        }
        catch (NoSuchUserException e)
        {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
        // Query usage rows are turned into flex entries without any field mappings, so the CPU
        // field keeps its original id.
        List<FlexDataEntry> firstFlexDataEntries = QosQueryDataFlexHelper.convertNoMappings(firstData.getUsage());

        // Checked again so that a cancel during the first query skips the second query completely.
        if (this.isCancelled.get())
        {
            // return early since canceled
            return new ArrayList<>();
        }

        QosQueryEvent secondData = null;
        try
        {
            // Runs synchronously for the second range, using the index-1 filters and ranges.
            secondData = remoteServerServices.getQosQueryEngine().getReportDataQueryImmediately(
                    liveActionUser,
                    runId,
                    deviceSerial.getSerialString(),
                    flexSearchString,
                    null,
                    direction,
                    queryType,
                    defaultSecondMonthRange.getStartMillis(),
                    defaultSecondMonthRange.getEndMillis(),
                    numResults,
                    includeClassDefault,
                    secondTimeFilters,
                    secondMonthRanges);
        }
        catch (NoSuchUserException e)
        {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
        List<FlexDataEntry> secondFlexDataEntries = QosQueryDataFlexHelper.convertNoMappings(secondData.getUsage());

        // Compute the percent change between the two data sets
        final FlexPercentChangedAggregationTask flexDifferenceAggregationTask = new FlexPercentChangedAggregationTask();

        List<DataRecord> resultsDataRecords = new ArrayList<>();
        resultsDataRecords.addAll(
                flexDifferenceAggregationTask.execute(
                        firstFlexDataEntries,
                        secondFlexDataEntries,
                        flexKeyMaker,
                        differenceChangeInfoElement,
                        firstDataSetResultTemplate,
                        firstDataSetTransferInfoElementIdMap,
                        secondDataSetResultTemplate,
                        new CpuAvgComparator()));

        // Wrap data records in flex data entries
        List<FlexDataEntry> resultsFlexDataEntry = new ArrayList<>();
        // Each aggregated DataRecord is wrapped one to one, so the result order matches the
        // comparator's order.
        for (DataRecord resultDataRecord : resultsDataRecords)
        {
            resultsFlexDataEntry.add(new FlexDataEntryImpl(resultDataRecord));
        }
        return resultsFlexDataEntry;
    }

    @Override
    public void cancel()
    {
        // A cancel that arrives before execute has generated a run id neither sets the flag nor
        // contacts the engine, so execute carries on.
        if (this.runId != null)
        {
            this.isCancelled.set(true);
            remoteServerServices.getQosQueryEngine().cancelRequest(this.runId);
        }
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds()
    {
        // Rows are keyed only by device serial, matching the per-device exporter keys.
        return Collections.singletonList(SnmpInfoElements.DEVICE_SERIAL.getId());
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds()
    {
        // Column order is device serial, first-range average, second-range average and percent
        // changed.
        return Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                previousPercentAvgInfoElement.getId(),
                currentPercentAvgInfoElement.getId(),
                SnmpInfoElements.LIVEACTION_PERCENT_CHANGED.getId());
    }

    @Override
    protected List<AggregationResultsResource> parseResults(List<FlexDataEntry> results)
    {
        // For example, if the first range string is "Last Month", that column header becomes "Last
        // Month CPU Avg"; the second column takes the second string.
        final Pair<String, String> timeRangesStrings = getTimeRangesStrings();
        final Map<InfoElementId, String> displayNames = new HashMap<>();
        displayNames.put(previousPercentAvgInfoElement.getId(), timeRangesStrings.getFirst() + " CPU Avg");
        displayNames.put(currentPercentAvgInfoElement.getId(), timeRangesStrings.getSecond() + " CPU Avg");
        return parseResults(results,
                new QosSingleFlexTableReport.OptionalParsingParameters()
                        .withDisplayNameOverrides(displayNames)
                        .withMetaDataGenerators(Collections.singletonList(getMetaDataGenerator())));
    }

    @Override
    protected List<FlexFieldMapper> getMappers()
    {
        // No flex field mappers are needed, because entries were converted with no mappings.
        return new ArrayList<>();
    }

    /**
     * Orders records by the CPU field in descending order and treats a missing value as zero.
     */
    private class CpuAvgComparator implements Comparator<DataRecord>
    {

        @Override
        public int compare(DataRecord dataRecord1, DataRecord dataRecord2)
        {
            try
            {
                // A record without the field counts as 0, so it sorts after any record that has a
                // positive value.
                UnsignedInteger value1 = dataRecord1.readFieldValueOrNull(currentPercentAvgInfoElement);
                if (value1 == null)
                {
                    value1 = new UnsignedInteger(0);
                }
                UnsignedInteger value2 = dataRecord2.readFieldValueOrNull(currentPercentAvgInfoElement);
                if (value2 == null)
                {
                    value2 = new UnsignedInteger(0);
                }
                // With values 80 and 30, this returns 30.compareTo(80), which is negative, so the
                // record with 80 sorts first.
                return value2.compareTo(value1); // Reverse order so that highest percents are at the start
            }
            catch (InvalidDataException invalidDataException)
            {
                // When a value cannot be read, the error is logged and the method falls through to
                // return 0, so the pair counts as equal.
                LOGGER.error("", invalidDataException);
            }
            return 0;
        }
    }

}
