/*
 * Answers IP SLA reporting requests on a node by reading SNMP store records and aggregating them
 * into report results. process registers the request id in runningRequests, dispatches on the
 * concrete request type to one handler, then removes the id. Most handlers make two passes:
 * measurement data records for the device list and time range, then option records at the end date
 * that annotate the items built in the first pass. The shared runningRequests flag is set to false
 * by cancelRequest and handleServerRemoved, and each read loop checks it, so a cancelled request
 * stops early and returns whatever was gathered so far. Read errors are logged, and the partial
 * data is still returned rather than thrown.
 */
package com.melritix.lanet.node.distribution.ipsla;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaCompleteHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaHealthItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthTSResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestHealthItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestInfoResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestStatusResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.ipsla.query.IpslaDataRecordAggregateItemParser;
import com.melritix.lanet.server.core.tech.ipsla.query.IpslaStatusTableSetupQueryTask2;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaReportQueryUtils;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.NodeServiceDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaCompleteHealthRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaOverallHealthRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaOverallHealthTSRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaSingleTestTSRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaSingleTypeHealthRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaSingleTypeTSRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaSystemHealthRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaTestInfoRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaTestStatusRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaVideoOpTSRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaVideoOpThresholdRequest;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclass of NodeServiceDistributionService; one instance serves many requests, told apart only
 * by their UUID keys in runningRequests.
 */
