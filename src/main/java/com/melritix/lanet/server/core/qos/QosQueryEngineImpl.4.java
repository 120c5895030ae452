package com.melritix.lanet.server.core.qos;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosDataEvent;
import com.melritix.lanet.commons.core.qos.QosInterfaceData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs one periodic query per QosQueryType on a shared scheduler, keeps the newest successful
 * result per type in a volatile cache field and passes each result, or each DataAccessException,
 * to the matching change notifier.
 */
public class QosQueryEngineImpl implements QosQueryEngine {

    private final SdfConfigManager configManager;

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * All query types share this single thread, so the process methods and cache writes never run
     * concurrently with each other.
     */
    private final ScheduledExecutorService scheduler = ThreadManagement.createScheduledExecutorService(1, "QosQueryEngineScheduler");

    /**
     * These are written on the scheduler thread. volatile makes a thread reading a cache see the
     * latest fully assigned event.
     */
    private volatile QosQueryEvent cachedInterfaceBandwidthEvent;
    private volatile QosQueryEvent cachedCpuUsageEvent;
    private volatile QosQueryEvent cachedMemoryUsageEvent;
    private volatile QosQueryEvent cachedInterfaceDropsEvent;
    private volatile QosQueryEvent cachedNbarEvent;
    /**
     * EnumMap is not thread-safe on its own; the wrapper makes each single call synchronized.
     */
    private final Map<QosQueryType, ScheduledFuture<?>> futuresMap = Collections.synchronizedMap(new EnumMap<QosQueryType, ScheduledFuture<?>>(QosQueryType.class));

    private void startScheduledQuery(final QosQueryType queryType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The body runs only when acquire() returns true. release() sits in finally so
                // every successful acquire is matched even when the query or the processing
                // throws.
                if (shutdown.acquire()) {
                    try {
                        // Serials are read on every run, so devices added or removed are picked up
                        // at the next tick.
                        List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
                        List<QosQueryData> data = querySampleBase(deviceSerials, queryType);
                        processData(queryType, data);
                    } catch (DataAccessException e) {
                        processException(e);
                    } finally {
                        shutdown.release();
                    }
                }
            }

