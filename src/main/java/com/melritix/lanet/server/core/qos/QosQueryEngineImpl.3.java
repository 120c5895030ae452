package com.melritix.lanet.server.core.qos;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassEvent;
import com.melritix.lanet.commons.core.qos.QosDataEvent;
import com.melritix.lanet.commons.core.qos.QosInterfaceErrorData;
import com.melritix.lanet.commons.core.qos.QosInterfaceErrorEvent;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosQueryProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs one QoS dashboard query per call and wraps the rows in the event type matching the query
 * type. Each branch logs its own elapsed time, and a total is logged for the whole call.
 */
public class QosQueryEngineImpl implements QosQueryEngine {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Formats only the time of day on a 12-hour clock with AM/PM, in the default time zone. For
     * example, 13:05:00 is logged as "01:05:00 PM" and the date is dropped, so start and end on
     * different days look the same.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("hh:mm:ss a");

    /**
     * Returns null if any query throws or the type has no branch. The catch below also absorbs the
     * IllegalArgumentException from the default branch. start and end are epoch milliseconds.
     */
    private QosQueryEvent runInterfaceQueries(final String id, final Map<DeviceSerial, Set<Integer>> deviceSerials, final InterfaceDirection direction, QosQueryType queryType, final long start, final long end, final int numResults,
            boolean includeDefaultClass, final Map<DeviceSerial, TimeFilter> timeFilters) {

        QosQueryEvent event = null;
        long perfTotalStartTime = 0L;
        long perfTotalEndTime = 0L;

        // The long is boxed and formatted as epoch milliseconds. The value is only logged and
        // plays no part in the query.
        final String eTime = TIME_FORMATTER.format(end);
        final String sTime = TIME_FORMATTER.format(start);
        LOGGER.info("*** Start: " + sTime + " - End: " + eTime + " ***");
        perfTotalStartTime = System.currentTimeMillis();

        long perfStartTime = 0L;
        long perfEndTime = 0L;

        String perfMsg = "";
        try {
            switch (queryType) {
                case CLASS_BANDWIDTH_BIT_RATE:
                case CLASS_BANDWIDTH_PACKET_RATE:
                    perfMsg = "Querying class bandwidth data...";
                    LOGGER.info(perfMsg);

                    // Only the packet-rate type maps to PACKET_RATE. The other type in this pair
                    // falls through to BIT_RATE.
                    QosClassDataType dataType = (queryType == QosQueryType.CLASS_BANDWIDTH_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE);

                    // The data type goes in the fifth argument, as in the pre-policy case. Unlike
                    // that case, the last flag is true, and the post-policy lists are read from
                    // the results below.
                    final QosClassQueryProperties classBwQueryProperties = new QosClassQueryProperties(true, numResults, includeDefaultClass, null, dataType, true);

                    perfStartTime = System.currentTimeMillis();
                    final QosQueryProperties qosQueryProperties = new QosQueryProperties(direction, classBwQueryProperties, null);
                    // This is the only class branch that uses the combined query. It fills both
                    // the pre-policy and post-policy lists from a single call.
                    final QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti(id, deviceSerials, start, end, qosQueryProperties, true, timeFilters);

                    final QosClassQueryResultsDto results = combinedDto.getQosClassQueryResultsDto();
                    final List<QosClassData> inboundPrePolicyBandwidthData = results.getPrePolicyData(InterfaceDirection.INPUT);
                    final List<QosClassData> inboundPostPolicyBandwidthData = results.getPostPolicyData(InterfaceDirection.INPUT);
                    final List<QosClassData> outboundPrePolicyBandwidthData = results.getPrePolicyData(InterfaceDirection.OUTPUT);
                    final List<QosClassData> outboundPostPolicyBandwidthData = results.getPostPolicyData(InterfaceDirection.OUTPUT);

                    // create the Class event
                    event = new QosClassEvent(new ArrayList<>(inboundPrePolicyBandwidthData), new ArrayList<>(inboundPostPolicyBandwidthData), new ArrayList<>(),
                            new ArrayList<>(outboundPrePolicyBandwidthData), new ArrayList<>(outboundPostPolicyBandwidthData), new ArrayList<>());

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));

                    break;

                case CLASS_DROPS_BIT_RATE:
                case CLASS_DROPS_PACKET_RATE:
                    perfMsg = "Querying class drops data...";
                    LOGGER.info(perfMsg);

                    // dataType is declared in the bandwidth case. Switch scope lets later cases
                    // reuse the name, but each case must assign it before reading it.
                    dataType = (queryType == QosQueryType.CLASS_DROPS_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE);

                    // Here the data type goes in the fourth argument and the fifth is null, the
                    // reverse of the pre-policy case. Only the dropped lists are read afterwards.
                    final QosClassQueryProperties classBwQueryProperties2 = new QosClassQueryProperties(true, numResults, includeDefaultClass, dataType, null, false);

                    perfStartTime = System.currentTimeMillis();
                    final QosClassQueryResultsDto results2 = queryHistoricalClassData3(id, deviceSerials, direction, start, end, classBwQueryProperties2, timeFilters);
                    final List<QosClassData> inboundDroppedBandwidthData = results2.getDroppedData(InterfaceDirection.INPUT);
                    final List<QosClassData> outboundDroppedBandwidthData = results2.getDroppedData(InterfaceDirection.OUTPUT);

                    // create the QoS class data event
                    event = new QosClassEvent(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(inboundDroppedBandwidthData), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(outboundDroppedBandwidthData));

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case CLASS_PRE_POLICY_BIT_RATE:
                case CLASS_PRE_POLICY_PACKET_RATE:
                    perfMsg = "Querying class pre policy bandwidth data...";
                    LOGGER.info(perfMsg);

                    dataType = (queryType == QosQueryType.CLASS_PRE_POLICY_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE);

                    final QosClassQueryProperties classBwQueryProperties3 = new QosClassQueryProperties(true, numResults, includeDefaultClass, null, dataType, false);

                    perfStartTime = System.currentTimeMillis();
                    final QosClassQueryResultsDto results3 = queryHistoricalClassData3(id, deviceSerials, direction, start, end, classBwQueryProperties3, timeFilters);
                    final List<QosClassData> inboundPrePolicyBandwidthData3 = results3.getPrePolicyData(InterfaceDirection.INPUT);
                    final List<QosClassData> outboundPrePolicyBandwidthData3 = results3.getPrePolicyData(InterfaceDirection.OUTPUT);

                    // create the QoS class data event
                    event = new QosClassEvent(new ArrayList<>(inboundPrePolicyBandwidthData3), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(outboundPrePolicyBandwidthData3), new ArrayList<>(), new ArrayList<>());

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                // Only a bit-rate branch exists for post-policy data. Both data-type arguments are
                // null and the post-policy flag is true.
                case CLASS_POST_POLICY_BIT_RATE:
                    perfMsg = "Querying class post policy bandwidth data...";
                    LOGGER.info(perfMsg);

                    final QosClassQueryProperties classBwQueryProperties4 = new QosClassQueryProperties(true, numResults, includeDefaultClass, null, null, true);

                    perfStartTime = System.currentTimeMillis();
                    final QosClassQueryResultsDto results4 = queryHistoricalClassData3(id, deviceSerials, direction, start, end, classBwQueryProperties4, timeFilters);
                    final List<QosClassData> inboundPostPolicyBandwidthData4 = results4.getPostPolicyData(InterfaceDirection.INPUT);
                    final List<QosClassData> outboundPostPolicyBandwidthData4 = results4.getPostPolicyData(InterfaceDirection.OUTPUT);

                    // create the QoS class event
                    event = new QosClassEvent(new ArrayList<>(), new ArrayList<>(inboundPostPolicyBandwidthData4), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(outboundPostPolicyBandwidthData4), new ArrayList<>());

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case INTERFACE_BANDWIDTH:
                    // combined call for interface stats
                    perfMsg = "Querying interface bandwidth data...";
                    LOGGER.info(perfMsg);

                    perfStartTime = System.currentTimeMillis();

                    // The same usage properties are built for every interface query. start and end
                    // are passed both here and to the combined query.
                    final DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(false, start, end, false, false, false);
                    final DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(direction, true, true, // query
                                                                                                                                               // bandwidth
                                                                                                                                               // data
                            false, false);
                    final DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                    final DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti(id, deviceSerials, start, end, deviceQueryProperties, true, timeFilters);

                    // Copied into a list of the supertype so processData can sort and trim it and
                    // split it by direction.
                    final List<QosQueryData> interfaceBandwidthData = new ArrayList<>(resultsDto.getDeviceInterfaceQueryResultsDto().getInterfaceBandwidthData());

                    event = processData(QosQueryType.INTERFACE_BANDWIDTH, interfaceBandwidthData, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));

