/*
 * Builds a table report of how each interface's 95th percentile burstable rate changed between two
 * months, ranked by the later month's value. execute picks the interfaces either from the flex
 * search expression or from every selected interface on the user's viewable devices. It then runs
 * one burstable rate cache query for each month, reusing a single builder.
 * FlexPercentChangedAggregationTask combines the two result lists using the templates and the key
 * maker set up in the constructor. parseResults and getMappers then rename columns and map -1
 * values before the rows are returned, while cancel stops the run through the shared runId and
 * isCancelled state.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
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
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexPercentChangedAggregationTask;
import com.melritix.lanet.server.core.reporting.cache.burstable.rate.MongoBurstableRateCacheManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.qos.reporting.BurstableRateQuery;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.qos.QosSingleFlexTableReport;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supports only the AGGREGATION chart type, so the data is returned as one flat table with no time
 * series.
 */
public class TopPercentChangedBurstableRateReport extends TopPercentChangedReport {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the earlier month's 95th percentile figure in result rows and gets a display name
     * built from the first time range label.
     */
    private static final InfoElement<UnsignedInteger> previousMonthPercent95InfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC_IN;

    /**
     * Holds the later month's 95th percentile figure; InterfaceUtilizationComparator sorts the
     * result rows by this field.
     */
    private static final InfoElement<UnsignedInteger> currentMonthPercent95InfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC;

    private static final InfoElement<?> valueDescriptionInfoElement = SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION;

    private static final InfoElement<?> siteInfoElement = SnmpInfoElements.LIVEACTION_DEVICE_SITE;

    private static final InfoElement<?> serviceProviderInfoElement = SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER;

    /**
     * Names the same element as currentMonthPercent95InfoElement and is handed to the aggregation
     * task as the field it compares across the two data sets.
     */
    private static final InfoElement<? extends Number> differenceChangeInfoElement = SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC;

    private final RemoteServerServices remoteServerServices;

    private final SdfConfigManager configManager;

    private final FlexKeyMaker flexKeyMaker;

    /**
     * A single-field template holding the earlier month's value; it is built in the constructor
     * and passed to the aggregation task together with firstDataSetTransferInfoElementIdMap.
     */
    private final Template firstDataSetResultTemplate;

    /**
     * Holds a single entry that pairs the previous-month element id with the current-month element
     * id; the aggregation task receives it alongside firstDataSetResultTemplate.
     */
    private final Map<InfoElementId, InfoElementId> firstDataSetTransferInfoElementIdMap = new HashMap<>();

    /**
     * Carries the later month's 95th percentile bandwidth and utilization into the aggregation
     * task.
     */
    private final Template secondDataSetResultTemplate;

    private final MongoBurstableRateCacheManager mongoBurstableRateCacheManager;

    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    /**
     * Set by execute just before the cache queries start and read by cancel, which passes it to
     * the query engine.
     */
    private String runId;

