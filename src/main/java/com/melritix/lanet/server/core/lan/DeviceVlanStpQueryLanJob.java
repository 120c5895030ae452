/*
 * Builds a task that fetches STP port data for a time range and set of VLANs by distributing a
 * StpQueryRequest through the node distribution service under a generated request ID. Before
 * anything is distributed, the user's device access from the job data is checked: a missing access
 * object, or a single requested device the user may not view, gives a task that only returns an
 * access-error result. The query covers the historical device set, narrowed to viewable devices in
 * some cases. The requested devices and VLANs are applied only after the node results return. Each
 * device's latest sample goes into StpLastChangeDataCache, and the matching ports are flattened
 * into one list.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.StpLastChangeDataCache;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.remote.request.LanTimeRangeDeviceVlanParams;
import com.melritix.lanet.server.core.lan.query.StpQueryRequest;
import com.melritix.lanet.server.core.lan.query.StpQueryResult;
import com.melritix.lanet.server.core.tech.nodedistro.ExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class DeviceVlanStpQueryLanJob extends AbstractLanJob<LanJobListResult<StpPort>> {

    private static final Logger LOGGER = LogManager.getLogger();

    private void logInvocationMessage(Supplier<String> message) {
    }

    @Override
    protected Cancellable<LanJobListResult<StpPort>> getCancelableTask(JobExecutionContext jec) {
        JobDataMap jobDataMap = jec.getMergedJobDataMap();
        LanRequest<LanTimeRangeDeviceVlanParams> request = (LanRequest<LanTimeRangeDeviceVlanParams>) jobDataMap.get(NFJobParams.REQUEST.getName());
        LanServerServices services = (LanServerServices) jobDataMap.get(NFJobParams.SERVER_SERVICES.getName());
        UserDeviceAccess userDeviceAccess = (UserDeviceAccess) jobDataMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());

        // The access error is returned as a result rather than thrown, so execute stores it and
        // does not raise JobExecutionException.
        if (userDeviceAccess == null) {
            return new Cancellable<LanJobListResult<StpPort>>() {
                @Override
                public LanJobListResult<StpPort> call() throws Exception {
                    return new LanJobListResult<>(request, new UserDeviceAccessException("No authenticated user"));
                }

                @Override
                public void cancel() {
                }
            };
        }

        ServerNodeDistributionService serverNodeDistributionService = services.getServerNodeDistributionService();
        HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        LanTimeRangeDeviceVlanParams params = request.getRequestParams();

        // The ID is generated once per task so that call and cancel refer to the same distributed
        // request.
        final UUID requestId = serverNodeDistributionService.generateRequestId();

        // The service's collection is copied into a new set so that retainAll below changes only
        // this set.
        Set<DeviceSerial> allHistoricalDevicesSet = new HashSet<>(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();

            // A single selected device must be viewable; otherwise the query is limited to the viewable devices.
            if (params.getDeviceSerials().size() == 1) {
                DeviceSerial deviceSerial = params.getDeviceSerials().get(0);
                // If the single device is viewable, the historical set is left whole and the
                // result filter in call keeps only that device. For example, with requested [A],
                // viewable {A,B} and historical {A,B,C}, the query covers A, B and C, but only A's
                // ports are returned.
                if (!viewDevices.contains(deviceSerial)) {
                    return new Cancellable<LanJobListResult<StpPort>>() {
                        @Override
                        public LanJobListResult<StpPort> call() throws Exception {
                            return new LanJobListResult<StpPort>(request,
                                    new UserDeviceAccessException("Selected device is not authorized for viewing"));
                        }

                        @Override
                        public void cancel() {
                        }
                    };
                }
            } else {
                // Zero requested devices also take this branch. For example, historical {A,B,C}
                // and viewable {B,D} leave {B}.
                allHistoricalDevicesSet.retainAll(viewDevices);
                LOGGER.info("userDeviceAccess removing unauthorized devices, remaining devices: " + allHistoricalDevicesSet.size());
            }
        }

        // The list order follows the HashSet, so it is unspecified.
        List<DeviceSerial> allHistoricalDevices = new ArrayList<>(allHistoricalDevicesSet);

        // The parameters sent to the nodes replace the requested device list with the computed set
        // and keep the time range and VLANs unchanged.
        LanTimeRangeDeviceVlanParams modifiedParams = new LanTimeRangeDeviceVlanParams(params.getTimeRange(),
                allHistoricalDevices, params.getVlanIndexes());

        final StpQueryRequest queryRequest = new StpQueryRequest(modifiedParams);

        return new Cancellable<LanJobListResult<StpPort>>() {

            // Cancels with the same request ID and query object that call passes to process.
            @Override
            public void cancel() {
                logInvocationMessage(() -> "cancel() for requestId=" + requestId.toString() + " invoked.");
                serverNodeDistributionService.cancelRequest(requestId, queryRequest);
            }

            // Returns an empty list for null or empty input. Results other than
            // NodeExceptionNodeResult are cast to StpQueryResult, so any other type throws
            // ClassCastException, which call turns into an error result.
            private List<StpDeviceDataDto> extractLatestDeviceData(Collection<NodeResult> nodeResults) {
                if (nodeResults == null || nodeResults.isEmpty()) {
                    return Collections.emptyList();
                }

                List<StpDeviceDataDto> latestDeviceData = new ArrayList<>();
                /*
                 * Gather the data of each device from all NodeResults and keep only the most recent sample
                 * per device in a single List<StpDeviceDataDto>.
                 */

                Map<DeviceSerial, SortedMap<Long, StpDeviceDataDto>> deviceToSampleTimeDataMap = new LinkedHashMap<>();

                for (NodeResult nodeResult : nodeResults) {
                    if (nodeResult instanceof NodeExceptionNodeResult) {
                        continue;
                    }

                    StpQueryResult queryResult = (StpQueryResult) nodeResult;
                    if (queryResult.hasData()) {
                        // Collect every sample per device, ordered by sample time.
                        SortedMap<Long, Map<DeviceSerial, StpDeviceDataDto>> sampleTimeDevicesMap = queryResult.getSampleTimeDevicesMap();
                        for (Map.Entry<Long, Map<DeviceSerial, StpDeviceDataDto>> timeEntry : sampleTimeDevicesMap.entrySet()) {
                            Long sampleTime = timeEntry.getKey();
                            Map<DeviceSerial, StpDeviceDataDto> deviceDataMap = timeEntry.getValue();
                            for (Map.Entry<DeviceSerial, StpDeviceDataDto> deviceEntry : deviceDataMap.entrySet()) {
                                DeviceSerial deviceSerial = deviceEntry.getKey();
                                StpDeviceDataDto deviceData = deviceEntry.getValue();
                                // If two nodes report the same device at the same sample time, the
                                // later one in iteration order overwrites the earlier one.
                                SortedMap<Long, StpDeviceDataDto> sampleTimeDataMap = deviceToSampleTimeDataMap.get(deviceSerial);
                                if (sampleTimeDataMap == null) {
                                    sampleTimeDataMap = new TreeMap<>();
                                    deviceToSampleTimeDataMap.put(deviceSerial, sampleTimeDataMap);
                                }
                                sampleTimeDataMap.put(sampleTime, deviceData);
                            }
                        }
                    }
                }

                // Each map holds at least one entry, since a map is created only just before its
                // first put, so lastKey cannot fail. With samples at 1000 and 2000, the data from
                // 2000 is kept. Device order is the order in which devices were first seen.
                for (SortedMap<Long, StpDeviceDataDto> sampleTimeDataMap : deviceToSampleTimeDataMap.values()) {
                    Long latestSampleTime = sampleTimeDataMap.lastKey();
                    StpDeviceDataDto latestData = sampleTimeDataMap.get(latestSampleTime);
                    latestDeviceData.add(latestData);
                }

                return latestDeviceData;
            }

            @Override
            public LanJobListResult<StpPort> call() throws Exception {
                logInvocationMessage(() -> "call() for requestId=" + requestId.toString() + " invoked.");
                try {
                    Collection<NodeResult> nodeResults = serverNodeDistributionService.process(requestId, queryRequest);

                    // Only the first result is inspected. Its exception is thrown and caught
                    // below, which turns it into an error result.
                    if (!nodeResults.isEmpty()) {
                        if (nodeResults.iterator().next() instanceof ExceptionNodeResult) {
                            ExceptionNodeResult exceptionNodeResult = (ExceptionNodeResult) nodeResults.iterator().next();
                            throw exceptionNodeResult.getException();
                        }
                    }

                    // Stays empty, giving an empty successful result, when no node returned data.
                    final List<StpPort> result = new ArrayList<>();
                    final List<StpDeviceDataDto> deviceDataResults = extractLatestDeviceData(nodeResults);
                    if (!deviceDataResults.isEmpty()) {
                        // Merge the latest data of all devices into the cache to get the ports per device, VLAN and type.
                        StpLastChangeDataCache dataCache = new StpLastChangeDataCache();
                        for (StpDeviceDataDto stpDeviceDataDto : deviceDataResults) {
                            dataCache.addStpDeviceData(stpDeviceDataDto);
                        }
                        Map<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> deviceVlanStpPortTypesMap = dataCache
                                .getDeviceVlanStpPortTypesMap();

                        // Filtering uses the original params, not modifiedParams. For example,
                        // requested devices [] with VLANs [10] returns VLAN 10 ports of every
                        // device in the cache.
                        Set<DeviceSerial> deviceSerials = params.getDeviceSerials().isEmpty() ? Collections.emptySet()
                                : new HashSet<>(params.getDeviceSerials());
                        Set<Short> vlanIndexes = params.getVlanIndexes().isEmpty() ? Collections.emptySet()
                                : new HashSet<>(params.getVlanIndexes());

                        /*
                         * Add the ports of the requested device serials and VLANs into the flat result list.
                         * An empty filter set matches everything.
                         */
                        for (Map.Entry<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> deviceEntry : deviceVlanStpPortTypesMap.entrySet()) {
                            DeviceSerial deviceSerial = deviceEntry.getKey();
                            if (!deviceSerials.isEmpty() && !deviceSerials.contains(deviceSerial)) {
                                continue;
                            }
                            Map<Short, Map<StpPortType, List<StpPort>>> vlanStpPortTypesMap = deviceEntry.getValue();
                            for (Map.Entry<Short, Map<StpPortType, List<StpPort>>> vlanEntry : vlanStpPortTypesMap.entrySet()) {
                                Short vlanIndex = vlanEntry.getKey();
                                if (!vlanIndexes.isEmpty() && !vlanIndexes.contains(vlanIndex)) {
                                    continue;
                                }
                                Map<StpPortType, List<StpPort>> stpPortTypesMap = vlanEntry.getValue();
                                // Every port type of a matching VLAN is added, in the map's
                                // iteration order.
                                for (List<StpPort> portList : stpPortTypesMap.values()) {
                                    result.addAll(portList);
                                }
                            }
                        }
                    }

                    return new LanJobListResult<>(request, result);
                } catch (Exception e) {
                    // Every failure becomes an error result here, so this call never throws, and
                    // execute's catch and JobExecutionException path is not reached.
                    LOGGER.error("", e);
                    return new LanJobListResult<>(request, e);
                }
            }
        };

    }
}