                    break;

                case INTERFACE_DROPS:
                    // combined call for interface stats
                    perfMsg = "Querying interface drops data...";
                    LOGGER.info(perfMsg);

                    perfStartTime = System.currentTimeMillis();

                    final DeviceUsageQueryProperties usageQueryProperties2 = new DeviceUsageQueryProperties(false, start, end, false, false, false);
                    // Of the last three flags, only the one for the list read below is set:
                    // bandwidth, drops, or errors, in that order.
                    final DeviceInterfaceQueryProperties interfaceQueryProperties2 = new DeviceInterfaceQueryProperties(direction, true, false, true, // query
                                                                                                                                                     // drops
                                                                                                                                                     // data
                            false);
                    final DeviceCombinedQueryProperties deviceQueryProperties2 = new DeviceCombinedQueryProperties(usageQueryProperties2, interfaceQueryProperties2);

                    final DeviceCombinedQueryResultsDto resultsDto2 = queryDeviceCombinedDataMulti(id, deviceSerials, start, end, deviceQueryProperties2, true, timeFilters);

                    final List<QosQueryData> interfaceDropsData = new ArrayList<>(resultsDto2.getDeviceInterfaceQueryResultsDto().getInterfaceDropsData());

                    event = processData(QosQueryType.INTERFACE_DROPS, interfaceDropsData, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case NBAR:
                    // combined call for nbar stats
                    perfMsg = "Querying nbar data...";
                    LOGGER.info(perfMsg);

                    perfStartTime = System.currentTimeMillis();

                    final QosNbarQueryProperties nbarQueryProperties = new QosNbarQueryProperties(true, numResults);
                    final QosQueryProperties qosQueryProperties4 = new QosQueryProperties(direction, null, nbarQueryProperties);
                    // Input and output NBAR rows are merged into one list here. processData then
                    // splits them by direction again.
                    final QosCombinedQueryResultsDto combinedDto2 = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties4, true, timeFilters);

