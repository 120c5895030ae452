/*
 * Builds a time-series view of overall IPSLA health by sending the user's permitted devices
 * through the server node distribution service and merging the per-timestamp counts from all
 * nodes. execute resolves the devices, stores the generated request id and the request in fields,
 * processes them, and hands the node results to the aggregate methods. cancelRequest uses the same
 * fields. Unlike the non-time-series overall health job, it applies no flex search filter and
 * passes the device list on exactly as it was returned.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaHealthItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthTSResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaDistributionRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaOverallHealthTSJobSnmp extends IpslaTimeSeriesJobSnmp<IpslaOverallHealthTSResult> {

    private UUID nodeRequestId;
    private NodeRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        super.execute(context);
        IpslaReport report = this.getReport();

        List<DeviceSerial> deviceSerials = null;

        try {
            deviceSerials = getDeviceSerialsToQueryFor(null);
        } catch (UserDeviceAccessException e) {
            // An access failure ends the job with an empty result carrying one ERROR advisory; on
            // this path nodeRequestId and nodeRequest stay unset.
            IpslaOverallHealthTSResult errorResult = new IpslaOverallHealthTSResult(report.getStartDate(), report.getEndDate());
            ReportAdvisory advisory = new ReportAdvisory(Severity.ERROR, e.getMessage());
            errorResult.addReportAdvisory(advisory);
            setResult(errorResult);
            return;
        }

        IpslaThresholdSettings thresholdSettings = report.getThresholdSettings();

        nodeRequestId = this.getServices().getServerNodeDistributionService().generateRequestId();

        nodeRequest = new NodeIpslaDistributionRequest(report.getStartDate(), report.getEndDate(), deviceSerials, thresholdSettings);

        Collection<NodeResult> results = this.getServices().getServerNodeDistributionService().process(nodeRequestId, nodeRequest);

        setResult(aggregate(results));
    }

    /**
     * Merges the node results keyed by timestamp. The first item seen for a time is stored as
     * given, and later items for that time are summed into a new item. For example, node one
     * reporting 5 attempts, 4 passes and 1 error at time 1000, and node two reporting 3 attempts
     * and 3 passes at 1000, give 8 attempts, 7 passes and 1 error for time 1000.
     */
    private IpslaOverallHealthTSResult aggregate(Collection<NodeResult> results) {
        IpslaReport report = getReport();
        IpslaOverallHealthTSResult runningAggregate = new IpslaOverallHealthTSResult(report.getStartDate(), report.getEndDate());
        Map<Long, IpslaHealthItem> dataMap = new HashMap<Long, IpslaHealthItem>();

        for (NodeResult result : results) {
            if (result instanceof IpslaOverallHealthTSResult) {
                IpslaOverallHealthTSResult overallHealthResult = (IpslaOverallHealthTSResult)result;
                Map<Long, IpslaHealthItem> healthMap = overallHealthResult.getHealthMap();

                for (Long time : healthMap.keySet()) {
                    IpslaHealthItem ipslaHealthItem = dataMap.get(time);

                    if (ipslaHealthItem == null) {
                        dataMap.put(time, healthMap.get(time));
                    } else {
                        // The incoming item is passed as first and the stored one as second, so
                        // when both exist the sum goes into a fresh item and neither node's object
                        // is changed.
                        dataMap.put(time, aggregate(healthMap.get(time), ipslaHealthItem));
                    }
                }
            } else if (result instanceof NodeExceptionNodeResult) {
                // Node failures do not stop the merge: each one becomes an ERROR advisory with the
                // node id, and the data from the other nodes is still combined.
                NodeExceptionNodeResult exceptionResult = (NodeExceptionNodeResult)result;
                ReportAdvisory resultMessage = new ReportAdvisory(Severity.ERROR, exceptionResult.getNodeId(), exceptionResult.getException().getMessage());
                runningAggregate.addReportAdvisory(resultMessage);
            }
        }

        // The merged map is set only once, after every node result has been processed; if every
        // node failed, the result holds an empty map plus the advisories.
        runningAggregate.setHealthMap(dataMap);
        return runningAggregate;
    }

    /**
     * Only the attempts, error, warning and pass counts are summed onto the new item. A null
     * second returns first unchanged, and any other null combination returns a newly built item
     * with none of these counts set.
     */
    private IpslaHealthItem aggregate(IpslaHealthItem first, IpslaHealthItem second) {

        IpslaHealthItem ipslaHealthItem = new IpslaHealthItem();

        if (first != null && second == null) {
            return first;
        } else if (first != null && second != null) {
            ipslaHealthItem.setAttempts(first.getAttempts() + second.getAttempts());
            ipslaHealthItem.setErrorCount(first.getErrorCount() + second.getErrorCount());
            ipslaHealthItem.setWarningCount(first.getWarningCount() + second.getWarningCount());
            ipslaHealthItem.setPassCount(first.getPassCount() + second.getPassCount());
        }
        return ipslaHealthItem;

    }

    @Override
    protected void cancelRequest() {
        // Uses the id and request saved by execute, so it refers to the latest request this job
        // instance sent.
        this.getServices().getServerNodeDistributionService().cancelRequest(nodeRequestId, nodeRequest);
    }
}
