/*
 * Runs a video-operation time-series report job for the serial named in the report and
 * concatenates every node's time-series items into one result. It resolves the queryable devices
 * and sends one node-distribution request with the date range and threshold settings. Nodes that
 * failed contribute an error advisory carrying the node id and exception message rather than
 * items. If device access is refused, it sets an empty result with an error advisory and sends
 * nothing. The request id and request are kept in fields for cancelRequest.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaVideoOpTSRequest;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaVideoOperationTSJobSnmp
        extends IpslaTimeSeriesJobSnmp<IpslaTimeSeriesResult> {

    private UUID nodeRequestId;
    private NodeRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException {

        super.execute(context);

        // The cast requires the job's report to be an IpslaVideoOperationTSReport; its serial
        // narrows the device lookup below.
        IpslaVideoOperationTSReport report =
                (IpslaVideoOperationTSReport) getReport();

        List<DeviceSerial> deviceSerials = null;
        try {
            // The report's serial is passed so the lookup can be narrowed to that device; an
            // access failure ends the job with an error result.
            deviceSerials =
                    getDeviceSerialsToQueryFor(report.getSerial());

        } catch (UserDeviceAccessException e) {
            // The user may not access the devices to query,
            // set an error result.
            IpslaTimeSeriesResult errorResult =
                    new IpslaTimeSeriesResult(
                            report.getStartDate(), report.getEndDate());

            ReportAdvisory advisory =
                    new ReportAdvisory(
                        Severity.ERROR, e.getMessage());

            errorResult.addReportAdvisory(advisory);

            setResult(errorResult);

            // Returning here means no node request is generated or sent for this run.
            return;
        }

        IpslaThresholdSettings thresholdSettings =
                report.getThresholdSettings();

        // The id and request are stored so cancelRequest can cancel this exact dispatch.
        nodeRequestId = getServices()
                .getServerNodeDistributionService()
                    .generateRequestId();

        nodeRequest =
                new NodeIpslaVideoOpTSRequest(
                        report.getStartDate(), report.getEndDate(),
                        deviceSerials, thresholdSettings);

        Collection<NodeResult> results = getServices()
                .getServerNodeDistributionService()
                    .process(nodeRequestId, nodeRequest);

        setResult(aggregate(results));
    }

    @Override
    protected void cancelRequest() {
        getServices()
            .getServerNodeDistributionService()
                .cancelRequest(nodeRequestId, nodeRequest);
    }

    /**
     * Each node's item list gets the running items appended after it and then becomes the running
     * list, so the last node's items come first and no duplicates are removed. Example: node A
     * gives [a1] and node B gives [b1, b2]; after A the list is [a1], and after B it is [b1, b2,
     * a1]. Results of any other type are ignored.
     */
    private IpslaTimeSeriesResult aggregate(Collection<NodeResult> results) {
        IpslaReport report = getReport();

        IpslaTimeSeriesResult runningAggregate = new IpslaTimeSeriesResult(
                report.getStartDate(), report.getEndDate());

        for (NodeResult result : results) {
            if (result instanceof IpslaTimeSeriesResult) {
                IpslaTimeSeriesResult timeSeriesResult =
                        (IpslaTimeSeriesResult) result;

                List<IpslaTimeSeriesItem> items =
                        timeSeriesResult.getItems();

                // This appends onto the node result's own list, which is then reused as the
                // aggregate list rather than copied.
                items.addAll(runningAggregate.getItems());
                runningAggregate.setItems(items);

            } else if (result instanceof NodeExceptionNodeResult) {
                NodeExceptionNodeResult exceptionResult =
                        (NodeExceptionNodeResult) result;

                // This advisory names the failing node, unlike the access-error advisory, which
                // carries only the message.
                ReportAdvisory resultMessage =
                        new ReportAdvisory(
                                Severity.ERROR,
                                exceptionResult.getNodeId(),
                                exceptionResult.getException().getMessage());

                runningAggregate.addReportAdvisory(resultMessage);
            }
        }

        return runningAggregate;
    }
}
