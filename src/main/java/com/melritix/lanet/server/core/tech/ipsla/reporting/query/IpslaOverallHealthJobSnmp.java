/*
 * Builds an overall IPSLA health report by sending one request for the user's permitted devices
 * through the server node distribution service and merging what the nodes return. execute resolves
 * the device serials, narrows them by the report's flex search, stores the generated request id
 * and the request in fields, and processes them. aggregate then combines the node results into one
 * IpslaOverallHealthResult. cancelRequest reuses those two fields, so it refers to the request
 * that the latest execute call sent.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.google.common.base.Strings;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaOverallHealthRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaOverallHealthJobSnmp extends IpslaReportJobSnmp<IpslaOverallHealthResult> {

    private UUID nodeRequestId;
    private NodeRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        super.execute(context);
        IpslaReport report = getReport();

        Set<DeviceSerial> deviceSerialsToQueryFor;

        try {
            // The list is copied into a HashSet so duplicate serials collapse and retainAll below
            // can narrow the set in place.
            deviceSerialsToQueryFor = new HashSet<DeviceSerial>(getDeviceSerialsToQueryFor(null));
        } catch (UserDeviceAccessException e) {
            // If the user's device access cannot be resolved, the job finishes with an empty
            // result over the report's dates that carries one ERROR advisory, and no node request
            // is sent.
            IpslaOverallHealthResult errorResult = new IpslaOverallHealthResult(report.getStartDate(), report.getEndDate());
            ReportAdvisory advisory = new ReportAdvisory(Severity.ERROR, e.getMessage());
            errorResult.addReportAdvisory(advisory);
            setResult(errorResult);
            return;
        }

        FlexSearchStringDeviceResolver deviceResolver = report.getDeviceResolver();
        String flexSearch = report.getFlexSearch();

        // Filtering applies only when there is a resolver and a non-empty search string. retainAll
        // keeps the intersection: for example, permitted {A, B, C} resolving to {B, D} leaves {B},
        // so a search can never add devices outside the permitted set.
        if (deviceResolver != null && !Strings.isNullOrEmpty(flexSearch)) {
            deviceSerialsToQueryFor.retainAll(deviceResolver.resolveDevices(flexSearch, deviceSerialsToQueryFor));
        }

        IpslaThresholdSettings thresholdSettings = report.getThresholdSettings();

        // Both fields are set before process is called, so cancelRequest can name this exact
        // request.
        nodeRequestId = this.getServices().getServerNodeDistributionService().generateRequestId();

        nodeRequest = new NodeIpslaOverallHealthRequest(report.getStartDate(), report.getEndDate(),
                new ArrayList<DeviceSerial>(deviceSerialsToQueryFor), thresholdSettings);

        Collection<NodeResult> results = this.getServices().getServerNodeDistributionService().process(nodeRequestId, nodeRequest);

        setResult(aggregate(results));
    }

    /**
     * Appends every item from each node's IpslaOverallHealthResult without merging duplicates.
     * Each NodeExceptionNodeResult becomes an ERROR advisory tagged with that node's id, and any
     * other result type is ignored.
     */
    private IpslaOverallHealthResult aggregate(Collection<NodeResult> results) {
        IpslaReport report = getReport();
        IpslaOverallHealthResult runningAggregate = new IpslaOverallHealthResult(report.getStartDate(), report.getEndDate());
        for (NodeResult result : results) {
            if (result instanceof IpslaOverallHealthResult) {
                IpslaOverallHealthResult overallHealthResult = (IpslaOverallHealthResult)result;
                List<IpslaAggregateItem> items = overallHealthResult.getItems();
                for (IpslaAggregateItem item : items) {
                    runningAggregate.addItem(item);
                }
            } else if (result instanceof NodeExceptionNodeResult) {
                NodeExceptionNodeResult exceptionResult = (NodeExceptionNodeResult)result;
                ReportAdvisory resultMessage = new ReportAdvisory(Severity.ERROR, exceptionResult.getNodeId(), exceptionResult.getException().getMessage());
                runningAggregate.addReportAdvisory(resultMessage);
            }
        }
        return runningAggregate;
    }

    @Override
    protected void cancelRequest() {
        this.getServices().getServerNodeDistributionService().cancelRequest(nodeRequestId, nodeRequest);
    }
}
