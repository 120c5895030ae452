/*
 * Runs an IP SLA test-status report job and merges node results into one map from device serial to
 * device data. After base setup it resolves the queryable devices. It then sends one
 * node-distribution request with the report's date range, threshold settings and IP SLA type. If
 * device access is refused, it sets an empty result with no advisory and sends nothing. The
 * request id and request are held in fields so cancelRequest targets the request this run sent.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTestStatusReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestStatusResult;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaTestStatusRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaTestStatusJobSnmp extends IpslaReportJobSnmp<IpslaTestStatusResult> {

    private UUID nodeRequestId;
    private NodeRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        super.execute(context);

        // The cast requires the job's report to be an IpslaTestStatusReport; any other report type
        // fails here with a ClassCastException before any query is made.
        IpslaTestStatusReport report = (IpslaTestStatusReport) getReport();

        List<DeviceSerial> deviceSerials;
        try {
            // Passes null rather than a report serial; an access failure is turned into an empty
            // result below, not an error.
            deviceSerials = getDeviceSerialsToQueryFor(null);
        } catch (UserDeviceAccessException e) {
            // The user may not access the devices to query,
            // set an empty result.
            IpslaTestStatusResult errorResult = new IpslaTestStatusResult(report.getStartDate(), report.getEndDate());
            // Unlike the other report jobs, no advisory is attached, so the caller sees an empty
            // result with no reason given.
            setResult(errorResult);

            return;
        }

        IpslaThresholdSettings thresholdSettings = report.getThresholdSettings();

        nodeRequestId = getServices().getServerNodeDistributionService().generateRequestId();
        // Besides the dates, devices and thresholds, the request carries the report's IP SLA type
        // so the nodes can filter by it.
        nodeRequest = new NodeIpslaTestStatusRequest(report.getStartDate(), report.getEndDate(), deviceSerials,
                thresholdSettings, report.getIpslaType());

        Collection<NodeResult> results = getServices().getServerNodeDistributionService()
                .process(nodeRequestId, nodeRequest);

        setResult(aggregate(results));
    }

    private IpslaTestStatusResult aggregate(Collection<NodeResult> results) {
        ValidationUtils.checkNull(results);

        IpslaReport report = getReport();

        // putAll lets a later node overwrite an earlier one for the same serial, so when two nodes
        // report one device the last in iteration order wins. Results of other types, including
        // node exceptions, are dropped without an advisory.
        Map<DeviceSerial, IpslaDeviceDto> dataMap = new HashMap<>();
        for (NodeResult result : results) {
            if (result instanceof IpslaTestStatusResult) {
                IpslaTestStatusResult testStatusResult = (IpslaTestStatusResult) result;
                ImmutableMap<DeviceSerial, IpslaDeviceDto> resultMap = testStatusResult.getResultMap();
                dataMap.putAll(resultMap);
            }
        }

        return new IpslaTestStatusResult(report.getStartDate(), report.getEndDate(), dataMap);
    }

    @Override
    protected void cancelRequest() {
        getServices().getServerNodeDistributionService().cancelRequest(nodeRequestId, nodeRequest);
    }

}