public class NodeIpslaDistributionService extends NodeServiceDistributionService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Store handed to every SnmpStoreQueryUtil query and to the per-device status task.
     */
    private final FlowStore snmpStore;
    private final SdfConfigManager configManager;
    private final ConfigModelCache configModelCache;
    /**
     * Maps each active request id to its still-running flag: true while the handler may keep
     * reading, false once cancelled. Being a ConcurrentHashMap, cancel calls from other threads
     * can flip a flag while a handler loop reads it.
     */
    private final ConcurrentMap<UUID, Boolean> runningRequests;

    /**
     * Each dependency is rejected by ValidationUtils.checkNull before any field is set.
     */
    public NodeIpslaDistributionService(FlowStore snmpStore, SdfConfigManager configManager, ConfigModelCache configModelCache) {
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(configModelCache);

        this.snmpStore = snmpStore;
        this.configManager = configManager;
        this.configModelCache = configModelCache;
        this.runningRequests = new ConcurrentHashMap<>();
    }

    /**
     * The progress listener is ignored; the listener-free overload does all the work.
     */
    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
        return process(requestId, nodeRequest);
    }

    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeRequest);

        // The flag must exist before dispatch because every handler loop unboxes
        // runningRequests.get(requestId). Putting true also resets a flag left false from an
        // earlier cancel of the same id.
        runningRequests.put(requestId, true);

        List<NodeResult> nodeResults = new ArrayList<>();

        // The instanceof chain runs at most one handler, so the list holds zero or one result, and
        // an unrecognised request type yields an empty list. The video-operation request types are
        // passed to the single-type health and time-series handlers, whose parameter types they
        // satisfy.
        if (nodeRequest instanceof NodeIpslaCompleteHealthRequest) {
            nodeResults.add(processCompleteHealth(requestId, (NodeIpslaCompleteHealthRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaOverallHealthRequest) {
            nodeResults.add(processOverallHealth(requestId, (NodeIpslaOverallHealthRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaOverallHealthTSRequest) {
            nodeResults.add(processOverallHealthTS(requestId, (NodeIpslaOverallHealthTSRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaSingleTestTSRequest) {
            nodeResults.add(processSingleTestTS(requestId, (NodeIpslaSingleTestTSRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaSingleTypeHealthRequest) {
            nodeResults.add(processSingleTypeHealth(requestId, (NodeIpslaSingleTypeHealthRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaSystemHealthRequest) {
            nodeResults.add(processSystemHealth(requestId, (NodeIpslaSystemHealthRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaVideoOpThresholdRequest) {
            nodeResults.add(processSingleTypeHealth(requestId, (NodeIpslaVideoOpThresholdRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaVideoOpTSRequest) {
            nodeResults.add(processSingleTypeTS(requestId, (NodeIpslaVideoOpTSRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaTestInfoRequest) {
            nodeResults.add(processTestInfo(requestId, (NodeIpslaTestInfoRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeIpslaTestStatusRequest) {
            nodeResults.add(processTestStatus(requestId, (NodeIpslaTestStatusRequest) nodeRequest));
        }

        // Dropping the entry keeps the map from growing. A later cancel for this id does nothing,
        // because replace only changes keys that are present.
        runningRequests.remove(requestId);
        return nodeResults;
    }

    @Override
    public void cancelRequest(UUID requestId, NodeRequest request) {
        // replace only updates an id that is already registered. A cancel that arrives before
        // process registers the id, or after it finishes, leaves the map unchanged.
        runningRequests.replace(requestId, false);
    }

    @Override
    public void handleServerAdded() {
        // do nothing
    }

    @Override
    public void handleServerRemoved() {
        // Losing a server cancels every request in flight. Each handler stops at its next flag
        // check and returns its partial result.
        cancelAllRequests();
    }

    private void cancelAllRequests() {
        // The key set is copied first, so only ids registered at this moment are cancelled. A
        // request registered later keeps running.
        List<UUID> uuids = new ArrayList<>(runningRequests.keySet());

        for (UUID uuid : uuids) {
            runningRequests.replace(uuid, false);
        }
    }

    /**
     * Gathers, per device, the distinct info pairs built from option records as of endDate.
     * startDate is used only to label the result.
     */
    private NodeResult processTestInfo(UUID requestId, NodeIpslaTestInfoRequest ipslaRequest) {
        List<DeviceSerial> deviceSerials = ipslaRequest.getDeviceSerials();
        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();

        Map<DeviceSerial, List<IpslaInfoPair>> dataMap = new HashMap<>();

        try (ResourceIterator<DataRecord> orIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore,
                deviceSerials, endDate.getTime())) {
            while (orIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord optionRecord = orIterator.next();

                DeviceSerial deviceSerial = optionRecord.getExporterId().toDeviceSerial();
                // The list is fetched or created and then put back on every record. This put-back
                // is what stores a newly created list.
                List<IpslaInfoPair> infos = dataMap.get(deviceSerial);
                if (infos == null) {
                    infos = new ArrayList<>();
                }
                IpslaInfoPair info = NodeIpslaDataProcessingUtils.processOptionRecord(optionRecord);

                // Duplicates are dropped using IpslaInfoPair equality, so repeated option records
                // for the same test add one entry.
                if (!infos.contains(info)) {
                    infos.add(info);
                }

                dataMap.put(deviceSerial, infos);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processTestInfo", e);
        }

        IpslaTestInfoResult result = new IpslaTestInfoResult(startDate, endDate);
        result.setTestInfoMap(dataMap);

        return result;
    }

    /**
     * Unlike the other handlers, this one covers every device known to configManager, not a
     * request device list. It runs one status task per device, in turn, on the calling thread.
     */
    private NodeResult processTestStatus(UUID requestId, NodeIpslaTestStatusRequest ipslaRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(ipslaRequest);

        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();
        IpSla.Type ipslaType = ipslaRequest.getIpslaType();

        Map<DeviceSerial, IpslaDeviceDto> dataMap = new HashMap<>();

        for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
            // Cancellation is checked once per device, before its task starts; a task already
            // running is not interrupted.
            if (!runningRequests.get(requestId)) {
                break;
            }

            ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);

            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            // A device without DeviceInfo is reported with an empty name instead of being skipped.
            String deviceName = (deviceInfo != null) ? deviceInfo.getSystemName() : "";

            IpslaStatusTableSetupQueryTask2 task2 = new IpslaStatusTableSetupQueryTask2(deviceSerial, deviceName, ipslaType,
                    configManager, snmpStore,
                    configModel);

            // Any exception from one device's task is logged and leaves that device out of
            // dataMap. The remaining devices are still processed.
            try {
                dataMap.put(deviceSerial, task2.call());
            } catch (Exception e) {
                LOGGER.warn("Exception in processTestStatus", e);
            }
        }

        return new IpslaTestStatusResult(startDate, endDate, dataMap);
    }

    /**
     * Builds time-series items for one test type. Pass one splits records into poll markers and
     * measurements per device, pass two annotates the items from option records, and the final
     * step gap-fills and sorts each item using that device's poll map.
     */
    private NodeResult processSingleTypeTS(UUID requestId, NodeIpslaSingleTypeTSRequest ipslaRequest) {
        List<DeviceSerial> deviceSerials = ipslaRequest.getDeviceSerials();
        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();
        IpSla.Type testType = ipslaRequest.getTestType();
        IpslaDataRecordAggregateItemParser aggregateItemParser = new IpslaDataRecordAggregateItemParser(ipslaRequest.getThresholdSettings());

        Map<DeviceSerial, Map<String, IpslaTimeSeriesItem>> dataMap = new HashMap<>();
        Map<DeviceSerial, Map<Date, Boolean>> pollMap = new HashMap<>();

        try (ResourceIterator<DataRecord> drIterator = SnmpStoreQueryUtil.queryDeviceLatestIpslaDataReportTimeSeries(snmpStore,
                deviceSerials, startDate.getTime(), endDate.getTime())) {
            while (drIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord dr = drIterator.next();

                DeviceSerial deviceSerial = dr.getExporterId().toDeviceSerial();

                // Records carrying POLL_IPSLA_STAT_START are poll start/stop markers and go into
                // the per-device date map. All other records are measurements for the test-type
                // items.
                if (dr.hasInfoElementId(SnmpInfoElements.POLL_IPSLA_STAT_START.getId())) {
                    Map<Date, Boolean> devicePollMap = pollMap.get(deviceSerial);
                    if (devicePollMap == null) {
                        devicePollMap = new HashMap<>();
                    }

                    NodeIpslaDataProcessingUtils.processPollStartAndStop(dr, devicePollMap);

                    pollMap.put(deviceSerial, devicePollMap);
                } else {
                    Map<String, IpslaTimeSeriesItem> deviceDataMap = dataMap.get(deviceSerial);
                    if (deviceDataMap == null) {
                        deviceDataMap = new HashMap<>();
                    }

                    NodeIpslaDataProcessingUtils.processDataRecordForTimeSeries(dr, deviceDataMap, aggregateItemParser, testType);

                    dataMap.put(deviceSerial, deviceDataMap);
                }
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processSingleTypeTS", e);
        }

        // Option records are applied only to devices that already have measurement items, since
        // there is nothing to annotate for the others.
        try (ResourceIterator<DataRecord> orIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore,
                deviceSerials, endDate.getTime())) {
            while (orIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord optionRecord = orIterator.next();

                DeviceSerial deviceSerial = optionRecord.getExporterId().toDeviceSerial();

                Map<String, IpslaTimeSeriesItem> deviceDataMap = dataMap.get(deviceSerial);

                if (deviceDataMap != null) {
                    NodeIpslaDataProcessingUtils.processOptionRecordForType(optionRecord, deviceDataMap, testType);
                }
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processSingleTypeTS", e);
        }

        IpslaTimeSeriesResult result = new IpslaTimeSeriesResult(startDate, endDate);
        // Iterating the requested serials makes device order follow the request list. Devices with
        // no data add nothing. Items of a device without poll markers are added without fill or
        // sort. Order within one device follows HashMap iteration.
        for (DeviceSerial deviceSerial : deviceSerials) {
            Map<String, IpslaTimeSeriesItem> deviceDataMap = dataMap.get(deviceSerial);
            Map<Date, Boolean> devicePollMap = pollMap.get(deviceSerial);

            if (deviceDataMap != null) {
                for (IpslaTimeSeriesItem item : deviceDataMap.values()) {
                    if (devicePollMap != null) {
                        NodeIpslaDataProcessingUtils.fillAndSortTimeSeriesData(item, devicePollMap);
                    }
                    result.addItem(item);
                }
            }
        }

        return result;
    }

    /**
     * First maps every configured test (serial, type, id) to the name of its system test. That map
     * is then used to tag aggregates built from data records, the aggregates are annotated from
     * option records, and the items are sorted by system test name.
     */
    private NodeResult processSystemHealth(UUID requestId, NodeIpslaSystemHealthRequest ipslaRequest) {
        List<DeviceSerial> deviceSerials = ipslaRequest.getDeviceSerials();
        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();
        IpslaDataRecordAggregateItemParser aggregateItemParser = new IpslaDataRecordAggregateItemParser(ipslaRequest.getThresholdSettings());
        List<IpSlaSystemTest> systemTests = ipslaRequest.getSystemTests();

        Map<IpslaTestHealthItem, String> healthItemSystemTestNameMap = new HashMap<>();

        for (IpSlaSystemTest systemTest : systemTests) {
            for (Map.Entry<DeviceSerial, IpSlaDeviceConfigurationStatus> entry : systemTest.getConfiguredTests().entrySet()) {
                // break leaves only the inner loop. Each later inner loop also stops at its first
                // entry, so no more names are added after a cancel.
                if (!runningRequests.get(requestId)) {
                    break;
                }

                DeviceSerial serial = entry.getKey();
                IpSlaDeviceConfigurationStatus configStatus = entry.getValue();

                List<IpSla> tests = configStatus.getIpSlaTests();

                for (IpSla test : tests) {
                    IpslaTestHealthItem key = new IpslaTestHealthItem(serial, test.getType(), test.getId());
                    // A test listed under two system tests keeps the name of the later one,
                    // because put overwrites the earlier entry.
                    healthItemSystemTestNameMap.put(key, systemTest.getName());
                }
            }
        }

        Map<IpslaTestHealthItem, IpslaAggregateItem> dataMap = new HashMap<>();

        try (ResourceIterator<DataRecord> drIterator = SnmpStoreQueryUtil.queryDeviceLatestIpslaData(snmpStore,
                deviceSerials, startDate.getTime(), endDate.getTime())) {
            while (drIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord dr = drIterator.next();

                NodeIpslaDataProcessingUtils.processDataRecord(dr, dataMap, aggregateItemParser, healthItemSystemTestNameMap);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception processing data record in processSystemHealth", e);
        }

        try (ResourceIterator<DataRecord> orIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore,
                deviceSerials, endDate.getTime())) {
            while (orIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord optionRecord = orIterator.next();

                NodeIpslaDataProcessingUtils.processOptionRecord(optionRecord, dataMap);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception processing option record in processSystemHealth", e);
        }

        List<IpslaAggregateItem> items = new ArrayList<>();
        items.addAll(dataMap.values());

        // Collections.sort is stable, so items with the same system test name keep their HashMap
        // order relative to each other.
        Collections.sort(items, new Comparator<IpslaAggregateItem>() {
            @Override
            public int compare(IpslaAggregateItem o1, IpslaAggregateItem o2) {
                return o1.getSystemTestName().compareTo(o2.getSystemTestName());
            }
        });

        IpslaOverallHealthResult result = new IpslaOverallHealthResult(startDate, endDate);
        for (IpslaAggregateItem item : items) {
            result.addItem(item);
        }

        return result;
    }

    /**
     * Aggregates one test type per device, keyed by a string per test, then annotates those items
     * from option records as of endDate.
     */
    private NodeResult processSingleTypeHealth(UUID requestId, NodeIpslaSingleTypeHealthRequest ipslaRequest) {
        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();
        Map<DeviceSerial, Map<String, IpslaAggregateItem>> dataMap = new HashMap<>();
        List<DeviceSerial> deviceSerials = ipslaRequest.getDeviceSerials();
        IpSla.Type testType = ipslaRequest.getTestType();
        IpslaDataRecordAggregateItemParser aggregateItemParser = new IpslaDataRecordAggregateItemParser(ipslaRequest.getThresholdSettings());

        try (ResourceIterator<DataRecord> drIterator = SnmpStoreQueryUtil.queryDeviceLatestIpslaData(snmpStore,
                deviceSerials, startDate.getTime(), endDate.getTime())) {
            while (drIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord dr = drIterator.next();

                ExporterId exporterId = dr.getExporterId();
                DeviceSerial serial = exporterId.toDeviceSerial();

                Map<String, IpslaAggregateItem> deviceDataMap = dataMap.get(serial);
                if (deviceDataMap == null) {
                    deviceDataMap = new HashMap<>();
                }

                NodeIpslaDataProcessingUtils.processDataRecord(dr, deviceDataMap, aggregateItemParser, testType);

                dataMap.put(serial, deviceDataMap);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processSingleTypeHealth for " + testType.getDisplayName(), e);
        }

        try (ResourceIterator<DataRecord> orIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore,
                deviceSerials, endDate.getTime())) {
            while (orIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord optionRecord = orIterator.next();

                DeviceSerial serial = optionRecord.getExporterId().toDeviceSerial();
                Map<String, IpslaAggregateItem> deviceDataMap = dataMap.get(serial);

                // Option records for devices that produced no data records are skipped.
                if (deviceDataMap != null) {
                    NodeIpslaDataProcessingUtils.processOptionRecordForType(optionRecord, deviceDataMap, testType);

                    dataMap.put(serial, deviceDataMap);
                }
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processSingleTypeHealth for " + testType.getDisplayName(), e);
        }

        IpslaAggregateHealthResult result = new IpslaAggregateHealthResult(startDate, endDate);
        // Output order follows the dataMap keys, not the request's device list, and HashMap order
        // is unspecified.
        for (DeviceSerial deviceSerial : dataMap.keySet()) {
            Map<String, IpslaAggregateItem> deviceDataMap = dataMap.get(deviceSerial);
            for (IpslaAggregateItem item : deviceDataMap.values()) {
                result.addItem(item);
            }
        }

        return result;
    }

    /**
     * Only the first serial is used, so the request must carry at least one; get(0) on an empty
     * list throws.
     */
    private NodeResult processSingleTestTS(UUID requestId, NodeIpslaSingleTestTSRequest ipslaRequest) {
        List<DeviceSerial> deviceSerials = ipslaRequest.getDeviceSerials();
        DeviceSerial serial = deviceSerials.get(0);
        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();
        IpSla.Type testType = ipslaRequest.getTestType();
        String testId = ipslaRequest.getTestId();
        IpslaDataRecordAggregateItemParser aggregateItemParser = new IpslaDataRecordAggregateItemParser(ipslaRequest.getThresholdSettings());

        Map<Date, Boolean> devicePollMap = new HashMap<>();
        Map<String, IpslaTimeSeriesItem> deviceDataMap = new HashMap<>();

        try (ResourceIterator<DataRecord> drIterator = SnmpStoreQueryUtil.queryDeviceLatestIpslaDataReportTimeSeries(snmpStore,
                Arrays.asList(serial), startDate.getTime(), endDate.getTime())) {
            while (drIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord dr = drIterator.next();

                if (dr.hasInfoElementId(SnmpInfoElements.POLL_IPSLA_STAT_START.getId())) {
                    NodeIpslaDataProcessingUtils.processPollStartAndStop(dr, devicePollMap);
                } else {
                    // The admin index is compared to testId as text. For example, index 12 matches
                    // "12" but not "012". Records for other tests are skipped by continue.
                    Integer id = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);

                    if (!id.toString().equals(testId)) {
                        continue;
                    }

                    NodeIpslaDataProcessingUtils.processDataRecordForTimeSeries(dr, deviceDataMap, aggregateItemParser, testType);
                }
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processSingleTestTS for " + testType.getDisplayName() + testId, e);
        }

        try (ResourceIterator<DataRecord> orIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore,
                Arrays.asList(serial), endDate.getTime())) {
            while (orIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord optionRecord = orIterator.next();

                // Option records are filtered to this test by the util, using testType and testId.
                NodeIpslaDataProcessingUtils.processOptionRecordForTest(optionRecord, deviceDataMap, testType, testId);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processSingleTestTS for " + testType.getDisplayName() + testId, e);
        }

        IpslaTimeSeriesResult result = new IpslaTimeSeriesResult(startDate, endDate);

        // When nothing matched, an empty item for the requested test is inserted, so the result
        // still has one item to report.
        if (deviceDataMap.isEmpty()) {
            deviceDataMap.put(testId, new IpslaTimeSeriesItem(serial, testType, testId));
        }

        for (IpslaTimeSeriesItem item : deviceDataMap.values()) {
            // Gap filling and sorting happen only when poll markers were seen; otherwise items are
            // returned as built.
            if (!devicePollMap.isEmpty()) {
                NodeIpslaDataProcessingUtils.fillAndSortTimeSeriesData(item, devicePollMap);
            }
            result.addItem(item);
        }

        return result;
    }

    /**
     * Aggregates data records across all requested devices into one map keyed by test health item,
     * then annotates it from option records. No sorting is applied, so result order follows
     * HashMap iteration.
     */
    private NodeResult processOverallHealth(UUID requestId, NodeIpslaOverallHealthRequest ipslaRequest) {
        List<DeviceSerial> deviceSerials = ipslaRequest.getDeviceSerials();
        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();
        IpslaDataRecordAggregateItemParser aggregateItemParser = new IpslaDataRecordAggregateItemParser(ipslaRequest.getThresholdSettings());

        Map<IpslaTestHealthItem, IpslaAggregateItem> dataMap = new HashMap<>();

        try (ResourceIterator<DataRecord> drIterator = SnmpStoreQueryUtil.queryDeviceLatestIpslaData(snmpStore,
                deviceSerials, startDate.getTime(), endDate.getTime())) {
            while (drIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord dr = drIterator.next();

                NodeIpslaDataProcessingUtils.processDataRecord(dr, dataMap, aggregateItemParser);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception processing data record in processOverallHealth", e);
        }

        try (ResourceIterator<DataRecord> orIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore,
                deviceSerials, endDate.getTime())) {
            while (orIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord optionRecord = orIterator.next();

                NodeIpslaDataProcessingUtils.processOptionRecord(optionRecord, dataMap);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception processing option record in processOverallHealth", e);
        }

        IpslaOverallHealthResult result = new IpslaOverallHealthResult(startDate, endDate);
        for (IpslaAggregateItem item : dataMap.values()) {
            result.addItem(item);
        }

        return result;
    }

    /**
     * Buckets health by minuteWindow. The query window is aligned before reading, and missing
     * buckets between the first and last keys are padded by fillDataMap. No option-record pass is
     * made here.
     */
    private NodeResult processOverallHealthTS(UUID requestId, NodeIpslaOverallHealthTSRequest ipslaRequest) {
        int minuteWindow = ipslaRequest.getMinuteWindow();
        List<DeviceSerial> deviceSerials = ipslaRequest.getDeviceSerials();
        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();
        IpslaDataRecordAggregateItemParser aggregateItemParser = new IpslaDataRecordAggregateItemParser(ipslaRequest.getThresholdSettings());

        long start = startDate.getTime();
        long end = endDate.getTime();
        // The original span is kept: end is replaced by the rounded value and start is moved back
        // to end minus duration. If rounding pulls end back by 150000 ms, start moves back by the
        // same 150000 ms.
        long duration = end - start;
        end = IpslaReportQueryUtils.roundDownToNearestMinute(minuteWindow, end);
        start = end - duration;

        Map<Long, IpslaHealthItem> dataMap = new HashMap<>();

        try (ResourceIterator<DataRecord> drIterator = SnmpStoreQueryUtil.queryDeviceLatestIpslaData(snmpStore,
                deviceSerials, start, end)) {
            while (drIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord dr = drIterator.next();

                NodeIpslaDataProcessingUtils.processDataRecord(dr, dataMap, aggregateItemParser, minuteWindow);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processOverallHealthTS", e);
        }

        fillDataMap(dataMap, minuteWindow);

        // The result is labelled with the request's original dates, not the aligned query window.
        IpslaOverallHealthTSResult result = new IpslaOverallHealthTSResult(startDate, endDate);
        result.setHealthMap(dataMap);

        return result;
    }

    /**
     * One pass over data records fills both the per-test aggregates and the per-window health map.
     * Unlike processOverallHealthTS, there is no option-record pass and no gap filling.
     */
    private NodeResult processCompleteHealth(UUID requestId, NodeIpslaCompleteHealthRequest ipslaRequest) {
        List<DeviceSerial> deviceSerials = ipslaRequest.getDeviceSerials();
        Date startDate = ipslaRequest.getStartDate();
        Date endDate = ipslaRequest.getEndDate();

        IpslaCompleteHealthResult result = new IpslaCompleteHealthResult(startDate, endDate);

        IpslaDataRecordAggregateItemParser aggregateItemParser = new IpslaDataRecordAggregateItemParser(ipslaRequest.getThresholdSettings());
        int minuteWindow = ipslaRequest.getMinuteWindow();

        Map<IpslaTestHealthItem, IpslaAggregateItem> testDataMap = new HashMap<>();
        Map<Long, IpslaHealthItem> timeSeriesDataMap = new HashMap<>();

        try (ResourceIterator<DataRecord> drIterator = SnmpStoreQueryUtil.queryDeviceLatestIpslaData(snmpStore,
                deviceSerials, startDate.getTime(), endDate.getTime())) {
            while (drIterator.hasNext() && runningRequests.get(requestId)) {
                DataRecord dr = drIterator.next();

                NodeIpslaDataProcessingUtils.processDataRecord(dr, testDataMap, timeSeriesDataMap, aggregateItemParser, minuteWindow);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.warn("Exception in processCompleteHealth", e);
        }

        result.setTestDataMap(testDataMap);
        result.setTimeSeriesDataMap(timeSeriesDataMap);

        return result;
    }

    /**
     * Adds an empty IpslaHealthItem for every missing step between the smallest and largest keys,
     * so the series has no holes. minuteWindow must be positive for next to advance toward the
     * last key.
     */
    private void fillDataMap(Map<Long, IpslaHealthItem> dataMap, int minuteWindow) {
        // The long literals make the arithmetic long. For a window of 5, the step is 300000 ms.
        long increment = minuteWindow * 60l * 1000l;

        List<Long> dates = new ArrayList<>();
        dates.addAll(dataMap.keySet());

        // With fewer than two keys there is nothing to fill.
        if (dates.size() >= 2) {
            // HashMap keys come in no set order, so sorting is what makes the first and last
            // elements the bounds.
            Collections.sort(dates);

            Long current = dates.get(0);
            Long next = current + increment;

            // Steps are counted from the smallest key only, and the last key is never added. With
            // keys 0, 300000 and 1200000 and a 300000 step, 600000 and 900000 are added and the
            // loop stops at 1200000. Keys off that grid do not shift the steps.
            while (next < dates.get(dates.size() - 1)) {
                // Existing buckets are never overwritten. contains is a linear scan of the sorted
                // list made before filling.
                if (!dates.contains(next)) {
                    IpslaHealthItem item = new IpslaHealthItem();
                    dataMap.put(next, item);
                }
                next = next + increment;
            }
        }
    }
}
