/*
 * Builds one historical QoS policy result as a scheduled job. execute reads its inputs from the
 * job data map and checks the user's view access to the requested device. If access fails, it
 * stores a placeholder DTO and throws JobExecutionException. Otherwise it sends the request to all
 * nodes, then merges each returned policy DTO into the first using the requested policy name. With
 * no results, it builds an empty DTO instead. The outcome is always colored before getResult
 * exposes it. interrupt cancels the outstanding node request.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalPolicyRequest;
import com.melritix.lanet.server.core.node.services.QoSServerServices;
import com.melritix.lanet.server.core.scheduler.ResultJob;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosHistoricalPolicyRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class QosHistoricalPolicyJob implements ResultJob<QosHistoricalPolicyDto> {
    private static final Logger LOGGER = LogManager.getLogger();
    private QoSServerServices services;
    private QosHistoricalPolicyRequest request;
    private UserDeviceAccess userDeviceAccess;
    private QosHistoricalPolicyDto data;
    /**
     * Set to true by interrupt before the node request is cancelled.
     */
    private boolean isInterrupted = false;

    //Node Distribution
    private UUID nodeRequestId;
    /**
     * Stored with nodeRequestId so that interrupt can cancel the request that is in progress.
     */
    private NodeQosHistoricalPolicyRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        this.setJobParameters(context.getJobDetail().getJobDataMap());

        // With no user, the result is a policy DTO with empty device and interface names and the job fails.
        if (this.userDeviceAccess == null) {
            UserDeviceAccessException userDeviceAccessException = new UserDeviceAccessException("No authenticated user");
            QosHistoricalPolicyDto qosHistoricalPolicyDto = new QosHistoricalPolicyDto(this.request.getSerial(), "", "");
            this.data = qosHistoricalPolicyDto;
            // data is set before throwing, so getResult still returns the placeholder after the
            // job fails.
            throw new JobExecutionException(userDeviceAccessException);
        }

        DeviceSerial grabRequestDeviceSerial = this.request.getSerial();
        // Users with all-view access skip the per-device check.
        if (!this.userDeviceAccess.getEffectiveAllViewAccess()) {
            Set<DeviceSerial> viewDevices = this.userDeviceAccess.getViewDevices();
            if (!viewDevices.contains(grabRequestDeviceSerial)) {
                UserDeviceAccessException userDeviceAccessException = new UserDeviceAccessException("Selected device is not authorized for viewing");
                QosHistoricalPolicyDto qosHistoricalPolicyDto = new QosHistoricalPolicyDto(this.request.getSerial(), "", "");

                this.data = qosHistoricalPolicyDto;
                throw new JobExecutionException(userDeviceAccessException);
            }
        }

        this.nodeRequestId = this.services.getServerNodeDistributionService().generateRequestId();
        this.nodeRequest = new NodeQosHistoricalPolicyRequest(this.request);
        Collection<NodeResult> results = this.services.getServerNodeDistributionService().process(this.nodeRequestId, this.nodeRequest);

        if (results.size() >= 1) {
            List<NodeResult> r = new ArrayList<>(results);
            // Every node result is cast to QosHistoricalPolicyDto, both here and in the loop
            // below. A result of any other type ends execute with a ClassCastException.
            this.data = (QosHistoricalPolicyDto) r.get(0);
            LOGGER.info("merging " + r.size() + " results (QosHistoricalPolicyDto)");

            QosHistoricalPolicyDto runningTotal = null;
            for (NodeResult aresult : r) {
                QosHistoricalPolicyDto dto = (QosHistoricalPolicyDto) aresult;
                if (runningTotal == null) {
                    runningTotal = dto;
                } else {
                    // Merges into the first node's DTO, which modifies it. The requested policy
                    // name is passed on to every merge.
                    runningTotal.merge(dto, this.request.getPolicyName());
                }
            }
            this.data = runningTotal;
        } else {
            LOGGER.warn("the returned results QosHistoricalPolicyJob is empty...");
            // Unlike the chart job, the fallback device name is the configured system name. If the
            // device is unknown, the serial string is used instead.
            DeviceInfo deviceInfo = this.services.getConfigManager().getDeviceInfo(this.request.getSerial());
            String deviceName = (deviceInfo != null) ? deviceInfo.getSystemName() : this.request.getSerial().getSerialString();
            this.data = new QosHistoricalPolicyDto(this.request.getSerial(), deviceName, this.request.getInterfaceName());
            // The requested direction is copied so the empty result still reports which direction
            // was asked for.
            this.data.setDirection(this.request.getDirection());
        }

        // Runs for both the merged result and the empty fallback. Access failures never reach it,
        // because they throw earlier.
        QosHistoricalPolicyDto.colorDto(this.services.getColorsService(), this.data);

        LOGGER.debug("qos historical policy job done");
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        this.setInterrupted(true);
        this.services.getServerNodeDistributionService().cancelRequest(this.nodeRequestId, this.nodeRequest);
    }

    private void setInterrupted(boolean value) {
        isInterrupted = value;
    }

    private boolean isInterrupted() {
        return isInterrupted;
    }

    /**
     * Fills the services, request and access fields that execute reads, and it must run before
     * those fields are used.
     */
    public void setJobParameters(JobDataMap dataMap) {
        this.services = (QoSServerServices) dataMap.get(NFJobParams.SERVER_SERVICES.getName());
        this.request = (QosHistoricalPolicyRequest) dataMap.get(NFJobParams.REQUEST.getName());
        this.userDeviceAccess = (UserDeviceAccess) dataMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());
    }

    @Override
    public QosHistoricalPolicyDto getResult() {
        return this.data;
    }
}
