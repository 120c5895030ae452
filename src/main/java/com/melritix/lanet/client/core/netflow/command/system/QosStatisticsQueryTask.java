/*
 * Gathers QoS statistics for one device over a time range by running three report queries one
 * after another: CPU and memory usage timeseries, interface drops, and class drops bit rate. Each
 * result is folded into maps keyed by info element id. CPU figures go into a device-level map.
 * Drop rates and the policy name go into a nested map of direction, then interface, then info
 * element, which getInterfaceDataMap creates on demand. call() publishes each query as the running
 * task so cancel() can abort it, and it checks the cancel flag after each query; a disabled
 * license or a cancel yields statistics carrying only the device serial and the time range.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedIntegerRange;
import com.melritix.commons.util.NumberRangeUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassEvent;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosDataEvent;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosStatisticsQueryTask implements Cancellable<QosStatistics> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final LongRange queryTimeRange;
    /**
     * Derived in the constructor from the given interfaces rather than passed in; it stays null
     * when the interfaces map is empty.
     */
    private final DeviceSerial deviceSerial;
    /**
     * Maps each direction to the one interface whose drops are reported for it; a direction
     * missing here matches no query entry.
     */
    private final Map<InterfaceDirection, InterfaceId> interfacesMap;
    private final LicenseFeatures licenseFeatures;
    private final HierarchyMonitorModel monitorModel;
    private final QosQueryEngine queryService;
    private final QosQueryEngineAsync queryServiceAsync;
    /**
     * Holds the query currently in flight so cancel() can abort it; call() replaces it before each
     * of the three queries.
     */
    private final AtomicReference<Cancellable<?>> runningTask = new AtomicReference<>();
    /**
     * Volatile so a cancel() made on another thread is seen by call() at its next check.
     */
    private volatile boolean canceled = false;

    public QosStatisticsQueryTask(LongRange queryTimeRange, Map<InterfaceDirection, InterfaceId> interfaces,
                                  LicenseFeatures licenseFeatures, HierarchyMonitorModel monitorModel,
                                  QosQueryEngine queryService, QosQueryEngineAsync queryServiceAsync) {

        ValidationUtils.checkNull(queryTimeRange);
        ValidationUtils.checkNull(interfaces);
        ValidationUtils.checkNull(licenseFeatures);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(queryService);
        ValidationUtils.checkNull(queryServiceAsync);

        // Takes the serial of the first interface and requires every other interface to carry the
        // same serial; for example, INPUT on one device and OUTPUT on another throws.
        DeviceSerial deviceSerialTemp = null;
        for (InterfaceId interfaceId : interfaces.values()) {
            if (deviceSerialTemp == null) {
                deviceSerialTemp = interfaceId.getDeviceSerial();
            } else if (!deviceSerialTemp.equals(interfaceId.getDeviceSerial())) {
                throw new IllegalArgumentException("interfaces must contain interfaces from the same device");
            }
        }

        this.deviceSerial = deviceSerialTemp;
        this.queryTimeRange = queryTimeRange;
        this.interfacesMap = CollectionUtils.toImmutableMap(interfaces);
        this.licenseFeatures = licenseFeatures;
        this.monitorModel = monitorModel;
        this.queryService = queryService;
        this.queryServiceAsync = queryServiceAsync;
    }

    @Override
    public void cancel() {
        // Only the first cancel acts. It sets the flag before cancelling the current query, so
        // call() sees the flag once that query returns. A cancel before call() starts is caught by
        // call()'s first check.
        if (!canceled) {
            canceled = true;
            Cancellable<?> task = runningTask.get();
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Returns null when no interface was given for the direction, and a null id matches no query
     * entry.
     */
    private InterfaceId getInterfaceId(InterfaceDirection direction) {
        return interfacesMap.get(direction);
    }

    /**
     * Scans the CPU data points of every timeseries entry in the usage result and stores their min
     * and max as a range under the CPU total info element; entries of any other type are only
     * logged.
     */
    private void processCpuDataResult(QosUsageEvent results, Map<InfoElementId, Object> qosDeviceStatsMap) {

        List<QosQueryData> usageDataList = results.getUsage();
        MutablePair<Integer, Integer> minMaxPair = MutablePair.makePair(null, null);
        for (QosQueryData qosQueryData : usageDataList) {

            if(qosQueryData instanceof QosCpuMemoryTimeseriesData) {
                QosCpuMemoryTimeseriesData qosCpuUsageData = (QosCpuMemoryTimeseriesData) qosQueryData;
                List<DataPointDto> cpuUsageDataPoints = qosCpuUsageData.getData().getCpuDataset();
                for (DataPointDto cpuUsageDataPoint : cpuUsageDataPoints) {
                    // Each point's Y value must be an Integer, because the cast fails otherwise.
                    int cpuUsage = (Integer) cpuUsageDataPoint.getY();
                    NumberRangeUtils.assignValueToMinMaxPair(cpuUsage, minMaxPair);
                }
            } else {
                LOGGER.debug("qosQueryData is not of type QosCpuMemoryTimeseriesData");
            }
        }
        // With both bounds in the pair, the range spans them; with only the first, it is a
        // single-value range; with neither, null is stored, so the key is still present in the
        // device map.
        UnsignedIntegerRange cpuRange = null;
        if (minMaxPair.getSecond() != null) {
            cpuRange = new UnsignedIntegerRange(new UnsignedInteger(minMaxPair.getFirst()), new UnsignedInteger(minMaxPair.getSecond()));
        }else if(minMaxPair.getFirst() != null){
            cpuRange = new UnsignedIntegerRange(new UnsignedInteger(minMaxPair.getFirst()));
        }
        qosDeviceStatsMap.put(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId(), cpuRange);
    }

    /**
     * Works as get-or-create for the nested statistics map: it adds the direction level and then
     * the interface level when they are missing, and returns the live inner map, so puts by the
     * caller land directly in qosInterfaceStatsMap.
     */
    private Map<InfoElementId, Object> getInterfaceDataMap(
            InterfaceId interfaceId,
            InterfaceDirection interfaceDirection,
            Map<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>> qosInterfaceStatsMap) {

        Map<InterfaceId, Map<InfoElementId, Object>> interfacesMap = qosInterfaceStatsMap.get(interfaceDirection);
        if (interfacesMap == null) {
            interfacesMap = new HashMap<>();
            qosInterfaceStatsMap.put(interfaceDirection, interfacesMap);
        }

        Map<InfoElementId, Object> interfaceDataMap = interfacesMap.get(interfaceId);
        if (interfaceDataMap == null) {
            interfaceDataMap = new HashMap<>();
            interfacesMap.put(interfaceId, interfaceDataMap);
        }
        return interfaceDataMap;
    }

    /**
     * Keeps the highest inbound rate among entries that rebuild to the configured input interface
     * and the highest outbound rate for the output interface, then stores them as in-discards and
     * out-discards.
     */
    private void processInterfaceDropsResult(QosDataEvent queryResult,
                                             Map<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>> qosInterfaceStatsMap) {

        List<QosQueryData> inboundDataList = queryResult.getInboundData();
        // -1 means no match yet; any matching rate above it replaces it, so a rate of 0 is still
        // stored. For example, matching rates 0.5 and 2.0 store 2.0.
        float maxInboundDropsRate = -1;
        InterfaceId inputInterfaceId = getInterfaceId(InterfaceDirection.INPUT);
        for (QosQueryData inboundData : inboundDataList) {

            // Every inbound entry must be a QosInterfaceDropsData, because the cast throws
            // otherwise.
            QosInterfaceDropsData inboundInterfaceDropsData = (QosInterfaceDropsData) inboundData;

            DeviceSerial deviceSerial = inboundInterfaceDropsData.getDeviceSerial();
            String interfaceName = inboundInterfaceDropsData.getInterfaceName();
            InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);

            // The device serial and interface name are compared together, so entries for other
            // interfaces of the device are skipped.
            if (Objects.equals(inputInterfaceId, interfaceId)) {
                float inboundDropsRate = inboundInterfaceDropsData.getDataIn();
                if (inboundDropsRate > maxInboundDropsRate) {
                    maxInboundDropsRate = inboundDropsRate;
                }
            }
        }
        // Nothing is written when no entry matched, so the direction and interface levels are
        // created only when there is a value to store.
        if (maxInboundDropsRate > -1) {
            Map<InfoElementId, Object> interfaceDataMap = getInterfaceDataMap(inputInterfaceId,
                                                                              InterfaceDirection.INPUT,
                                                                              qosInterfaceStatsMap);
            interfaceDataMap.put(SnmpInfoElements.IF_IN_DISCARDS.getId(), maxInboundDropsRate);
        }

        List<QosQueryData> outboundDataList = queryResult.getOutboundData();
        float maxOutputDropsRate = -1;
        InterfaceId outputInterfaceId = getInterfaceId(InterfaceDirection.OUTPUT);
        for (QosQueryData outboundData : outboundDataList) {

            QosInterfaceDropsData outboundInterfaceDropsData = (QosInterfaceDropsData) outboundData;
            DeviceSerial deviceSerial = outboundInterfaceDropsData.getDeviceSerial();
            String interfaceName = outboundInterfaceDropsData.getInterfaceName();
            InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
            if (Objects.equals(outputInterfaceId, interfaceId)) {
                // Outbound entries contribute their out value, while inbound entries contribute
                // their in value.
                float outboundDropsRate = outboundInterfaceDropsData.getDataOut();
                if (outboundDropsRate > maxOutputDropsRate) {
                    maxOutputDropsRate = outboundDropsRate;
                }
            }
        }
        if (maxOutputDropsRate > -1) {
            Map<InfoElementId, Object> interfaceDataMap = getInterfaceDataMap(outputInterfaceId,
                                                                              InterfaceDirection.OUTPUT,
                                                                              qosInterfaceStatsMap);
            interfaceDataMap.put(SnmpInfoElements.IF_OUT_DISCARDS.getId(), maxOutputDropsRate);
        }
    }

    // The policy name is the part of the full class name before the first '/'
    private String extractPolicyName(String fullClassName) {
        // For example, "pol-in/class-default" yields "pol-in", and a name with several slashes is
        // cut at the first one.
        int pos = fullClassName.indexOf('/');
        if (pos >= 0) {
            return fullClassName.substring(0, pos);
        } else {
            return fullClassName;
        }
    }

    /**
     * For each direction, splits the class entries of the configured interface into class-default
     * and all other classes. It keeps the highest drop bit rate of each group and records the
     * policy name taken from the matching class names.
     */
    private void processClassDropsResult(QosClassEvent queryResult,
                                         Map<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>> qosInterfaceStatsMap) {

        List<QosQueryData> inboundDataList = queryResult.getInboundDroppedData();
        float maxInboundDropsRate = -1;
        // The two maxima are kept separately so class-default drops are reported apart from the
        // rest; for example, "p/voice" 3.0, "p/video" 5.0 and "p/class-default" 1.0 store 5.0 and
        // 1.0.
        float maxInboundClassDefaultDropsRate = -1;
        String className = "";
        InterfaceId inputInterfaceId = getInterfaceId(InterfaceDirection.INPUT);

        for (QosQueryData inboundData : inboundDataList) {

            QosClassData inboundClassData = (QosClassData) inboundData;
            DeviceSerial deviceSerial = inboundClassData.getDeviceSerial();
            String interfaceName = inboundClassData.getInterfaceName();
            InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
            if (Objects.equals(inputInterfaceId, interfaceId)) {
                // Each matching entry overwrites the name, so the last match decides the policy
                // name stored.
                className = extractPolicyName(inboundClassData.getClassName());
                // The test uses the suffix of the full class name, not the part after the slash.
                if (inboundClassData.getClassName().endsWith("class-default")) {
                    float inboundDropsRate = inboundClassData.getClassData();
                    if (inboundDropsRate > maxInboundClassDefaultDropsRate) {
                        maxInboundClassDefaultDropsRate = inboundDropsRate;
                    }
                } else {
                    float inboundDropsRate = inboundClassData.getClassData();
                    if (inboundDropsRate > maxInboundDropsRate) {
                        maxInboundDropsRate = inboundDropsRate;
                    }
                }
            }
        }

        // This map is fetched before the match results are checked, so the direction always gets
        // an interface entry, empty when nothing matched and under a null key when no interface
        // was configured.
        Map<InfoElementId, Object> interfaceDataMap = getInterfaceDataMap(inputInterfaceId,
                                                                          InterfaceDirection.INPUT,
                                                                          qosInterfaceStatsMap);

        if (maxInboundDropsRate > -1) {
            interfaceDataMap.put(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), maxInboundDropsRate);
        }

        if (maxInboundClassDefaultDropsRate > -1) {
            interfaceDataMap.put(SnmpInfoElements.CB_QOS_CM_CLASS_DEFAULT_DROP_BIT_RATE.getId(), maxInboundClassDefaultDropsRate);
        }

        // An empty name means no entry matched, so no policy name is written.
        if (!className.isEmpty()) {
            interfaceDataMap.put(SnmpInfoElements.QOS_NAME.getId(), className);
        }

        // Reset so that the outbound pass cannot inherit the inbound policy name.
        className = "";
        float maxOutboundDropsRate = -1;
        float maxOutboundClassDefaultDropsRate = -1;
        InterfaceId outputInterfaceId = getInterfaceId(InterfaceDirection.OUTPUT);

        List<QosQueryData> outboundDataList = queryResult.getOutboundDroppedData();
        for (QosQueryData outboundData : outboundDataList) {
            // Every outbound entry must be a QosClassData, because the cast throws otherwise.
            QosClassData outboundClassData = (QosClassData) outboundData;

            DeviceSerial deviceSerial = outboundClassData.getDeviceSerial();
            String interfaceName = outboundClassData.getInterfaceName();
            InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
            if (Objects.equals(outputInterfaceId, interfaceId)) {
                className = extractPolicyName(outboundClassData.getClassName());
                if (outboundClassData.getClassName().endsWith("class-default")) {
                    float outboundDropsRate = outboundClassData.getClassData();
                    if (outboundDropsRate > maxOutboundClassDefaultDropsRate) {
                        maxOutboundClassDefaultDropsRate = outboundDropsRate;
                    }
                } else {
                    float outboundDropsRate = outboundClassData.getClassData();
                    if (outboundDropsRate > maxOutboundDropsRate) {
                        maxOutboundDropsRate = outboundDropsRate;
                    }
                }
            }
        }

        // Reuses the variable for the output interface's map, and the same three conditional
        // writes follow.
        interfaceDataMap = getInterfaceDataMap(outputInterfaceId, InterfaceDirection.OUTPUT, qosInterfaceStatsMap);

        if (maxOutboundDropsRate > -1) {
            interfaceDataMap.put(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), maxOutboundDropsRate);
        }

        if (maxOutboundClassDefaultDropsRate > -1) {
            interfaceDataMap.put(SnmpInfoElements.CB_QOS_CM_CLASS_DEFAULT_DROP_BIT_RATE.getId(), maxOutboundClassDefaultDropsRate);
        }

        if (!className.isEmpty()) {
            interfaceDataMap.put(SnmpInfoElements.QOS_NAME.getId(), className);
        }
    }

    @Override
    public QosStatistics call() throws Exception {

        // Without the QoS license, or after a cancel, no query runs and only the bare statistics
        // are returned.
        if (licenseFeatures.isQosMonitoringEnabled() && !canceled) {

            Map<InfoElementId, Object> qosDeviceStatsMap = new HashMap<>();
            Map<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>> qosInterfaceStatsMap = new HashMap<>();

            // Each query is wrapped so cancel() can reach it through runningTask. The request id
            // is generated inside call() and kept so cancel can name the request to the async
            // engine.
            Cancellable<QosQueryEvent> interfaceCallable = new Cancellable<QosQueryEvent>() {
                // Volatile so a cancel arriving on another thread sees the id written by call().
                private volatile String generateId;

                @Override
                public QosQueryEvent call() {
                    generateId = queryService.generateId();
                    return queryService.getReportDataQuery(generateId,
                            deviceSerial.getSerialString(),
                            "",
                            null,
                            null,
                            QosQueryType.CPU_MEMORY_USAGE_TIMESERIES,
                            queryTimeRange.getStart(),
                            queryTimeRange.getEnd(),
                            200,
                            true);
                }

                @Override
                public void cancel() {
                    // Before the id exists there is no request to cancel; the outer canceled flag
                    // then discards the result once the query returns.
                    if (generateId != null) {
                        queryServiceAsync.cancelRequest(generateId, null);
                    }
                }
            };
            // Published before the query runs so that a concurrent cancel() targets this request
            // rather than the previous one.
            runningTask.set(interfaceCallable);
            QosQueryEvent queryResult = interfaceCallable.call();

            // A cancel during a query discards everything gathered so far, including the results
            // of earlier queries.
            if (canceled) {
                return new QosStatistics(deviceSerial, queryTimeRange);
            }

            // The cast relies on the usage timeseries query returning a QosUsageEvent.
            processCpuDataResult(((QosUsageEvent) queryResult), qosDeviceStatsMap);

            // Same request as the CPU query, with only the query type changed.
            interfaceCallable = new Cancellable<QosQueryEvent>() {
                private volatile String generateId;

                @Override
                public QosQueryEvent call() {
                    generateId = queryService.generateId();
                    return queryService.getReportDataQuery(generateId,
                            deviceSerial.getSerialString(),
                            "",
                            null,
                            null,
                            QosQueryType.INTERFACE_DROPS,
                            queryTimeRange.getStart(),
                            queryTimeRange.getEnd(),
                            200,
                            true);
                }

                @Override
                public void cancel() {
                    if (generateId != null) {
                        queryServiceAsync.cancelRequest(generateId, null);
                    }
                }
            };
            // Replaces the finished CPU query, so a cancel from here on goes to the drops request.
            runningTask.set(interfaceCallable);
            queryResult = interfaceCallable.call();
            LOGGER.debug(queryResult);

            if (canceled) {
                return new QosStatistics(deviceSerial, queryTimeRange);
            }

            // The cast relies on the interface drops query returning a QosDataEvent.
            processInterfaceDropsResult(((QosDataEvent) queryResult), qosInterfaceStatsMap);

            // Same request again, now for class drop bit rates.
            interfaceCallable = new Cancellable<QosQueryEvent>() {
                private volatile String generateId;

                @Override
                public QosQueryEvent call() {
                    generateId = queryService.generateId();
                    return queryService.getReportDataQuery(generateId,
                            deviceSerial.getSerialString(),
                            "",
                            null,
                            null,
                            QosQueryType.CLASS_DROPS_BIT_RATE,
                            queryTimeRange.getStart(),
                            queryTimeRange.getEnd(),
                            200,
                            true);
                }

                @Override
                public void cancel() {
                    if (generateId != null) {
                        queryServiceAsync.cancelRequest(generateId, null);
                    }
                }
            };
            runningTask.set(interfaceCallable);
            queryResult = interfaceCallable.call();

            LOGGER.debug(queryResult);

            if (canceled) {
                return new QosStatistics(deviceSerial, queryTimeRange);
            }

            // The cast relies on the class drops query returning a QosClassEvent.
            processClassDropsResult(((QosClassEvent) queryResult), qosInterfaceStatsMap);

            // Reached only when all three queries finished without a cancel, and it carries both
            // maps.
            return new QosStatistics(deviceSerial, queryTimeRange, qosDeviceStatsMap, qosInterfaceStatsMap);
        }

        return new QosStatistics(deviceSerial, queryTimeRange);
    }
}
