/*
 * Builds a REST aggregation report that, for each interface and direction, measures how long
 * utilization stayed above (or, in the other mode, below) a percentage of interface capacity.
 * execute() reads the request parameters and narrows the device and interface set using user
 * visibility, the device or WAN filter, and the flex search string. It then keeps only interfaces
 * with a known capacity and a resolvable ifIndex, runs one InterfaceStatsQueryTask with threshold
 * settings and optional business-hours time filters, and converts the per-interface statistics
 * into a Recordset. parseResults() then formats that Recordset's columns for display. The running
 * query task is held in an atomic reference so that cancel() or a new execute() call can stop it.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.ViolationDurationStats;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.QosUnits;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.qos.IfUtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.qos.KeyedInterfaceDatasetsDto;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatsQueryTask;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.parameters.validators.UtilizationThresholdReportDurationValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The constructor flag evaluateAboveThreshold fixes the report's mode for the life of the
 * instance. It decides which duration parameter, datasets, sort order and validator the report
 * uses.
 */
public class InterfaceUtilizationThresholdReport extends AbstractTypedRestReport<Recordset> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Equals 30,000 ms. roundDurationMillisToMinutes uses it as the cut-off for rounding up.
     */
    private static final long HALF_MINUTE_MILLIS = Duration.ofMinutes(1).toMillis() / 2;
    /**
     * True counts time above the utilization threshold as violation; false counts time below it.
     * Every mode-dependent choice in this class reads this value, so those choices must stay
     * paired (parameter type, dataset types, sort and settings).
     */
    private final boolean evaluateAboveThreshold;

    /**
     * These column names are shared by createNewRecordset, the writer in convertDtoToRecordset and
     * the parser in parseResults. Renaming one changes the output column and must be done in all
     * three places.
     */
    private static final String INTERFACE_NAME = "InterfaceName";
    private static final String SITE = "Site";
    private static final String DEVICE_SERIAL = "DeviceSerial";
    private static final String SERVICE_PROVIDER = "ServiceProvider";
    private static final String VIOLATION_DURATION = "TimeInViolationOfThreshold";
    private static final String TOTAL_TIME = "TotalTimeWithData";
    private static final String PERCENTAGE_OF_TIME_IN_VIOLATION = "PercentageOfTimeInViolation";
    private static final String LONGEST_VIOLATION_DURATION = "LongestViolationDuration";
    private static final String CAPACITY = "Capacity";
    private static final String DIRECTION = "Direction";
    private static final String BIT_RATE_AVG = "AvgBitRate";
    private static final String BIT_RATE_PERCENTILE_95 = "BitRate95thPercentile";
    private static final String BIT_RATE_PEAK = "PeakBitRate";

    private final QosQueryEngine qosQueryEngine;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final UserAccountManager userAccountManager;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final WanService wanService;
    private final CapacityService capacityService;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    private final FlexFilterEvaluator flexFilterEvaluator;

    /**
     * Built once in the constructor and returned as-is by getRequiredValidators, so every
     * execution is validated against the same list.
     */
    private final ImmutableList<ParameterValidator> requiredValidators;

    /**
     * Shared between execute() and cancel(), which may run on different threads. getAndSet makes
     * sure that only one caller takes a given task out of the reference and cancels it.
     */
    private final AtomicReference<Cancellable<?>> queryTask = new AtomicReference<>();

    public InterfaceUtilizationThresholdReport(RemoteServerServices remoteServerServices,
                                               SdfConfigManager configManager,
                                               HierarchyMonitorModel hierarchyMonitorModel,
                                               HistoricalDeviceInfoService historicalDeviceInfoService,
                                               UserAccountManager userAccountManager,
                                               FlexSearchStringDeviceResolver flexSearchStringDeviceResolver,
                                               FlexFilterEvaluator flexFilterEvaluator,
                                               UserDefinedEntityProperties userDefinedEntityProperties,
                                               WanService wanService,
                                               CapacityService capacityService,
                                               ServerBusinessHoursManager serverBusinessHoursManager,
                                               ServerToNodeSettingsService serverToNodeSettingsService,
                                               boolean evaluateAboveThreshold) {
        // remoteServerServices is not checked here, but it is dereferenced immediately below, so a
        // null value still fails during construction.
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(flexSearchStringDeviceResolver);
        ValidationUtils.checkNull(flexFilterEvaluator);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(serverBusinessHoursManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.qosQueryEngine = remoteServerServices.getQosQueryEngine();
        this.configManager = configManager;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userAccountManager = userAccountManager;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.wanService = wanService;
        this.capacityService = capacityService;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.flexFilterEvaluator = flexFilterEvaluator;
        // The duration validator receives the mode flag, so it checks the same above/under
        // duration parameter that getRequiredParameterTypes declares and execute reads.
        this.requiredValidators = CollectionUtils.toImmutableList(new TimeRangeValidator(),
                new DeviceInterfaceValidator(this.configManager, this.historicalDeviceInfoService, true),
                new ExecutionTypeValidator(getSupportedChartTypes()),
                new FlexSearchEntityExpressionOnlyValidator(),
                new SnmpBusinessHoursFilterValidator(true),
                new UtilizationThresholdReportDurationValidator(evaluateAboveThreshold)
        );
        this.evaluateAboveThreshold = evaluateAboveThreshold;
    }

    @Override
    protected void cancel() {
        // Clearing the reference while reading it means a second cancel() finds null and does
        // nothing, instead of cancelling the same task twice.
        Cancellable<?> queryTask = this.queryTask.getAndSet(null);
        if (queryTask != null) {
            queryTask.cancel();
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // AGGREGATION is the only chart type, and the ExecutionTypeValidator built in the
        // constructor is limited to this list.
        return CollectionUtils.<ChartType>toImmutableList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // The set is ordered. Its last entry switches on the mode and must match the parameter
        // type that execute() reads for the violation duration.
        return CollectionUtils.toOrderedImmutableSet(
                QueryParameterType.DEVICE_SERIAL,
                QueryParameterType.DEVICE_INTERFACE,
                QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER,
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.FLEX_SEARCH,
                QueryParameterType.EXECUTION_TYPE,
                QueryParameterType.BIN_DURATION, QueryParameterType.BUSINESS_HOURS,
                QueryParameterType.INTERFACE_UTILIZATION_THRESHOLD,
                evaluateAboveThreshold ? QueryParameterType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION :
                        QueryParameterType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION
        );
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return requiredValidators;
    }

    @Override
    protected Recordset execute() throws RuntimeException {
        // Parameters read with the OrNull variant may be absent. Business hours, threshold and
        // duration are read with getValue and are treated as always present.
        DeviceSerial deviceSerialFilter = getParameterValueForTypeOrNull(QueryParameterType.DEVICE_SERIAL);
        String interfaceNameFilter = getParameterValueForTypeOrNull(QueryParameterType.DEVICE_INTERFACE);
        InterfaceInOutSeparatedDirection interfaceDirection = getParameterValueForTypeOrNull(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
        Date startDate = getParameterValueForTypeOrNull(QueryParameterType.START_DATE);
        Date endDate = getParameterValueForTypeOrNull(QueryParameterType.END_DATE);
        String flexSearchString = getParameterValueForTypeOrNull(QueryParameterType.FLEX_SEARCH);
        ManualBinDuration binDuration = getParameterValueForTypeOrNull(QueryParameterType.BIN_DURATION);
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);
        // The threshold is a whole percentage of capacity. For example, 80 means utilization is
        // compared against 80% of each interface's capacity.
        int utilizationViolationThresholdPct = getValue(QueryParameterType.INTERFACE_UTILIZATION_THRESHOLD).intValue();

        int violationDurationThresholdHours = getValue(
                evaluateAboveThreshold ? QueryParameterType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION :
                        QueryParameterType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION).intValue();
        // The duration parameter is in whole hours and is converted to a Duration for
        // UtilizationThresholdSettings. For example, 4 becomes PT4H.
        Duration violationDurationThreshold = Duration.ofHours(violationDurationThresholdHours);
        String userName = getUsername();

        Set<DeviceSerial> deviceSerialsToQuery = new HashSet<>();
        Set<InterfaceEntityId> filterInterfaceEntityIds = new HashSet<>();

        // The same hide-historical setting also chooses the ifIndex lookup path in
        // getSelectedInterfaceIndex, so device visibility and index resolution stay consistent.
        boolean includeHistorical = !serverToNodeSettingsService.getSettings().getHideHistoricalDevices();
        Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, userName, includeHistorical);

        //Filter by device or wan devices
        if (deviceSerialFilter == null || ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerialFilter) || ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerialFilter)) {
            // A missing device filter, the all-devices value and the all-WAN value all start from
            // every device the user may view.
            deviceSerialsToQuery = viewableDeviceSerials;

            //Filter for wan
            if (ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerialFilter)) {
                // WAN mode narrows devices to those that have WAN and preloads the WAN interface
                // ids as an interface filter. That filter is combined with any flex interfaces
                // further down.
                deviceSerialsToQuery = CollectionUtils.setIntersection(deviceSerialsToQuery, wanService.getDevicesWithWan());
                filterInterfaceEntityIds.addAll(wanService.getWanInterfaceEntityIds());
            }

        } else {
            //filter by device
            if (viewableDeviceSerials.contains(deviceSerialFilter)) {
                // A specific device that the user cannot view is silently dropped, which leaves
                // the device set empty and the report with no rows.
                deviceSerialsToQuery.add(deviceSerialFilter);
            }

            //filter by interface if its not "All Interfaces"
            if (!StringUtils.isNullOrEmptyString(interfaceNameFilter) && !"All Interfaces".equals(interfaceNameFilter)) {
                // An interface filter is built only for a named interface on a specific device. An
                // empty name, or the literal "All Interfaces", leaves the interface filter empty,
                // which later means no interface restriction.
                filterInterfaceEntityIds.add(new InterfaceEntityId(deviceSerialFilter, interfaceNameFilter));
            }
        }

        //Filter by flex search string if it contains device filters
        boolean hasDeviceFlexFilter = false;
        // The string is parsed only to learn whether it holds device filter entities. A parse
        // failure is logged and treated as having no device filter, so the report still runs.
        if (!StringUtils.isNullOrEmptyString(flexSearchString)) {
            try {
                FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
                hasDeviceFlexFilter = !flexFilterEntry.getFilterEntities().isEmpty();
            } catch (ConversionException | InvalidFlexExpressionException e) {
                LOGGER.warn("Unable to parse flex search string \"" + flexSearchString + "\"", e);
            }
        }

        // If there were device flex filters then we must resolve devices
        if (hasDeviceFlexFilter) {
            // Device resolution is restricted to the devices already selected, so the flex search
            // can only narrow the set, never widen it.
            deviceSerialsToQuery = flexSearchStringDeviceResolver.resolveDevices(flexSearchString, deviceSerialsToQuery);
        }

        //Filter by flex search string interfaces
        Set<InterfaceEntityId> filterStringInterfaceEntityIds = !StringUtils.isNullOrEmptyString(flexSearchString) ? flexSearchStringDeviceResolver.resolveInterfaces(flexSearchString, deviceSerialsToQuery) : new HashSet<>();

        //Filter to either entities if only one has interfaces or intersection of both
        if (!filterInterfaceEntityIds.isEmpty() && !filterStringInterfaceEntityIds.isEmpty()) {
            // When both sources name interfaces, only interfaces present in both survive. For
            // example, WAN ids {A, B} and flex ids {B, C} leave {B}.
            filterInterfaceEntityIds = CollectionUtils.setIntersection(filterInterfaceEntityIds, filterStringInterfaceEntityIds);
            //clear the device serials if none exist
            if (filterInterfaceEntityIds.isEmpty()) {
                // An empty intersection also empties the device set. Otherwise the capacity loop
                // below would treat an empty interface filter as "all interfaces".
                deviceSerialsToQuery = Collections.emptySet();
            }
        } else if (filterInterfaceEntityIds.isEmpty() && !filterStringInterfaceEntityIds.isEmpty()) {
            // When only the flex search names interfaces, its set becomes the interface filter.
            // When only the first source has ids, they are kept unchanged.
            filterInterfaceEntityIds.addAll(filterStringInterfaceEntityIds);
        }

        // Prepare interface capacity map and resultant filter.
        Map<EntityTag.EntityTagType, ImmutableMap<InterfaceEntityId, Long>> interfaceCapacityMapInKbps = new HashMap<>();
        // Only the requested direction's capacities are loaded. A null direction, or any value
        // other than INPUT or OUTPUT, loads both directions.
        if (interfaceDirection == InterfaceInOutSeparatedDirection.INPUT) {
            interfaceCapacityMapInKbps.put(EntityTag.EntityTagType.INPUT_CAPACITY, capacityService.getAllInputInterfaceCapacityInKbps());
        } else if (interfaceDirection == InterfaceInOutSeparatedDirection.OUTPUT) {
            interfaceCapacityMapInKbps.put(EntityTag.EntityTagType.OUTPUT_CAPACITY, capacityService.getAllOutputInterfaceCapacityInKbps());
        } else {
            // Both maps are loaded here, so each interface can produce one query entry per
            // direction.
            interfaceCapacityMapInKbps.put(EntityTag.EntityTagType.INPUT_CAPACITY, capacityService.getAllInputInterfaceCapacityInKbps());
            interfaceCapacityMapInKbps.put(EntityTag.EntityTagType.OUTPUT_CAPACITY, capacityService.getAllOutputInterfaceCapacityInKbps());
        }

        Map<DeviceSerial, Map<Integer, String>> deviceToIfIndexIfNameMap = new HashMap<>();
        Map<IfIndexDirectionId, Long> ifIndexDirectionIdToCapacityMap = new HashMap<>();
        // Each pass of this loop runs over one direction's capacity map. It builds the two
        // structures the query needs: the ifIndex-to-name map per device, and the capacity per
        // device, ifIndex and direction.
        for (Map.Entry<EntityTag.EntityTagType, ImmutableMap<InterfaceEntityId, Long>> intfCapacityWithDirMapEntry : interfaceCapacityMapInKbps.entrySet()) {
            EntityTag.EntityTagType interfaceCapacityDirection = intfCapacityWithDirMapEntry.getKey();
            ImmutableMap<InterfaceEntityId, Long> interfaceCapacityMap = intfCapacityWithDirMapEntry.getValue();
            for (Map.Entry<InterfaceEntityId, Long> intfCapacityMapEntry : interfaceCapacityMap.entrySet()) {
                InterfaceEntityId interfaceEntityId = intfCapacityMapEntry.getKey();
                // An empty interface filter means no restriction at this step. A non-empty one
                // admits only the listed interfaces.
                if (!filterInterfaceEntityIds.isEmpty() && !filterInterfaceEntityIds.contains(interfaceEntityId)) {
                    // Interface Entity Id not in the selected interface filter list. Skip to the next interface entity Id
                    continue;
                }
                DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
                // Devices are checked after interfaces, so an interface named in the filter on an
                // excluded device is still skipped.
                if (!deviceSerialsToQuery.contains(deviceSerial)) {
                    // Device not in the selected device filter list. Skip the interface.
                    continue;
                }
                String interfaceName = interfaceEntityId.getInterfaceName();
                // Interfaces with no ifIndex, for example ones that are not selected or lack
                // router configuration, are left out of the query entirely.
                Integer ifIndex = getSelectedInterfaceIndex(deviceSerial, interfaceName);
                if (ifIndex != null) {
                    InterfaceDirection direction = interfaceCapacityDirection == EntityTag.EntityTagType.INPUT_CAPACITY ? InterfaceDirection.INPUT : InterfaceDirection.OUTPUT;
                    Long capacity = intfCapacityMapEntry.getValue();
                    // A null capacity or -1 leaves the interface out. Only interfaces with a
                    // usable capacity reach deviceToIfIndexIfNameMap, so only these are queried.
                    if (capacity != null && capacity != -1L) {
                        IfIndexDirectionId ifIndexDirectionId = new IfIndexDirectionId(deviceSerial, ifIndex, direction);
                        ifIndexDirectionIdToCapacityMap.put(ifIndexDirectionId, capacity);
                        // computeIfAbsent creates the per-device map on first use. Adding the same
                        // interface again for the second direction just writes the same name to
                        // the same index.
                        Map<Integer, String> ifIndexToIfNameMap = deviceToIfIndexIfNameMap.computeIfAbsent(deviceSerial, ds -> new HashMap<>());
                        ifIndexToIfNameMap.put(ifIndex, interfaceName);
                    }
                }
            }
        }

        //Filter by business hours
        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = Collections.emptyMap();
        // With NONE the empty map is passed, so no time filter applies to any device. Otherwise
        // each selected device gets a filter for the requested range.
        if (businessHoursRange != BusinessHoursRange.NONE) {
            // INVERT builds the same business-hours filters with inversion turned on.
            boolean invertFilters = businessHoursRange == BusinessHoursRange.INVERT;
            deviceSerialTimeFilterMap = TimeFilterResolverUtils.resolveDevicesToTimeFilters(deviceSerialsToQuery, userName, userAccountManager, historicalDeviceInfoService,
                    userDefinedEntityProperties, configManager, serverBusinessHoursManager, invertFilters, startDate.getTime(), endDate.getTime());
        }
        // These three values are passed unchanged into the query task and its settings.
        boolean handleStartStopRecords = true;
        Integer truncateField = null;
        float invalidDataValue = -1.0f;
        // The dataset types, sort order and settings flag all follow evaluateAboveThreshold. Both
        // the in and out datasets are requested even when only one direction has capacities.
        InterfaceStatsQueryTask queryTask = new InterfaceStatsQueryTask(
                EnumSet.of(
                        evaluateAboveThreshold ? InterfaceStatDatasetType.IN_UTILIZATION_ABOVE_THRESHOLD :
                                InterfaceStatDatasetType.IN_UTILIZATION_UNDER_THRESHOLD,
                        evaluateAboveThreshold ? InterfaceStatDatasetType.OUT_UTILIZATION_ABOVE_THRESHOLD :
                                InterfaceStatDatasetType.OUT_UTILIZATION_UNDER_THRESHOLD
                ),
                EnumSet.of(AggregatedStatType.AVERAGE, AggregatedStatType.PEAK, AggregatedStatType.PERCENTILE_95),
                evaluateAboveThreshold ? InterfaceStatSortBy.UTILIZATION_ABOVE_THRESHOLD :
                        InterfaceStatSortBy.UTILIZATION_UNDER_THRESHOLD,
                1000,
                deviceToIfIndexIfNameMap,
                startDate.getTime(),
                endDate.getTime(),
                handleStartStopRecords,
                binDuration,
                truncateField,
                deviceSerialTimeFilterMap,
                new UtilizationThresholdSettings(
                        ifIndexDirectionIdToCapacityMap,
                        utilizationViolationThresholdPct,
                        violationDurationThreshold,
                        invalidDataValue,
                        evaluateAboveThreshold
                ),
                qosQueryEngine
        );

        // Registering the new task before calling it lets cancel() reach it while it runs. Any
        // task still held from an earlier execution is cancelled first.
        Cancellable<?> existingQueryTask = this.queryTask.getAndSet(queryTask);
        if (existingQueryTask != null) {
            existingQueryTask.cancel();
        }
        try {
            // call() runs synchronously on this thread, and its result is converted straight into
            // the report's Recordset.
            InterfaceDatasetsStatisticsDto<InterfaceDirectionId> interfaceDatasetsStatisticsDto = queryTask.call();
            return convertDtoToRecordset(interfaceDatasetsStatisticsDto);
        } catch (Exception e) {
            // Any exception from the query or the conversion, checked or not, reaches the caller
            // wrapped in a RuntimeException that keeps the original as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        // Rows are keyed by device, interface and direction, matching one record per query result
        // key. The duration columns hold milliseconds and are formatted through
        // ThresholdReportUtils.
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields(DEVICE_SERIAL, InterfaceUtilizationThresholdReport.INTERFACE_NAME, DIRECTION)
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DEVICE_SERIAL).displayName("Device").stringConverter(DeviceSerial::getSerialString).build())
                .addFieldDisplaySchema(CAPACITY, "bps")
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(VIOLATION_DURATION).stringConverter(ThresholdReportUtils::getDurationRoundedMinutesString).build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(TOTAL_TIME).stringConverter(ThresholdReportUtils::getDurationRoundedMinutesString).build())
                .addFieldDisplaySchema(PERCENTAGE_OF_TIME_IN_VIOLATION, "% Time in Violation", "%") // Aligns with calculation below
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(LONGEST_VIOLATION_DURATION).stringConverter(ThresholdReportUtils::getDurationRoundedMinutesString).build())
                .addFieldDisplaySchema(CAPACITY, QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<InterfaceDirection>(DIRECTION).stringConverter(InterfaceUtilizationThresholdReport::getInterfaceDirectionString).build())
                .addFieldDisplaySchema(BIT_RATE_AVG, QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
                .addFieldDisplaySchema(BIT_RATE_PERCENTILE_95, "95th Percentile Bit Rate", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
                .addFieldDisplaySchema(BIT_RATE_PEAK, QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(SITE).type("SiteName").build())
                .build();
        // The parser applies these display schemas to the Recordset produced by
        // convertDtoToRecordset.
        return parser.parse(results);
    }


    /**
     * @return The duration in millis rounding up/down to the nearest minute
     */
    protected static long roundDurationMillisToMinutes(long durationMillis) {
        // For a non-negative input this is the millisecond part past the last whole minute. For
        // example, 90,000 gives 30,000.
        long fractionalMinuteMillis = durationMillis % Duration.ofMinutes(1).toMillis();
        long adjustedMiilis = durationMillis - fractionalMinuteMillis;
        // Exactly half a minute rounds up: 90,000 becomes 120,000, while 89,999 becomes 60,000.
        // For negative input the remainder is negative, so the value is only truncated toward
        // zero, for example -90,000 becomes -60,000.
        if (fractionalMinuteMillis >= HALF_MINUTE_MILLIS) {
            adjustedMiilis += Duration.ofMinutes(1).toMillis();
        }
        return adjustedMiilis;
    }


    /**
     * Used as the DIRECTION column's string converter in parseResults. Any value other than INPUT
     * is shown as "Outbound".
     */
    private static String getInterfaceDirectionString(InterfaceDirection interfaceDirection) {
        ValidationUtils.checkNull(interfaceDirection);
        return interfaceDirection == InterfaceDirection.INPUT ? "Inbound" : "Outbound";
    }

    // Resolves the ifIndex of a selected interface, from the historical interface info when historical devices
    // are shown, otherwise from the device settings and the live router model.
    private Integer getSelectedInterfaceIndex(DeviceSerial deviceSerial, String interfaceName) {
        // Both arguments come from the capacity map keys in execute.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);

        // When historical devices are shown, the historical map's answer is returned directly,
        // including a null for an unknown name.
        if (!serverToNodeSettingsService.getSettings().getHideHistoricalDevices()) {
            InterfaceInfoMap ifInfoMap = historicalDeviceInfoService.getSelectedInterfaceInfoMap(deviceSerial);
            return ifInfoMap.getIndexFromInterfaceName(interfaceName);

        } else {
            // On the live path, the interface must be among the device's selected interface names.
            // The router model and its interface configuration must also be present, otherwise
            // null is returned.
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings != null && deviceSettings.getSelectedInterfaceNames().contains(interfaceName)) {
                RouterMonitorModel routerModel = hierarchyMonitorModel.getRouter(deviceSerial);
                if (routerModel != null && routerModel.getInterfaceConfiguration() != null) {
                    return routerModel.getInterfaceConfiguration().getInterfaceIndex(interfaceName);
                }
            }
        }
        return null;
    }

    /**
     * Public and static, so the same column layout can be created outside an execution. The field
     * names and types here must match the values written in convertDtoToRecordset.
     */
    public static Recordset createNewRecordset() {
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef(INTERFACE_NAME, "string"));
        recordset.addField(new FieldDef(SITE, "string"));
        recordset.addField(new FieldDef(DEVICE_SERIAL, "DeviceSerial"));
        // ServiceProvider and the three bit-rate columns are the only fields built with the extra
        // true argument.
        recordset.addField(new FieldDef(SERVICE_PROVIDER, "string", true));
        recordset.addField(new FieldDef(VIOLATION_DURATION, "long"));
        recordset.addField(new FieldDef(TOTAL_TIME, "long"));
        recordset.addField(new FieldDef(PERCENTAGE_OF_TIME_IN_VIOLATION, "float"));
        recordset.addField(new FieldDef(LONGEST_VIOLATION_DURATION, "long"));
        recordset.addField(new FieldDef(CAPACITY, "long"));
        recordset.addField(new FieldDef(DIRECTION, "InterfaceDirection"));
        recordset.addField(new FieldDef(BIT_RATE_AVG, "float", true));
        recordset.addField(new FieldDef(BIT_RATE_PERCENTILE_95, "float", true));
        recordset.addField(new FieldDef(BIT_RATE_PEAK, "float", true));
        return recordset;
    }

    /**
     * Writes one record for each keyed dataset returned by the query, which is one per interface
     * and direction.
     */
    private Recordset convertDtoToRecordset(InterfaceDatasetsStatisticsDto<InterfaceDirectionId> interfaceDatasetsStatisticsDto) {
        ValidationUtils.checkNull(interfaceDatasetsStatisticsDto);

        Recordset recordset = createNewRecordset();
        // A single appender is reused for every row. Each commit() at the end of the loop closes
        // off one record.
        final RecordWriter summaryWriter = recordset.createAppender();

        // Site names come from user-defined entity properties. The extractor supplies a default
        // when a device has none.
        Extractor<DeviceSerial, String> siteNameExtractor = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);

        // The key carries the interface name that the query took from deviceToIfIndexIfNameMap,
        // along with the device and direction.
        for (KeyedInterfaceDatasetsDto<InterfaceDirectionId> dto : interfaceDatasetsStatisticsDto.getInterfaceDatasets()) {
            InterfaceDirectionId key = dto.getKey();
            DeviceSerial deviceSerial = key.getDeviceSerial();
            String interfaceName = key.getInterfaceName();
            InterfaceDirection interfaceDirection = key.getIfDirection();
            String siteName = siteNameExtractor.extract(deviceSerial);
            InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(interfaceEntityId, userDefinedEntityProperties);

            // Picks the one dataset that matches both the row's direction and the report mode.
            // These are the same four types requested in execute.
            InterfaceDatasetDto<Float> violationDatasetDto = interfaceDirection == InterfaceDirection.INPUT
                ? dto.getDataset(evaluateAboveThreshold ? InterfaceStatDatasetType.IN_UTILIZATION_ABOVE_THRESHOLD :
                InterfaceStatDatasetType.IN_UTILIZATION_UNDER_THRESHOLD)
                : dto.getDataset(evaluateAboveThreshold ? InterfaceStatDatasetType.OUT_UTILIZATION_ABOVE_THRESHOLD :
                InterfaceStatDatasetType.OUT_UTILIZATION_UNDER_THRESHOLD);

            ViolationDurationStats violationDurationStats = violationDatasetDto.getViolationDurationStats();
            Duration totalViolationDuration = violationDurationStats.getTotalDurationInViolation();
            Duration durationWithData = violationDurationStats.getTotalDurationWithData();
            // The percentage uses whole seconds. For example, 900 s in violation out of 3600 s
            // with data gives 25.0. With zero seconds of data the float division yields NaN or
            // Infinity and does not throw.
            float percentOfTimeInViolation = ((float) totalViolationDuration.getSeconds() / durationWithData.getSeconds()) * 100;
            Duration longestViolationDuration = violationDurationStats.getLongestDurationInViolation();

            // Capacity is read from the threshold settings attached to the statistics, choosing
            // the in or out value by the row's direction.
            IfUtilizationThresholdSettings ifUtilizationThresholdSettings = violationDurationStats.getIfUtilizationThresholdSettings();
            long capacity = interfaceDirection == InterfaceDirection.INPUT
                ? ifUtilizationThresholdSettings.getInCapacity()
                : ifUtilizationThresholdSettings.getOutCapacity();

            // The average, 95th percentile and peak are all taken from the same violation dataset
            // that produced the duration statistics.
            Float bitRateAvg = violationDatasetDto.getAverage();
            Float bitRatePercentile95 = violationDatasetDto.getPercentile95();
            Float bitRatePeak = violationDatasetDto.getMax();

            summaryWriter.setFieldValue(INTERFACE_NAME, interfaceName);
            summaryWriter.setFieldValue(SITE, siteName);
            summaryWriter.setFieldValue(DEVICE_SERIAL, deviceSerial);
            summaryWriter.setFieldValue(SERVICE_PROVIDER, serviceProvider);
            // Durations are stored as milliseconds in long fields, which parseResults turns into
            // rounded minute strings.
            summaryWriter.setFieldValue(VIOLATION_DURATION, totalViolationDuration.toMillis());
            summaryWriter.setFieldValue(TOTAL_TIME, durationWithData.toMillis());
            summaryWriter.setFieldValue(PERCENTAGE_OF_TIME_IN_VIOLATION, percentOfTimeInViolation);
            summaryWriter.setFieldValue(LONGEST_VIOLATION_DURATION, longestViolationDuration.toMillis());
            summaryWriter.setFieldValue(CAPACITY, capacity);
            summaryWriter.setFieldValue(DIRECTION, interfaceDirection);
            summaryWriter.setFieldValue(BIT_RATE_AVG, bitRateAvg);
            summaryWriter.setFieldValue(BIT_RATE_PERCENTILE_95, bitRatePercentile95);
            summaryWriter.setFieldValue(BIT_RATE_PEAK, bitRatePeak);
            // Without commit() the values set above would not be appended as a row.
            summaryWriter.commit();
        }

        return recordset;
    }
}