            //Query sample base (defined with the QosQueryType)
            private List<QosQueryData> querySampleBase(List<DeviceSerial> deviceSerials, QosQueryType queryType) throws DataAccessException {
                long end = System.currentTimeMillis();
                // The query window is the last 30 minutes: 1800000 ms = 30 × 60 × 1000, ending at
                // the time this run starts.
                long start = end - 1800000L;

                switch (queryType) {
                    case CPU_USAGE: {
                        DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(true, start, end, false, true, false); //Only get CPU usage
                        DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(null, false, false, false, false); //Don't get anything for interface properties
                        DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                        DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti("", deviceSerials, start, end, deviceQueryProperties, true, null);
                        // The copy widens the element type to QosQueryData and gives a list that
                        // the later sort may reorder in place.
                        return new ArrayList<QosQueryData>(resultsDto.getDeviceUsageQueryResultsDto().getCpuUsageData());
                    }
                    case MEMORY_USAGE: {
                        DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(true, start, end, true, false, false); //Only get Memory usage
                        DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(null, false, false, false, false); //Don't get anything for interface properties
                        DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                        DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti("", deviceSerials, start, end, deviceQueryProperties, true, null);
                        return new ArrayList<QosQueryData>(resultsDto.getDeviceUsageQueryResultsDto().getMemoryUsageData());
                    }
                    case CLASS_BANDWIDTH_BIT_RATE:
                    case CLASS_BANDWIDTH_PACKET_RATE: {
                        List<QosQueryData> results = new ArrayList<>();
                        // Only the packet-rate type selects PACKET_RATE; every other case here
                        // uses BIT_RATE.
                        QosClassDataType dataType = queryType == QosQueryType.CLASS_BANDWIDTH_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE;
                        QosClassQueryProperties classBwQueryProperties = new QosClassQueryProperties(true, 11, true, null, dataType, true);
                        QosQueryProperties qosQueryProperties = new QosQueryProperties(null, classBwQueryProperties, null);

                        QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties, true, null);
                        QosClassQueryResultsDto resultDto = combinedDto.getQosClassQueryResultsDto();

                        // The result order is output pre-policy, output post-policy, input
                        // pre-policy, then input post-policy.
                        results.addAll(resultDto.getPrePolicyData(InterfaceDirection.OUTPUT));
                        results.addAll(resultDto.getPostPolicyData(InterfaceDirection.OUTPUT));
                        results.addAll(resultDto.getPrePolicyData(InterfaceDirection.INPUT));
                        results.addAll(resultDto.getPostPolicyData(InterfaceDirection.INPUT));

                        return results;
                    }
                    case CLASS_PRE_POLICY_BIT_RATE:
                    case CLASS_PRE_POLICY_PACKET_RATE: {
                        List<QosQueryData> results = new ArrayList<>();
                        QosClassDataType dataType = queryType == QosQueryType.CLASS_PRE_POLICY_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE;
                        // These arguments differ from the combined-bandwidth case only in the
                        // final false, and only pre-policy lists are read below.
                        QosClassQueryProperties classBwQueryProperties = new QosClassQueryProperties(true, 11, true, null, dataType, false);
                        QosQueryProperties qosQueryProperties = new QosQueryProperties(null, classBwQueryProperties, null);

                        QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties, true, null);
                        QosClassQueryResultsDto resultDto = combinedDto.getQosClassQueryResultsDto();

                        results.addAll(resultDto.getPrePolicyData(InterfaceDirection.OUTPUT));
                        results.addAll(resultDto.getPrePolicyData(InterfaceDirection.INPUT));

                        return results;
                    }
                    case CLASS_POST_POLICY_BIT_RATE: {
                        List<QosQueryData> results = new ArrayList<>();
                        // The data type is passed as null, and only post-policy lists are read
                        // below, output first.
                        QosClassQueryProperties classBwQueryProperties = new QosClassQueryProperties(true, 11, true, null, null, true);
                        QosQueryProperties qosQueryProperties = new QosQueryProperties(null, classBwQueryProperties, null);

                        QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties, true, null);
                        QosClassQueryResultsDto resultDto = combinedDto.getQosClassQueryResultsDto();

                        results.addAll(resultDto.getPostPolicyData(InterfaceDirection.OUTPUT));
                        results.addAll(resultDto.getPostPolicyData(InterfaceDirection.INPUT));

