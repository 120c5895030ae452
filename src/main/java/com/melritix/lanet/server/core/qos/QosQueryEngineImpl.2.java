package com.melritix.lanet.server.core.qos;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineUtils;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryProperties;
import com.melritix.lanet.server.core.tech.snmp.store.util.SnmpFilterUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs QoS report queries for device-level (CPU and memory) and interface-level types, selecting
 * devices by serial, flex search or viewable set.
 */
public class QosQueryEngineImpl implements QosQueryEngine {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * 12-hour clock with AM/PM and no date, e.g. 13:05:09 is logged as "01:05:09 PM".
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("hh:mm:ss a");

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Query ids; wrapped as a synchronized set so concurrent queries can update it.
     */
    private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<>());

    @Override
    public QosQueryEvent getReportDataQuery(final String id,
                                            final String deviceSerial,
                                            final String flexSearchString,
                                            final Set<DeviceSerial> viewableDeviceSerials,
                                            final InterfaceDirection direction,
                                            final QosQueryType queryType,
                                            final long start,
                                            final long end,
                                            final int numResults,
                                            final boolean includeDefaultClass,
                                            final Map<DeviceSerial, TimeFilter> timeFilters,
                                            final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
        QosQueryEvent returnedEvent = null;

        // A false acquire means shutdown has begun, so no query runs and the caller gets null;
        // release is paired only with a successful acquire.
        if (shutdown.acquire()) {
            // Copy of the viewable serials; it stays null when unrestricted, and that null is also
            // what the flex resolver receives.
            Set<DeviceSerial> localViewableDeviceSerials = null;
            if (viewableDeviceSerials != null) {
                localViewableDeviceSerials = new HashSet<>(viewableDeviceSerials);
            }
            final List<DeviceSerial> deviceSerialsToQueryFor = new ArrayList<>();
            // A null viewable set means no restriction, so every historical device is queried; an
            // empty set queries nothing.
            if (viewableDeviceSerials == null) {
                deviceSerialsToQueryFor.addAll(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
            } else {
                deviceSerialsToQueryFor.addAll(localViewableDeviceSerials);
            }
            // An explicit device serial wins over the flex search string, and the flex string wins
            // over querying every device.
            if (deviceSerial != null && !deviceSerial.isEmpty()) {
                DeviceSerial deviceSerialInstance = new DeviceSerial(deviceSerial);
                // A mutable list is needed because it may be cleared just below.
                final List<DeviceSerial> singleDeviceSerial = new ArrayList<>(Collections.singletonList(deviceSerialInstance));
                // A serial outside the viewable set yields an empty list instead of an error; with
                // no viewable set, any serial is accepted.
                if (viewableDeviceSerials != null && !viewableDeviceSerials.contains(deviceSerialInstance)) {
                    singleDeviceSerial.clear();
                }
                returnedEvent = executeReportDataQuery(id,
                        singleDeviceSerial,
                        direction,
                        queryType,
                        start,
                        end,
                        numResults,
                        includeDefaultClass,
                        timeFilters,
                        deviceSerialToTimeRanges);
            } else if (flexSearchString != null && !flexSearchString.isEmpty()) {
                // Flex entities are resolved against the viewable serials, or unrestricted when
                // those are null.
                returnedEvent = executeReportDataQuery(id,
                        direction,
                        queryType,
                        start,
                        end,
                        numResults,
                        includeDefaultClass,
                        flexSearchStringDeviceResolver.getFlexFilterEntities(flexSearchString, localViewableDeviceSerials),
                        timeFilters,
                        deviceSerialToTimeRanges);
            } else {
                returnedEvent = executeReportDataQuery(id,
                        deviceSerialsToQueryFor,
                        direction,
                        queryType,
                        start,
                        end,
                        numResults,
                        includeDefaultClass,
                        timeFilters,
                        deviceSerialToTimeRanges);
            }
            // The id is removed once the query returns, whatever the result, so a finished id
            // leaves no entry behind.
            cancelSet.remove(id);
            shutdown.release();
        }

        return returnedEvent;
    }

    /**
     * Overload without time filters or time ranges; both are passed on as null.
     */
    @Override
    public QosQueryEvent getReportDataQuery(final String id,
                                            final String deviceSerial,
                                            final String flexSearchString,
                                            final Set<DeviceSerial> viewableDeviceSerials,
                                            final InterfaceDirection direction,
                                            final QosQueryType queryType,
                                            final long start,
                                            final long end,
                                            final int numResults,
                                            final boolean includeDefaultClass) {
        return getReportDataQuery(id,
                deviceSerial,
                flexSearchString,
                viewableDeviceSerials,
                direction,
                queryType,
                start,
                end,
                numResults,
                includeDefaultClass,
                null,
                null);
    }

    /**
     * Unsupported query types return null here, while the flex-search variant throws
     * IllegalArgumentException for the same input.
     */
    private QosQueryEvent executeReportDataQuery(final String id,
                                                 final List<DeviceSerial> deviceSerials,
                                                 final InterfaceDirection direction,
                                                 final QosQueryType queryType,
                                                 final long start,
                                                 final long end,
                                                 final int numResults,
                                                 final boolean includeDefaultClass,
                                                 final Map<DeviceSerial, TimeFilter> timeFilters,
                                                 final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
        switch (queryType) {
            case CPU_USAGE:
            case MEMORY_USAGE:
            case CPU_MEMORY_USAGE_TIMESERIES:
                return runDeviceQueries(id, deviceSerials, direction, queryType, start, end, numResults,
                        timeFilters, deviceSerialToTimeRanges);
            case CLASS_BANDWIDTH_BIT_RATE:
            case CLASS_BANDWIDTH_PACKET_RATE:
            case CLASS_DROPS_BIT_RATE:
            case CLASS_DROPS_PACKET_RATE:
            case CLASS_PRE_POLICY_BIT_RATE:
            case CLASS_PRE_POLICY_PACKET_RATE:
            case CLASS_POST_POLICY_BIT_RATE:
            case INTERFACE_BANDWIDTH:
            case INTERFACE_DROPS:
            case NBAR:
            case INTERFACE_ERROR:
                // Interface query types need each device's interface indexes, not just its serial.
                final Map<DeviceSerial, Set<Integer>> deviceInterfaceMap = getDeviceInterfaceMapForDevices(deviceSerials);
                return runInterfaceQueries(id, deviceInterfaceMap, direction, queryType, start, end, numResults,
                        includeDefaultClass, timeFilters);
            default:
                return null;
        }
    }

    /**
     * Unsupported query types throw IllegalArgumentException here, unlike the serial-list variant,
     * which returns null.
     */
    private QosQueryEvent executeReportDataQuery(final String id,
                                                 final InterfaceDirection direction,
                                                 final QosQueryType queryType,
                                                 final long start,
                                                 final long end,
                                                 final int numResults,
                                                 final boolean includeDefaultClass,
                                                 final List<FlexFilterEntity> flexFilterEntities,
                                                 final Map<DeviceSerial, TimeFilter> timeFilters,
                                                 final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges)
            throws IllegalArgumentException {
        switch (queryType) {
            case CPU_USAGE:
            case MEMORY_USAGE:
                // CPU and memory usage only consider device serials
                final List<DeviceSerial> deviceSerials = new ArrayList<>(
                        flexSearchStringDeviceResolver.getDeviceSerialsFromFlexFilterEntries(flexFilterEntities));
                return runDeviceQueries(id, deviceSerials, direction, queryType, start, end, numResults,
                        timeFilters, deviceSerialToTimeRanges);
            // Resolved the same way as CPU and memory usage: only the device serials in the flex
            // entries are used.
            case CPU_MEMORY_USAGE_TIMESERIES:
                final List<DeviceSerial> cpuMemoryDeviceSerials = new ArrayList<>(
                        flexSearchStringDeviceResolver.getDeviceSerialsFromFlexFilterEntries(flexFilterEntities));
                return runDeviceQueries(id, cpuMemoryDeviceSerials, direction, queryType, start, end, numResults,
                        timeFilters, deviceSerialToTimeRanges);
            case CLASS_BANDWIDTH_BIT_RATE:
            case CLASS_BANDWIDTH_PACKET_RATE:
            case CLASS_DROPS_BIT_RATE:
            case CLASS_DROPS_PACKET_RATE:
            case CLASS_PRE_POLICY_BIT_RATE:
            case CLASS_PRE_POLICY_PACKET_RATE:
            case CLASS_POST_POLICY_BIT_RATE:
            case INTERFACE_BANDWIDTH:
            case INTERFACE_DROPS:
            case NBAR:
            case INTERFACE_ERROR:
                // Devices and their interface indexes come from the flex entries, resolved through
                // the historical device info.
                final Map<DeviceSerial, Set<Integer>> deviceInterfaceMap =
                        SnmpFilterUtils.getDeviceInterfaceMapFromFlexFilterEntries(historicalDeviceInfoService, flexFilterEntities);
                return runInterfaceQueries(id, deviceInterfaceMap, direction, queryType, start, end, numResults,
                        includeDefaultClass, timeFilters);
            default:
                throw new IllegalArgumentException(queryType + " is not supported");
        }
    }

    /**
     * Example: "Querying CPU usage data..." with 1000 and 1250 gives "Querying CPU usage data...
     * completed in 250 ms."
     */
    private static String getPerfMsg(final String perfMsg, final long perfStart, final long perfEnd) {
        return perfMsg + " completed in " + (perfEnd - perfStart) + " ms.";
    }

    /**
     * Any exception, including the invalid-type one thrown below, is logged and swallowed, so
     * callers see null rather than an error.
     */
    private QosQueryEvent runDeviceQueries(final String id,
                                           final List<DeviceSerial> deviceSerials,
                                           final InterfaceDirection direction,
                                           final QosQueryType queryType,
                                           final long start,
                                           final long end,
                                           final int numResults,
                                           final Map<DeviceSerial, TimeFilter> timeFilters,
                                           final Map<Pair<Long, Long>, Collection<DeviceSerial>> allTimeRangesToSerials) {
        // Stays null if the switch throws before a branch assigns it.
        QosQueryEvent returnedEvent = null;
        long perfTotalStartTime = 0;
        long perfTotalEndTime = 0;

        // start and end are epoch milliseconds; only the time of day is logged, so ranges spanning
        // days show no date.
        final String eTime = TIME_FORMATTER.format(end);
        final String sTime = TIME_FORMATTER.format(start);
        LOGGER.info("*** Start: " + sTime + " - End: " + eTime + " ***");
        perfTotalStartTime = System.currentTimeMillis();

        long perfStartTime = 0;
        long perfEndTime = 0;
        String perfMsg = "";

        try {
            switch (queryType) {
                case CPU_USAGE:
                    perfMsg = "Querying CPU usage data...";
                    LOGGER.info(perfMsg);
                    perfStartTime = System.currentTimeMillis();

                    final Set<DeviceSerial> remainingSerialsForNode = new HashSet<>();
                    remainingSerialsForNode.addAll(deviceSerials);

                    // Limits the time-range map to the requested devices and the start-end window
                    // before querying.
                    final Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeToSerials =
                            QosQueryEngineUtils.reduceMapToOnlyNodeDevices(allTimeRangesToSerials, deviceSerials, start, end);

                    final Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults =
                            queryDeviceCombinedDataMultipleSearches(id, timeRangeToSerials, timeFilters, false, true);

                    final DeviceCombinedQueryResultsDto resultsDto = processDeviceCombinedDataMulti(allResults);
                    final List<QosQueryData> cpuUsageData = new ArrayList<>(resultsDto.getDeviceUsageQueryResultsDto().getCpuUsageData());

                    returnedEvent = processData(QosQueryType.CPU_USAGE, cpuUsageData, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;
                case MEMORY_USAGE:
                    perfMsg = "Querying memory usage data...";
                    LOGGER.info(perfMsg);
                    perfStartTime = System.currentTimeMillis();

                    final Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeToSerials2 =
                            QosQueryEngineUtils.reduceMapToOnlyNodeDevices(allTimeRangesToSerials, deviceSerials, start, end);

                    // Same flow as the CPU branch, except that the two boolean arguments are
                    // swapped and the memory list is read.
                    final Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults2 =
                            queryDeviceCombinedDataMultipleSearches(id, timeRangeToSerials2, timeFilters, true, false);

                    final DeviceCombinedQueryResultsDto resultsDto2 = processDeviceCombinedDataMulti(allResults2);
                    final List<QosQueryData> memoryUsageData = new ArrayList<>(resultsDto2.getDeviceUsageQueryResultsDto().getMemoryUsageData());

                    returnedEvent = processData(QosQueryType.MEMORY_USAGE, memoryUsageData, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;
                case CPU_MEMORY_USAGE_TIMESERIES:
                    perfMsg = "Querying cpu and memory usage data...";
                    LOGGER.info(perfMsg);
                    perfStartTime = System.currentTimeMillis();
                    // Queries the whole start-end window in one combined call; this branch reads
                    // timeFilters but not the time-range map.
                    final DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(true, start,
                            end, true, true, true);
                    // All interface flags are false, so only usage data is requested for the
                    // timeseries.
                    final DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(
                            direction, false, false, false, false);
                    final DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(
                            usageQueryProperties, interfaceQueryProperties);
                    final DeviceCombinedQueryResultsDto resultsDto3 = queryDeviceCombinedDataMulti(id, deviceSerials, start, end,
                            deviceQueryProperties, true, timeFilters);
                    final List<QosQueryData> cpuMemoryUsageData = new ArrayList<>(
                            resultsDto3.getDeviceUsageQueryResultsDto().getQosCpuMemoryTimeseriesData());
                    returnedEvent = processData(QosQueryType.CPU_MEMORY_USAGE_TIMESERIES, cpuMemoryUsageData, numResults);
                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + queryType);
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred...", e);
        }

        // Total time is logged even when the query failed and null is returned.
        perfTotalEndTime = System.currentTimeMillis();
        LOGGER.info("*** Total query time: " + (perfTotalEndTime - perfTotalStartTime) + " ms ***");

        return returnedEvent;
    }

}