    /**
     * Atomic so that a true value set by cancel is seen by the checks in execute; once set, it is
     * never cleared in this class.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean();

    public TopPercentChangedBurstableRateReport(final RemoteServerServices remoteServerServices,
                                                final SdfConfigManager configManager,
                                                final UserDefinedEntityProperties userDefinedEntityProperties,
                                                final ServerBusinessHoursManager serverBusinessHoursManager,
                                                final GroupService groupService,
                                                final ComparisonTimeRangeType comparisonTimeRangesType,
                                                final MongoBurstableRateCacheManager mongoBurstableRateCacheManager,
                                                final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver,
                                                final CapacityService capacityService) {

        super(remoteServerServices, configManager, userDefinedEntityProperties, serverBusinessHoursManager,
                groupService, comparisonTimeRangesType, flexSearchStringDeviceResolver, capacityService);

        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        // The six fields in this template form the key maker given to the aggregation task, so
        // they decide which records from the two months are combined into one row.
        final Template keyMakerTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_NAME)
                .addFieldWithMaxLength(valueDescriptionInfoElement)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_CAPACITY)
                .addFieldWithMaxLength(siteInfoElement)
                .addFieldWithMaxLength(serviceProviderInfoElement)
                .build();
        flexKeyMaker = new FlexKeyMakerFlexibleImpl(keyMakerTemplate);

        // The template ids 1, 2 and 3 in the constructor keep the three templates apart.
        firstDataSetResultTemplate = new Template.Builder(FlowVersion.IPFIX, 2)
                .addFieldWithMaxLength(previousMonthPercent95InfoElement)
                .build();
        // Must stay in step with firstDataSetResultTemplate, whose only field is the key of this
        // entry.
        firstDataSetTransferInfoElementIdMap.put(previousMonthPercent95InfoElement.getId(),
                currentMonthPercent95InfoElement.getId());

        secondDataSetResultTemplate = new Template.Builder(FlowVersion.IPFIX, 3)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95)
                .addFieldWithMaxLength(currentMonthPercent95InfoElement)
                .build();

        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;

        this.mongoBurstableRateCacheManager = mongoBurstableRateCacheManager;

    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // ExecutionTypeValidator in getRequiredValidators checks the requested execution type
        // against this list.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // Insertion order is kept, so the time range types come first, followed by the search,
        // business hours and execution type parameters.
        final Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.addAll(getRequiredTimeRangeParameterTypes());
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.BUSINESS_HOURS);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        // Accepts only entity expressions in the flex search, which execute resolves to
        // interfaces.
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return Arrays.asList(
                SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.INTERFACE_NAME.getId(),
                SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId());
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // Returns null because the report produces no time series, only aggregated rows.
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // getMappers also uses this list, so any element added here gets its -1 values mapped as
        // well.
        return Arrays.asList(
                siteInfoElement.getId(),
                serviceProviderInfoElement.getId(),
                SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.INTERFACE_NAME.getId(),
                valueDescriptionInfoElement.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_CAPACITY.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95.getId(),
                previousMonthPercent95InfoElement.getId(),
                currentMonthPercent95InfoElement.getId(),
                SnmpInfoElements.LIVEACTION_PERCENT_CHANGED.getId());
    }

    @Override
    protected List<FlexDataEntry> execute() {

        // Passed unchanged to both queries, so inbound and outbound figures for an interface come
        // back separately, told apart by the value description field.
        final String direction = "Inbound and Outbound Separated";

        final String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        final ComparisonTimeRanges comparisonTimeRanges = getComparisonTimeRanges();
        final BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        final UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        final HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        // Only devices the user may view are considered, both when resolving the search and when
        // listing all interfaces.
        final Set<DeviceSerial> viewableDevices = UserDeviceUtils.getViewableDeviceSerials(
                userAccountManager, historicalDeviceInfoService, configManager, getUsername(), true
        );

        Set<FlexFilterEntity> interfaceEntities;
        //Find matching interfaces from the search expression
        if (flexSearchString != null && !flexSearchString.isEmpty()) {
            // Resolution is limited to viewableDevices, so interfaces on devices the user cannot
            // see never match.
            final Set<InterfaceEntityId> interfaces = flexSearchStringDeviceResolver.resolveInterfaces(flexSearchString, viewableDevices);
            interfaceEntities = FlexFilterEntityUtils.mapInterfaceIdsToFlexFilterEntities(interfaces);

            // An empty match is a client error (400) and not an empty report; the user message
            // leaves out the search string, which is kept in the detailed error message only.
            if (interfaces.isEmpty()) {
                final String errorMessage = String.format("No interfaces were found that matched the search criteria: %s", flexSearchString);
                final String userMessage = "No interfaces were found that matched the search criteria.";

                throw new JsonRestApiException(
                        Response.Status.BAD_REQUEST,
                        errorMessage,
                        userMessage,
                        HttpRestApiBundleActivator.getSwaggerPath());
            }

            // When hasUtilizationInterfaces returns false the request fails with 400, and the
            // message asks the user to set a capacity.
            if (!hasUtilizationInterfaces(interfaces)) {
                final String errorMessage = "The interface(s) specified do not have a capacity defined.";
                final String userMessage = "Please set the capacity for the specified interface(s) to view this report.";

                throw new JsonRestApiException(
                        Response.Status.BAD_REQUEST,
                        errorMessage,
                        userMessage,
                        HttpRestApiBundleActivator.getSwaggerPath());
            }
        } else {
            // With no search string, every selected interface of every viewable device is queried.
            // No empty or capacity check runs here, but both queries still ask for interfaces with
            // capacity only.
            interfaceEntities = mapToInterfaceEntities(viewableDevices);
        }
        // Resolved against ALL_DEVICES_SERIAL; the per-device time filters at index 0 and 1 then
        // feed the first and second query.
        TimeRangesAndFiltersDto resolveTimeRangesAndFilters = resolveTimeRangesAndFilters(ReportingConstants.ALL_DEVICES_SERIAL, flexSearchString, comparisonTimeRanges, businessHoursRange);

        final Map<List<TimeRange>, Set<DeviceSerial>> timeRangesToDeviceSerials = resolveTimeRangesAndFilters.getTimeRangesToDeviceSerials();

        final Map<DeviceSerial, TimeFilter> firstTimeFilters = resolveTimeRangesAndFilters.getTimeFiltersByIndex(0);

        final Map<DeviceSerial, TimeFilter> secondTimeFilters = resolveTimeRangesAndFilters.getTimeFiltersByIndex(1);

        final Map<Pair<Long, Long>, Collection<DeviceSerial>> firstMonthRanges = new HashMap<>();

        final Map<Pair<Long, Long>, Collection<DeviceSerial>> secondMonthRanges = new HashMap<>();

        // The selected month is the second range (index 1) and the month before it the first
        // (index 0). YearMonth rolls back across the year boundary, so January gives December of
        // the previous year. Both are null when no MONTHLY_COMPARISON value is given.
        final YearMonth secondYearMonth = getParameterValueForTypeOrNull(QueryParameterType.MONTHLY_COMPARISON);
        final YearMonth firstYearMonth = secondYearMonth != null ? secondYearMonth.minusMonths(1) : null;

        for (final Map.Entry<List<TimeRange>, Set<DeviceSerial>> entry : timeRangesToDeviceSerials.entrySet()) {
            firstMonthRanges.put(entry.getKey().get(0).toPair(), entry.getValue());
            secondMonthRanges.put(entry.getKey().get(1).toPair(), entry.getValue());
        }

        // The default ranges set the start and end of each query; per-device differences are
        // carried by the time filter maps.
        final TimeRange defaultFirstMonthRange = comparisonTimeRanges.getTimeRangeByIndex(0);
        TimeRange defaultSecondMonthRange = comparisonTimeRanges.getTimeRangeByIndex(1);

        final long now = System.currentTimeMillis();
        // A later month that is the current month and has not yet ended is cut back to the end of
        // the previous day. For example, a run on the tenth day of the month covers days one
        // through nine, so the partial current day is excluded.
        if (defaultSecondMonthRange.toPair().equals(TimeZoneUtils.getCurrentMonthTimeRange(now))
                && defaultSecondMonthRange.getEndMillis() > now) {

            defaultSecondMonthRange = new TimeRange(defaultSecondMonthRange.getStartMillis(), ReportScheduleUtils.getEndTimeOfPreviousDay(now));
        }

        // Assigned before any query runs so that cancel, which does nothing while runId is null,
        // can reach the engine during both cache requests.
        runId = remoteServerServices
                .getQosQueryEngine()
                .generateId();

        //Generate the query object that will be used to get the data
        final BurstableRateQuery.BurstableRateQueryBuilder queryBuilder = new BurstableRateQuery.BurstableRateQueryBuilder()
                .withInterfaceEntities(interfaceEntities)
                .withYearMonth(firstYearMonth)
                .withStartTime(defaultFirstMonthRange.getStartMillis())
                .withEndTime(defaultFirstMonthRange.getEndMillis())
                .withBusinessHoursRange(businessHoursRange)
                .attachIsWithCapacityOnly(true)
                .withDirection(direction)
                .withDeviceSerialToTimeFilterMap(firstTimeFilters);

        // The first query is built before the builder is changed for the second month.
        final BurstableRateQuery firstQuery = queryBuilder.build();

        //Make  a request to the cache manager
        if (isCancelled.get()) {
            return new ArrayList<>();
        }

        final List<FlexDataEntry> firstBurstableRateData;
        try {
            // Both data and field errors are logged with their cause and reported as 500, using
            // the same generic text for the user and the detailed message.
            firstBurstableRateData = mongoBurstableRateCacheManager.getBurstableRateDataWithLogging(firstQuery);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            final String msg = "Error retrieving data from cache manager.";
            LOGGER.error(msg, e);

            throw new JsonRestApiException(
                    Response.Status.INTERNAL_SERVER_ERROR,
                    msg,
                    msg,
                    HttpRestApiBundleActivator.getSwaggerPath());
        }

        if (isCancelled.get()) {
            return new ArrayList<>();
        }

        // Reuses the first builder: the year-month, start, end and time filter map switch to the
        // later month, and the other settings are set again to the same values.
        final BurstableRateQuery secondQuery = queryBuilder
                .withYearMonth(secondYearMonth)
                .withStartTime(defaultSecondMonthRange.getStartMillis())
                .withEndTime(defaultSecondMonthRange.getEndMillis())
                .withInterfaceEntities(interfaceEntities)
                .withBusinessHoursRange(businessHoursRange)
                .attachIsWithCapacityOnly(true)
                .withDirection(direction)
                .withDeviceSerialToTimeFilterMap(secondTimeFilters)
                .build();

        final List<FlexDataEntry> secondBurstableRateData;
        try {
            secondBurstableRateData = mongoBurstableRateCacheManager.getBurstableRateDataWithLogging(secondQuery);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            final String msg = "Error retrieving data from cache manager.";
            LOGGER.error(msg, e);

            throw new JsonRestApiException(
                    Response.Status.INTERNAL_SERVER_ERROR,
                    msg,
                    msg,
                    HttpRestApiBundleActivator.getSwaggerPath());
        }

        // The first data set is the first month and the second data set is the later month. The
        // result list comes back ordered by InterfaceUtilizationComparator.
        final FlexPercentChangedAggregationTask flexDifferenceAggregationTask = new FlexPercentChangedAggregationTask();
        // Takes the earlier month's data first and the later month's second. The comparator orders
        // the rows by descending later-month 95th percentile.
        final List<DataRecord> resultsDataRecords = flexDifferenceAggregationTask.execute(
                firstBurstableRateData,
                secondBurstableRateData,
                flexKeyMaker,
                differenceChangeInfoElement,
                firstDataSetResultTemplate,
                firstDataSetTransferInfoElementIdMap,
                secondDataSetResultTemplate,
                new InterfaceUtilizationComparator());

        // Each DataRecord is wrapped one-to-one, so the order from the comparator is kept.
        final List<FlexDataEntry> resultsFlexDataEntry = new ArrayList<>();
        for (final DataRecord resultDataRecord : resultsDataRecords) {
            resultsFlexDataEntry.add(new FlexDataEntryImpl(resultDataRecord));
        }

        return resultsFlexDataEntry;
    }

    private Set<FlexFilterEntity> mapToInterfaceEntities(final Set<DeviceSerial> viewableDevices) {
        ValidationUtils.checkNull(viewableDevices);

        final Set<FlexFilterEntity> allViewableInterfaceEntities = new HashSet<>();
        for (final DeviceSerial deviceSerial : viewableDevices) {
            final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            // A device with no settings adds no interfaces, and no error is raised.
            final Set<String> selectedInterfaceNames = (deviceSettings != null)
                    ? deviceSettings.getSelectedInterfaceNames()
                    : Collections.emptySet();

            for (final String interfaceName : selectedInterfaceNames) {
                // The entities go into a HashSet, so a repeated device and interface pair is added
                // only once and the order of entities is not kept.
                allViewableInterfaceEntities.add(new FlexFilterEntity(deviceSerial, interfaceName));
            }
        }
        return allViewableInterfaceEntities;
    }

    @Override
    public void cancel() {
        // Before execute has assigned runId this does nothing, so a cancel that arrives that early
        // is not recorded.
        if (runId != null) {
            // Setting the flag first means a run between its two cache requests returns empty even
            // if the engine has no request for this runId.
            isCancelled.set(true);

            remoteServerServices
                    .getQosQueryEngine()
                    .cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(final List<FlexDataEntry> results) {
        // The first label is the earlier range and the second the later; they prefix the column
        // names below.
        final Pair<String, String> timeRangesStrings = getTimeRangesStrings();

        final Map<InfoElementId, String> displayNames = new HashMap<>();
        displayNames.put(valueDescriptionInfoElement.getId(), "Direction");
        // For example, a first label of "Jan" gives the column header "Jan - 95th Percentile
        // Utilization".
        displayNames.put(previousMonthPercent95InfoElement.getId(), timeRangesStrings.getFirst() + " - 95th Percentile Utilization");
        displayNames.put(currentMonthPercent95InfoElement.getId(), timeRangesStrings.getSecond() + " - 95th Percentile Utilization");
        // The bandwidth column exists only for the later month because only
        // secondDataSetResultTemplate carries LIVEACTION_INTERFACE_BURSTABLE_RATE_95.
        displayNames.put(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95.getId(), timeRangesStrings.getSecond() + " - 95th Percentile Bandwidth");

        return parseResults(results, new QosSingleFlexTableReport.OptionalParsingParameters()
                .withDisplayNameOverrides(displayNames)
                .withMetaDataGenerators(Collections.singletonList(getMetaDataGenerator())));
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        final Map<Object, Object> valueMap = new HashMap<>();
        // Both boxed forms are needed because an Integer key never equals a Long key in a HashMap;
        // with only one listed, -1 values of the other type would not be mapped to null.
        valueMap.put(-1, null);
        valueMap.put(-1L, null);

        // Applies the null mapping to every summary element from getSummaryInfoElementIds.
        final BasicInfoElementValueMapper mapper = new BasicInfoElementValueMapper(getSummaryInfoElementIds(), valueMap);

        return Collections.singletonList(mapper);
    }

    /**
     * An inner class, so it reads currentMonthPercent95InfoElement from the enclosing report.
     */
    private class InterfaceUtilizationComparator implements Comparator<DataRecord> {

        @Override
        public int compare(final DataRecord dataRecord1, final DataRecord dataRecord2) {
            try {
                // A missing value counts as zero, so rows without a later-month figure sort after
                // every positive value.
                UnsignedInteger value1 = dataRecord1.readFieldValueOrNull(currentMonthPercent95InfoElement);
                if (value1 == null) {
                    value1 = new UnsignedInteger(0);
                }

                UnsignedInteger value2 = dataRecord2.readFieldValueOrNull(currentMonthPercent95InfoElement);
                if (value2 == null) {
                    value2 = new UnsignedInteger(0);
                }

                // The arguments are reversed, so the order is descending: a row with 80 comes
                // before a row with 40.
                return value2.compareTo(value1);
            } catch (final InvalidDataException e) {
                // A read failure is logged with an empty message and the two rows count as equal,
                // so the sort goes on rather than failing.
                LOGGER.error("", e);

                return 0;
            }
        }
    }
}