                        return results;
                    }
                    case INTERFACE_BANDWIDTH: {
                        DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(false, start, end, false, false, false); //Don't get anything for device usage
                        DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(null, true, true, false, false); //Only get interface bandwidth data
                        DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                        DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti("", deviceSerials, start, end, deviceQueryProperties, true, null);
                        return new ArrayList<QosQueryData>(resultsDto.getDeviceInterfaceQueryResultsDto().getInterfaceBandwidthData());
                    }
                    case INTERFACE_DROPS: {
                        DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(false, start, end, false, false, false); //Don't get anything for device usage
                        DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(null, true, false, true, false); //Only get interface drops data
                        DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                        DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti("", deviceSerials, start, end, deviceQueryProperties, true, null);
                        return new ArrayList<QosQueryData>(resultsDto.getDeviceInterfaceQueryResultsDto().getInterfaceDropsData());
                    }
                    case NBAR: {
                        List<QosQueryData> results = new ArrayList<>();
                        QosClassQueryProperties classQueryProperties = new QosClassQueryProperties(false, 11, false, null, null, false);
                        QosNbarQueryProperties nbarQueryProperties = new QosNbarQueryProperties(true, 20);
                        QosQueryProperties qosQueryProperties = new QosQueryProperties(null, classQueryProperties, nbarQueryProperties);

                        QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties, true, null);
                        QosNbarQueryResultsDto nbarDto = combinedDto.getQosNbarQueryResultsDto();

                        // Input entries come before output entries. processNbarData splits them by
                        // direction again, so this order does not carry through.
                        results.addAll(nbarDto.getNbarData(InterfaceDirection.INPUT));
                        results.addAll(nbarDto.getNbarData(InterfaceDirection.OUTPUT));

                        return results;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }

            // The error goes to the same notifier as the success path, but no cached field is
            // touched, so the cache still holds the last successful event for this type.
            private void processException(DataAccessException e) {
                QosQueryEvent event = new QosDataEvent(e);

                switch (queryType) {
                    case CPU_USAGE:
                        cpuUsageChanged(event);
                        break;
                    case MEMORY_USAGE:
                        memoryUsageChanged(event);
                        break;
                    case INTERFACE_BANDWIDTH:
                        bandwidthChanged(event);
                        break;
                    case INTERFACE_DROPS:
                        interfaceDropsChanged(event);
                        break;
                    case NBAR:
                        nbarInfoChanged(event);
                        break;
                    // Types without a notifier here end up in this branch, and the
                    // IllegalArgumentException leaves run() uncaught.
                    default:
                        throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }

            private void processData(QosQueryType queryType, List<QosQueryData> data) {
                switch (queryType) {
                    case CPU_USAGE:
                        processCpuUsageData(data);
                        break;
                    case MEMORY_USAGE:
                        processMemoryUsageData(data);
                        break;
                    case INTERFACE_BANDWIDTH:
                        processInterfaceBandwidthData(data);
                        break;
                    case INTERFACE_DROPS:
                        processInterfaceDropsData(data);
                        break;
                    case NBAR:
                        processNbarData(data);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }
        };

        // The first run starts at once, then every 60 s. With fixed rate and one scheduler thread,
        // a run longer than 60 s delays the next run; runs never overlap. Any exception other than
        // DataAccessException escapes run(), and the executor then stops all later runs of this
        // task. put does not cancel a future already stored for the same type.
        futuresMap.put(queryType, scheduler.scheduleAtFixedRate(task, 0, 60L, TimeUnit.SECONDS));
    }

    private static List<QosQueryData> createdSortedIngressDataList(List<QosQueryData> data) {
        return createdSortedIngressDataList(data, 10);
    }

    /**
     * Sorts the caller's list in place, then returns a copy of at most numResults entries. For
     * example, 25 entries give the top 10 and 7 entries give all 7; numResults 0 gives an empty
     * list. Every element must be a QosInterfaceData or the comparator throws ClassCastException.
     */
    private static List<QosQueryData> createdSortedIngressDataList(List<QosQueryData> data, int numResults) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNegative(numResults);
        //Sort descending
        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData result1, QosQueryData result2) {
                // Arguments are swapped for descending order. Float.compare ranks NaN above every
                // number, so NaN values sort first.
                return Float.compare(((QosInterfaceData) result2).getDataIn(), ((QosInterfaceData) result1).getDataIn());
            }
        });

        if (data.size() < numResults) {
            return new ArrayList<>(data);
        } else {
            return new ArrayList<>(data.subList(0, numResults));
        }
    }

    private static List<QosQueryData> createdSortedEgressDataList(List<QosQueryData> data) {
        return createdSortedEgressDataList(data, 10);
    }

    private static List<QosQueryData> createdSortedEgressDataList(List<QosQueryData> data, int numResults) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNegative(numResults);
        //Sort descending
        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData result1, QosQueryData result2) {
                return Float.compare(((QosInterfaceData) result2).getDataOut(), ((QosInterfaceData) result1).getDataOut());
            }
        });

        if (data.size() < numResults) {
            return new ArrayList<>(data);
        } else {
            return new ArrayList<>(data.subList(0, numResults));
        }
    }

    private void processInterfaceBandwidthData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        // The ingress call sorts data in place, then the egress call re-sorts the same list by
        // output. This is safe only because each call returns a new ArrayList copy that later
        // sorts cannot reorder.
        List<QosQueryData> interfaceDataIn = createdSortedIngressDataList(data);
        List<QosQueryData> interfaceDataOut = createdSortedEgressDataList(data);
        // The cache is written before the notifier is called, so a reader on another thread
        // already sees the new event while listeners run.
        cachedInterfaceBandwidthEvent = new QosDataEvent(QosQueryType.INTERFACE_BANDWIDTH, interfaceDataIn, interfaceDataOut);
        bandwidthChanged(cachedInterfaceBandwidthEvent);
    }

    private void processInterfaceDropsData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        List<QosQueryData> interfaceDataIn = createdSortedIngressDataList(data);
        List<QosQueryData> interfaceDataOut = createdSortedEgressDataList(data);
        cachedInterfaceDropsEvent = new QosDataEvent(QosQueryType.INTERFACE_DROPS, interfaceDataIn, interfaceDataOut);
        interfaceDropsChanged(cachedInterfaceDropsEvent);
    }

    private void processCpuUsageData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        List<QosQueryData> cpuUsageData = createSortedDeviceDataList(data, QosQueryType.CPU_USAGE);
        cachedCpuUsageEvent = new QosUsageEvent(QosQueryType.CPU_USAGE, cpuUsageData);
        cpuUsageChanged(cachedCpuUsageEvent);
    }

    private void processMemoryUsageData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        List<QosQueryData> memoryUsageData = createSortedDeviceDataList(data, QosQueryType.MEMORY_USAGE);
        cachedMemoryUsageEvent = new QosUsageEvent(QosQueryType.MEMORY_USAGE, memoryUsageData);
        memoryUsageChanged(cachedMemoryUsageEvent);
    }

    private void processNbarData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        // Each direction keeps its own top 10, so the order of input and output entries in data
        // does not matter here.
        List<QosQueryData> nbarDataIn = createSortedNbarDataList(data, InterfaceDirection.INPUT, 10);
        List<QosQueryData> nbarDataOut = createSortedNbarDataList(data, InterfaceDirection.OUTPUT, 10);
        cachedNbarEvent = new QosDataEvent(QosQueryType.NBAR, nbarDataIn, nbarDataOut);
        nbarInfoChanged(cachedNbarEvent);
    }

    /**
     * Elements must all be QosNbarData. An element whose direction is null makes equals throw
     * NullPointerException. The input list itself is not reordered; only the filtered copy is
     * sorted.
     */
    private static List<QosQueryData> createSortedNbarDataList(List<QosQueryData> data, final InterfaceDirection interfaceDirection, int numResults) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNull(interfaceDirection);

        //Filter out NBAR info for the given interface direction.
        List<QosQueryData> nbarData = new ArrayList<>();
        for (QosQueryData d : data) {
            QosNbarData qosNbarData = (QosNbarData) d;
            if (qosNbarData.getInterfaceDirection().equals(interfaceDirection)) {
                nbarData.add(qosNbarData);
            }
        }

        //Sort descending
        Collections.sort(nbarData, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData data1, QosQueryData data2) {
                // The comparison runs descending by average kbps, with NaN first as in the
                // interface sort.
                return Float.compare(((QosNbarData) data2).getAverageKbps(), ((QosNbarData) data1).getAverageKbps());
            }
        });

        if (nbarData.size() < numResults) {
            return new ArrayList<>(nbarData);
        } else {
            return new ArrayList<>(nbarData.subList(0, numResults));
        }
    }

    private static List<QosQueryData> createSortedDeviceDataList(List<QosQueryData> data, QosQueryType queryType) {
        return createSortedDeviceDataList(data, queryType, 10);
    }

    /**
     * The comparator reads queryType, which is fixed for the call, so every comparison takes the
     * same branch. For a list of 0 or 1 elements the comparator never runs, so an unsupported type
     * is rejected only when there is something to sort.
     */
    private static List<QosQueryData> createSortedDeviceDataList(List<QosQueryData> data, final QosQueryType queryType, int numResults) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNull(queryType);

        //Sort descending
        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData data1, QosQueryData data2) {
                // Each branch casts to its own data class, so a mixed list throws
                // ClassCastException during the sort.
                if (queryType.equals(QosQueryType.CPU_USAGE)) {
                    //Sort descending
                    return ((QosCpuUsageData) data2).getCpuUsage() - ((QosCpuUsageData) data1).getCpuUsage();
                } else if (queryType.equals(QosQueryType.MEMORY_USAGE)) {
                    //Sort descending
                    return ((QosMemoryUsageData) data2).getMemoryUsage() - ((QosMemoryUsageData) data1).getMemoryUsage();
                } else {
                    throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }
        });

        if (data.size() < numResults) {
            return new ArrayList<QosQueryData>(data);
        } else {
            return new ArrayList<QosQueryData>(data.subList(0, numResults));
        }
    }

}
