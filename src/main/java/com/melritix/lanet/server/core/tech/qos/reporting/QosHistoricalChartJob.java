/*
 * Builds one historical QoS chart as a scheduled job. execute reads the services, request and user
 * access from the job data map, then checks that the user may view the requested device. If the
 * check passes, it sends the request to all nodes through the node distribution service and merges
 * every returned chart DTO into the first one. When there are no results or merging fails, it
 * builds an empty chart instead. Every chart type except interface bandwidth is then colored. The
 * result is kept for getResult, and interrupt cancels the node request that execute sent.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.server.core.node.services.QoSServerServices;
import com.melritix.lanet.server.core.scheduler.ResultJob;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosHistoricalChartRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * The CHART job: collects the chart results of all nodes and merges them into one chart.
 */
public class QosHistoricalChartJob implements ResultJob<QosHistoricalChartDto> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final boolean DEBUG_CHART = false;
    private QoSServerServices services;
    private QosHistoricalChartRequest request;
    private UserDeviceAccess userDeviceAccess;
    /**
     * Holds the job's result for getResult. It stays null if execute has not run, and also when
     * every node result was something other than a chart DTO.
     */
    private QosHistoricalChartDto data;
    private UUID nodeRequestId;
    private NodeQosHistoricalChartRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        LOGGER.info("starting qos historical job");
        long start = System.currentTimeMillis();
        // Must run first, because every later step reads the services, request and access fields
        // it fills.
        this.setJobParameters(context.getJobDetail().getJobDataMap());

        // With no user, the job ends normally. It stores a chart with empty device and interface
        // names and the access exception attached, instead of throwing.
        if (this.userDeviceAccess == null) {
            UserDeviceAccessException userDeviceAccessException = new UserDeviceAccessException("No authenticated user");
            QosHistoricalChartDto qosHistoricalChartDto = new QosHistoricalChartDto(this.request.getSerial(), "", "", this.request.getStart(), this.request.getEnd(), this.request.getChartType());
            qosHistoricalChartDto.setThrowable(userDeviceAccessException);
            this.data = qosHistoricalChartDto;
            return;
        }

        DeviceSerial grabRequestDeviceSerial = this.request.getSerial();
        // Users with all-view access skip the check against their set of viewable devices.
        if (!this.userDeviceAccess.getEffectiveAllViewAccess()) {
            Set<DeviceSerial> viewDevices = this.userDeviceAccess.getViewDevices();
            if (!viewDevices.contains(grabRequestDeviceSerial)) {
                UserDeviceAccessException userDeviceAccessException = new UserDeviceAccessException("Selected device is not authorized for viewing");
                QosHistoricalChartDto qosHistoricalChartDto = new QosHistoricalChartDto(this.request.getSerial(), "", "", this.request.getStart(), this.request.getEnd(), this.request.getChartType());
                qosHistoricalChartDto.setThrowable(userDeviceAccessException);
                this.data = qosHistoricalChartDto;
                return;
            }
        }

        //Use Node Distribution to get results from all nodes for this chart
        this.nodeRequestId = this.services.getServerNodeDistributionService().generateRequestId();
        this.nodeRequest = new NodeQosHistoricalChartRequest(this.request);
        Collection<NodeResult> results = this.services.getServerNodeDistributionService().process(this.nodeRequestId, this.nodeRequest);
        LOGGER.info("number of node results: " + results.size());

        if (results.size() >= 1) {
            //put the results into a list for merging
            List<NodeResult> nodeResults = new ArrayList<>(results);
            // Cleared so that an exception during merging can't leave a result from an earlier
            // run.
            this.data = null;
            try {
                LOGGER.info("merging " + nodeResults.size() + " results (QosHistoricalChartDto)");
                QosHistoricalChartDto runningTotal = null;
                //merge all node charts into one total QosHistoricalChartDto object
                for (NodeResult aNodeResult : nodeResults) {
                    // The first chart DTO becomes the running total and the others are merged into
                    // it, which modifies that first DTO. For example, results [A, exception, B]
                    // give A merged with B, and the exception is only logged.
                    if (aNodeResult instanceof QosHistoricalChartDto) {
                        QosHistoricalChartDto dto = (QosHistoricalChartDto) aNodeResult;
                        if (runningTotal == null) {
                            runningTotal = dto;
                        } else {
                            runningTotal.merge(dto);
                        }
                    } else if (aNodeResult instanceof NodeExceptionNodeResult) {
                        NodeExceptionNodeResult exceptionResult = (NodeExceptionNodeResult) aNodeResult;
                        LOGGER.error(String.format("An exception occurred in processing nodeId=%s", exceptionResult.getNodeId()), exceptionResult.getException());
                    }
                }
                this.data = runningTotal;
            } catch (Exception e) {
                LOGGER.error("An exception occured while merging QosHistoricalChartDto results! Returning an empty result.", e);
                this.data = createEmptyQosHistoricalChartDto(this.request, this.services.getConfigManager(), e);
            }
        } else {
            LOGGER.warn("Empty node results! returning an empty QosHistoricalChartDto result.");
            this.data = createEmptyQosHistoricalChartDto(this.request, this.services.getConfigManager());
        }

        // The interface bandwidth chart is not colored by the color service
        if (!QoSHistoricalChartType.INTERFACE_BANDWIDTH.equals(this.nodeRequest.getRequest().getChartType()) && this.data != null) {
            ColorsService colorsService = this.services.getColorsService();
            // The null check above means coloring is skipped when no node returned a chart DTO.
            QosHistoricalChartDto.colorDto(colorsService, this.data);
            debugChart(this.data);
        }

        long end = System.currentTimeMillis();
        LOGGER.info("qos historical job done: " + data);
        // Elapsed milliseconds are shown as seconds with three decimals, so 1234 ms prints as
        // "completed in 1.234s".
        LOGGER.info(String.format("completed in %.3fs", (end - start) / 1000.0));
    }

    /**
     * Builds an empty chart that has no attached throwable.
     */
    private static QosHistoricalChartDto createEmptyQosHistoricalChartDto(QosHistoricalChartRequest request, SdfConfigManager configManager) {
        return createEmptyQosHistoricalChartDto(request, configManager, null);
    }

    /**
     * Builds a chart for the requested period and type, with empty inbound and outbound policy
     * DTOs. The device name is the configured host name, or the serial's string form if the device
     * is unknown.
     */
    private static QosHistoricalChartDto createEmptyQosHistoricalChartDto(QosHistoricalChartRequest request, SdfConfigManager configManager, Throwable throwable) {
        DeviceSerial serial = request.getSerial();
        DeviceInfo deviceInfo = configManager.getDeviceInfo(request.getSerial());
        String deviceName = (deviceInfo != null) ? deviceInfo.getHostName() : serial.toString();
        String interfaceName = request.getInterfaceName();
        QosHistoricalChartDto data = new QosHistoricalChartDto(serial, deviceName, interfaceName, request.getStart(), request.getEnd(), request.getChartType());
        data.setInPolicyDto(new QosHistoricalPolicyDto(serial, deviceName, interfaceName));
        data.setOutPolicyDto(new QosHistoricalPolicyDto(serial, deviceName, interfaceName));
        data.setThrowable(throwable);
        return data;
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // Cancels the node request using the id and request object that execute stored.
        this.services.getServerNodeDistributionService().cancelRequest(this.nodeRequestId, this.nodeRequest);
    }

    /**
     * Each value is cast to its expected type, so a value of another type under one of these keys
     * throws ClassCastException.
     */
    public void setJobParameters(JobDataMap dataMap) {
        this.services = (QoSServerServices) dataMap.get(NFJobParams.SERVER_SERVICES.getName());
        this.request = (QosHistoricalChartRequest) dataMap.get(NFJobParams.REQUEST.getName());
        this.userDeviceAccess = (UserDeviceAccess) dataMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());
    }

    @Override
    public QosHistoricalChartDto getResult() {
        return this.data;
    }

    private static void debugChart(QosHistoricalChartDto chart) {
    }

    /**
     * Logs how many charts, datasets per chart and points per dataset there are, only when debug
     * logging is on. Any exception while reading them is logged rather than thrown.
     */
    private static void showChartInfo(String name, Map<QosChartType, QosChartDto> chartMap) {
        if (LOGGER.isDebugEnabled()) {
            try {
                LOGGER.debug(String.format("%s has %s charts:", name, chartMap.size()));
                for (Map.Entry<QosChartType, QosChartDto> entry : chartMap.entrySet()) {
                    Collection<QosDatasetDto> datasets = entry.getValue().getDatasets();
                    LOGGER.debug(String.format("  %s has %s datasets:", entry.getKey().name(), datasets.size()));
                    for (QosDatasetDto dataset : datasets) {
                        LOGGER.debug(String.format("    %s has %s points:", dataset.getName(), dataset.getDataPoints().size()));
                    }
                }
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }
}