                    final List<QosQueryData> nbarQueryResults = new ArrayList<>();
                    final QosNbarQueryResultsDto nbarDto = combinedDto2.getQosNbarQueryResultsDto();
                    nbarQueryResults.addAll(nbarDto.getNbarData(InterfaceDirection.INPUT));
                    nbarQueryResults.addAll(nbarDto.getNbarData(InterfaceDirection.OUTPUT));

                    event = processData(QosQueryType.NBAR, nbarQueryResults, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case INTERFACE_ERROR:
                    perfMsg = "Querying interface error data...";
                    LOGGER.info(perfMsg);

                    perfStartTime = System.currentTimeMillis();

                    final DeviceUsageQueryProperties usageQueryProperties3 = new DeviceUsageQueryProperties(false, start, end, false, false, false);
                    final DeviceInterfaceQueryProperties interfaceQueryProperties3 = new DeviceInterfaceQueryProperties(direction, true, false, false,
                            true); // query error data
                    final DeviceCombinedQueryProperties deviceQueryProperties3 = new DeviceCombinedQueryProperties(usageQueryProperties3, interfaceQueryProperties3);

                    final DeviceCombinedQueryResultsDto resultsDto3 = queryDeviceCombinedDataMulti(id, deviceSerials, start, end, deviceQueryProperties3, true, timeFilters);

                    // Error data skips processData, so it is neither sorted nor trimmed to
                    // numResults.
                    final List<QosInterfaceErrorData> interfaceErrorData = new ArrayList<>(resultsDto3.getDeviceInterfaceQueryResultsDto().getInterfaceErrorData());

                    event = new QosInterfaceErrorEvent(QosQueryType.INTERFACE_ERROR, interfaceErrorData);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + queryType);
            }
        } catch (final Exception e) {
            // Swallowing the exception leaves event as null, or as the value assigned before the
            // failure. The total time is still logged.
            LOGGER.error("Exception occurred...", e);
        }

        perfTotalEndTime = System.currentTimeMillis();
        LOGGER.info("*** Total query time: " + (perfTotalEndTime - perfTotalStartTime) + " ms ***");

        return event;
    }

    /**
     * Gives every device an empty interface set. A serial that appears twice in the list yields a
     * single entry, and an empty list yields an empty map.
     */
    private Map<DeviceSerial, Set<Integer>> getDeviceInterfaceMapForDevices(final List<DeviceSerial> deviceSerials) {
        final Map<DeviceSerial, Set<Integer>> deviceInterfaceMap = new HashMap<>();
        for (final DeviceSerial serial : deviceSerials) {
            deviceInterfaceMap.put(serial, new HashSet<Integer>());
        }

        return deviceInterfaceMap;
    }

    /**
     * Turns raw rows into an event. Usage and interface data are sorted and built using
     * numResults, while the timeseries data passes through as given. Types without a branch throw
     * IllegalArgumentException.
     */
    private QosQueryEvent processData(final QosQueryType queryType, final List<QosQueryData> data, final int numResults) {
        ValidationUtils.checkNull(data);

        switch (queryType) {
            case CPU_USAGE:
            case MEMORY_USAGE:
                final List<QosQueryData> usageData = createSortedDeviceDataList(data, queryType, numResults);
                return new QosUsageEvent(queryType, usageData);

            case CPU_MEMORY_USAGE_TIMESERIES:
                return new QosUsageEvent(queryType, data);

            case INTERFACE_BANDWIDTH:
            case INTERFACE_DROPS:
                // The same mixed list feeds both helpers, one building the ingress list and one
                // the egress list, so each direction is built from the full input.
                final List<QosQueryData> interfaceDataIn = createdSortedIngressDataList(data, numResults);
                final List<QosQueryData> interfaceDataOut = createdSortedEgressDataList(data, numResults);
                return new QosDataEvent(queryType, interfaceDataIn, interfaceDataOut);

            case NBAR:
                // Each direction is built separately with the same numResults, so the two lists
                // are sized independently.
                final List<QosQueryData> nbarDataIn = createSortedNbarDataList(data, InterfaceDirection.INPUT, numResults);
                final List<QosQueryData> nbarDataOut = createSortedNbarDataList(data, InterfaceDirection.OUTPUT, numResults);
                return new QosDataEvent(QosQueryType.NBAR, nbarDataIn, nbarDataOut);

            default:
                throw new IllegalArgumentException("Invalid type: " + queryType);
        }
    }

}
