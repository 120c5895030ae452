/*
 * Runs an IP SLA test-info report as a scheduled job and merges the per-node answers into one
 * result keyed by device serial. After the base job setup it resolves the devices the user may
 * query. It then sends one node-distribution request carrying the report's date range and
 * threshold settings. If device access is refused, it instead sets an empty result carrying an
 * error advisory and sends nothing. The request id and request are kept in fields so that
 * cancelRequest cancels the same request this run sent; they are only set once execute reaches the
 * dispatch step.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestInfoResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaTestInfoRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaTestInfoJobSnmp extends IpslaReportJobSnmp<IpslaTestInfoResult> {

    private UUID nodeRequestId;
    private NodeRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        super.execute(context);

        IpslaReport report = getReport();

        List<DeviceSerial> deviceSerials = null;
        try {
            // Passes null instead of a specific serial; a UserDeviceAccessException here ends the
            // job early with an error result rather than propagating.
            deviceSerials = getDeviceSerialsToQueryFor(null);

        } catch (UserDeviceAccessException e) {
            // The user may not access the devices to query,
            // set an error result.
            IpslaTestInfoResult errorResult = new IpslaTestInfoResult(
                    report.getStartDate(), report.getEndDate());
            ReportAdvisory advisory = new ReportAdvisory(Severity.ERROR,
                    e.getMessage());
            errorResult.addReportAdvisory(advisory);
            setResult(errorResult);

            // Returning here skips the node request entirely, so nodeRequestId and nodeRequest
            // keep whatever values they had before this run.
            return;
        }

        IpslaThresholdSettings thresholdSettings = report
                .getThresholdSettings();

        // A fresh id is generated per run and stored, together with the request, so a later
        // cancelRequest can name exactly this dispatch.
        nodeRequestId = getServices().getServerNodeDistributionService()
                .generateRequestId();
        nodeRequest = new NodeIpslaTestInfoRequest(report.getStartDate(),
                report.getEndDate(), deviceSerials, thresholdSettings);

        // The returned collection may hold results of several types; aggregate keeps only
        // IpslaTestInfoResult entries.
        Collection<NodeResult> results = getServices()
                .getServerNodeDistributionService().process(nodeRequestId,
                        nodeRequest);

        setResult(aggregate(results));
    }

    @Override
    protected void cancelRequest() {
        getServices().getServerNodeDistributionService().cancelRequest(
                nodeRequestId, nodeRequest);
    }

    /**
     * Merges info lists by device serial: the first list seen for a serial is taken as it is, and
     * later lists for the same serial only add pairs that are not already contained (by equals).
     * Results of any other type, including node exceptions, are skipped, so failures add no
     * advisory here. Example: node A gives serial S [p1, p2] and node B gives S [p2, p3]; the map
     * ends with S -> [p1, p2, p3].
     */
    private IpslaTestInfoResult aggregate(Collection<NodeResult> results) {
        IpslaReport report = getReport();
        IpslaTestInfoResult runningAggregate = new IpslaTestInfoResult(
                report.getStartDate(), report.getEndDate());
        Map<DeviceSerial, List<IpslaInfoPair>> dataMap = new HashMap<DeviceSerial, List<IpslaInfoPair>>();
        for (NodeResult result : results) {
            if (result instanceof IpslaTestInfoResult) {
                IpslaTestInfoResult testInfoResult = (IpslaTestInfoResult) result;
                Map<DeviceSerial, List<IpslaInfoPair>> testInfoMap = testInfoResult
                        .getTestInfoMap();
                for (DeviceSerial serial : testInfoMap.keySet()) {
                    List<IpslaInfoPair> list = dataMap.get(serial);
                    if (list == null) {
                        // The node result's own list object is stored, so later merges for this
                        // serial add to that list in place.
                        dataMap.put(serial, testInfoMap.get(serial));
                    } else {
                        for (IpslaInfoPair testInfo : testInfoMap.get(serial)) {
                            // contains scans the list, so merging costs grow with the product of
                            // the list sizes for a serial.
                            if (!list.contains(testInfo)) {
                                list.add(testInfo);
                            }
                        }
                        dataMap.put(serial, list);
                    }
                }
            }
        }

        runningAggregate.setTestInfoMap(dataMap);

        return runningAggregate;
    }

}
