/*
 * Runs a video-operation threshold report job for the serial in the report and gathers per-node
 * aggregate health items into one result. It resolves the queryable devices and sends one
 * node-distribution request with the report's date range and threshold settings. It then collects
 * every node's items in node order. A node that failed adds an error advisory naming that node. If
 * device access is refused, it sets an empty result with an error advisory and sends nothing. The
 * request id and request live in fields so cancelRequest cancels what this run sent.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationThresholdReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaVideoOpThresholdRequest;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaVideoOperationThresholdJobSnmp extends IpslaReportJobSnmp<IpslaAggregateHealthResult> {

    private UUID nodeRequestId;
    private NodeRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        super.execute(context);

        // The cast requires the job's report to be an IpslaVideoOperationThresholdReport; its
        // serial narrows the device lookup.
        IpslaVideoOperationThresholdReport report = (IpslaVideoOperationThresholdReport) getReport();

        List<DeviceSerial> deviceSerials = null;
        try {
            deviceSerials = getDeviceSerialsToQueryFor(report.getSerial());
        } catch (UserDeviceAccessException e) {
            // The user may not access the devices to query,
            // set an error result.
            IpslaAggregateHealthResult errorResult = new IpslaAggregateHealthResult(report.getStartDate(),
                    report.getEndDate());

            // This advisory carries only the access exception's message, with no node id, because
            // no node has been asked yet.
            ReportAdvisory advisory = new ReportAdvisory(Severity.ERROR, e.getMessage());
            errorResult.addReportAdvisory(advisory);

            setResult(errorResult);
            // No node request is created on this path, so the request fields are left unchanged.
            return;
        }

        IpslaThresholdSettings thresholdSettings = report.getThresholdSettings();

        // A new request id per run, kept with the request so cancelRequest can refer to this
        // dispatch.
        nodeRequestId = getServices().getServerNodeDistributionService().generateRequestId();
        nodeRequest = new NodeIpslaVideoOpThresholdRequest(report.getStartDate(), report.getEndDate(), deviceSerials,
                thresholdSettings);

        Collection<NodeResult> results = getServices().getServerNodeDistributionService().process(nodeRequestId,
                nodeRequest);

        setResult(aggregate(results));
    }

    @Override
    protected void cancelRequest() {
        getServices().getServerNodeDistributionService().cancelRequest(nodeRequestId, nodeRequest);
    }

    /**
     * Items are passed one by one to addItem in the order the nodes' results arrive. Failed nodes
     * add an error advisory with their node id and exception message, and results of any other
     * type are ignored, so the result can hold both items and advisories.
     */
    private IpslaAggregateHealthResult aggregate(Collection<NodeResult> results) {
        IpslaReport report = getReport();

        IpslaAggregateHealthResult runningAggregate = new IpslaAggregateHealthResult(report.getStartDate(),
                report.getEndDate());

        for (NodeResult result : results) {
            if (result instanceof IpslaAggregateHealthResult) {
                IpslaAggregateHealthResult aggregatedHealthResult = (IpslaAggregateHealthResult) result;

                List<IpslaAggregateItem> items = aggregatedHealthResult.getItems();
                // Items are added through addItem rather than by replacing the list, so whatever
                // that method does with each item applies across all nodes.
                for (IpslaAggregateItem item : items) {
                    runningAggregate.addItem(item);
                }
            } else if (result instanceof NodeExceptionNodeResult) {
                NodeExceptionNodeResult exceptionResult = (NodeExceptionNodeResult) result;

                ReportAdvisory resultMessage = new ReportAdvisory(Severity.ERROR, exceptionResult.getNodeId(),
                        exceptionResult.getException().getMessage());

                runningAggregate.addReportAdvisory(resultMessage);
            }
        }

        return runningAggregate;
    }

}
