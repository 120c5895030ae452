/*
 * Runs on the server as a scheduled job that answers one user's Layer 2 QoS statistics request.
 * setJobParameters pulls the services, request and user access from the job data map. execute
 * checks view access, sends the request to the nodes through the node distribution service, merges
 * the per-node recordsets and applies the request filter. It then adds interface name and port
 * type columns from historical interface info. Every path ends in setResult with a RecordsetDto
 * that carries either data or an access exception.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.core.node.services.QoSServerServices;
import com.melritix.lanet.server.core.scheduler.ResultJobImpl;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class Layer2QosStatsJob extends ResultJobImpl<RecordsetDto> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    /**
     * Holds one batching logger per device serial string. Interface indexes missing historical
     * info are collected there, so per-row lookup misses become batched WARN lines on the polling
     * logger, using the one-second interval in the config.
     */
    private final KeyedBatchingItemLoggers HISTORICAL_INTERFACE_INFO_MISSING_BATCHING_LOGGERS = new KeyedBatchingItemLoggers(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER, Level.WARN, "Historical interface info missing on device %s for interface indexes: {}", Duration.ofSeconds(1).toMillis()).build());

    /**
     * Builds the where clause totalPacketsDropped=?, which execute binds to 0.0 so rows with no
     * drops are deleted.
     */
    private static final String NO_DROPPED_PACKETS_FILTER_STRING = String.format("%s=?", "totalPacketsDropped");

    /**
     * Single-bit mask on cosMap; a row survives the priority filter only if this bit is set.
     */
    private static final byte PRIORITY_QUEUE_BYTE_FILTER = (byte) 0b00100000;

    private UserDeviceAccess userDeviceAccess;
    private QoSServerServices qosServerServices;
    private Layer2QosStatsRequest request;
    private HistoricalDeviceInfoService historicalDeviceInfoService;

    private UUID nodeDistributionRequestId;
    private NodeLayer2QosStatsDistributionRequest nodeDistributionRequest;

    public Layer2QosStatsJob() {};

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        LOGGER.info("Starting Layer 2 qos stats job");
        setJobParameters(context.getJobDetail().getJobDataMap());
        if (userDeviceAccess == null) {
            UserDeviceAccessException userDeviceAccessException = new UserDeviceAccessException("No authenticated user");
            RecordsetDto recordsetDto = new RecordsetDto(null, userDeviceAccessException);
            setResult(recordsetDto);
            return;
        }

        DeviceSerial grabRequestDeviceSerial = request.getDeviceSerial();
        // Users without all-view access must have the requested device in their view set;
        // otherwise the job stops with an error result and no node is queried.
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();
            if (!viewDevices.contains(grabRequestDeviceSerial)) {
                UserDeviceAccessException userDeviceAccessException = new UserDeviceAccessException("Selected device is not authorized for viewing");
                RecordsetDto recordsetDto = new RecordsetDto(null, userDeviceAccessException);
                setResult(recordsetDto);
                return;
            }
        }

        nodeDistributionRequestId = this.qosServerServices.getServerNodeDistributionService().generateRequestId();
        nodeDistributionRequest = new NodeLayer2QosStatsDistributionRequest(this.request);

        Collection<NodeResult> nodeResultsCollection = qosServerServices.getServerNodeDistributionService().process(nodeDistributionRequestId, nodeDistributionRequest);
        LOGGER.info("Number of node results: {}", nodeResultsCollection.size());
        if (!nodeResultsCollection.isEmpty()) {
            // Each node result is cast to RecordsetDto. Nulls, DTOs whose data is null (such as a
            // failed node query) and empty recordsets are dropped, so such a node contributes
            // nothing.
            List<RecordsetDto> recordsetDtos = nodeResultsCollection.stream()
                    .filter(Objects::nonNull)
                    .map(result -> (RecordsetDto)result)
                    .filter(recordsetDto -> recordsetDto.getData() != null)
                    .filter(recordsetDto -> !recordsetDto.getData().isEmpty())
                    .collect(Collectors.toList());
            if (!recordsetDtos.isEmpty()) {
                RecordsetDto recordsetDto = recordsetDtos.get(0);
                // Two or more results are folded left: for nodes A, B and C the loop computes
                // aggregate(aggregate(A, B), C), then derives rates once on the merged totals. A
                // single result passes on as the node returned it.
                if (recordsetDtos.size() >= 2) {
                    Recordset recordset = recordsetDto.getData();
                    for (int i = 1; i < recordsetDtos.size(); i++) {
                        recordset = Layer2QosStatAggregationUtils.aggregateRecordsets(recordset, recordsetDtos.get(i).getData());
                    }
                    Layer2QosStatAggregationUtils.postProcessRecordset(recordset);
                    recordsetDto = new RecordsetDto(recordset, null);
                }

                // The drop filter runs before the priority filter; each deletes from the recordset
                // in place and then rewraps it.
                if (this.request.getFilter().isInterfacesWithQueueDrops()) {
                    Recordset recordset = recordsetDto.getData();
                    recordset.delete().where(NO_DROPPED_PACKETS_FILTER_STRING, 0.0).execute();
                    recordsetDto = new RecordsetDto(recordset, null);
                }

                if (this.request.getFilter().isPriorityQueueStats()) {
                    Recordset recordset = recordsetDto.getData();
                    // The predicate returns true for rows to delete: a null cosMap, or one without
                    // the mask bit. For example, 0b00100001 & mask equals the mask, so that row is
                    // kept, while 0b00000001 gives 0 and is deleted.
                    recordset.delete().where("cosMap", (Byte cosMapByte) -> {
                        return cosMapByte == null || ((cosMapByte & PRIORITY_QUEUE_BYTE_FILTER) != PRIORITY_QUEUE_BYTE_FILTER);
                    }).execute();
                    recordsetDto = new RecordsetDto(recordset, null);
                }

                Recordset resultData = recordsetDto.getData();

                // Both columns start as empty strings and are filled per row from historical info.
                // A missing interface name falls back to the ifIndex as text, so 12 becomes "12";
                // a missing port type stays an empty string.
                resultData.addField(new FieldDef("interfaceName", "string", false, ""));
                resultData.addField(new FieldDef("portType", "string", false, ""));

                resultData.update()
                        .set("interfaceName", "deviceSerial", "ifIndex", (DeviceSerial deviceSerial, Long ifIndex) -> getValueFromHistoricalInterfaceInfoOrDefault(
                                deviceSerial,
                                ifIndex,
                                HistoricalInterfaceInfo::getInterfaceName,
                                ifIndex.toString()
                        ))
                        .set("portType", "deviceSerial", "ifIndex", (DeviceSerial deviceSerial, Long ifIndex) -> getValueFromHistoricalInterfaceInfoOrDefault(
                                deviceSerial,
                                ifIndex,
                                (historicalInterfaceInfo) -> Layer2QosStatAggregationUtils.getPortTypeString(historicalInterfaceInfo.getLanPortType()),
                                ""
                        ))
                        .execute();
                setResult(recordsetDto);
            } else {
                LOGGER.warn("Empty node results! returning empty RecordsetDto result");
                // The empty fallback uses the base schema, so unlike the data path it has no
                // interfaceName or portType column.
                setResult(new RecordsetDto(Layer2QosStatAggregationUtils.createNewRecordset(), null));
            }
        } else {
            LOGGER.warn("No node results! returning empty RecordsetDto result");
            setResult(new RecordsetDto(Layer2QosStatAggregationUtils.createNewRecordset(), null));
        }

    }

    /**
     * Looks up historical info for one device and interface and applies getFunction to it. On a
     * miss it records the ifIndex with that device's batching logger and returns defaultValue. All
     * four arguments must be non-null, including the default.
     */
    private <T> T getValueFromHistoricalInterfaceInfoOrDefault(final DeviceSerial deviceSerial, final Long ifIndex, final Function<HistoricalInterfaceInfo, T> getFunction, final T defaultValue) {
        ValidationUtils.checkAllNull(deviceSerial, ifIndex, getFunction, defaultValue);
        final HistoricalInterfaceInfo historicalInterfaceInfo = this.historicalDeviceInfoService.getHistoricalInterfaceInfo(deviceSerial, ifIndex);
        if (historicalInterfaceInfo != null) {
            return getFunction.apply(historicalInterfaceInfo);
        } else {
            final String deviceSerialString = deviceSerial.getSerialString();
            HISTORICAL_INTERFACE_INFO_MISSING_BATCHING_LOGGERS.getLogger(deviceSerialString).addItem(ifIndex.toString());
            return defaultValue;
        }
    }

    /**
     * historicalDeviceInfoService is taken from the server services, so the SERVER_SERVICES entry
     * must be present or this call fails with a NullPointerException.
     */
    public void setJobParameters(JobDataMap dataMap) {
        qosServerServices = (QoSServerServices) dataMap.get(NFJobParams.SERVER_SERVICES.getName());
        request = (Layer2QosStatsRequest) dataMap.get(NFJobParams.REQUEST.getName());
        userDeviceAccess = (UserDeviceAccess) dataMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());
        historicalDeviceInfoService = qosServerServices.getHistoricalDeviceInfoService();
    }


}
