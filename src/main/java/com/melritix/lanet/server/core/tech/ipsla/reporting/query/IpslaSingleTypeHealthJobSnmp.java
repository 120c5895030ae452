/*
 * Runs an IP SLA health report for one test type across the devices the user may view. After the
 * base setup it resolves the device list from the report's serial, where no serial means every
 * permitted device. On denial it stores a new result carrying an error advisory. Otherwise it
 * sends one request for those devices and the type through the node distribution service and
 * concatenates the items from every node into one result.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaSingleTypeHealthRequest;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaSingleTypeHealthJobSnmp
    extends IpslaReportJobSnmp<IpslaAggregateHealthResult> {

  private UUID nodeRequestId;
  private NodeRequest nodeRequest;

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {

    super.execute(context);

    IpslaSingleTypeHealthReport report = (IpslaSingleTypeHealthReport) getReport();

    List<DeviceSerial> deviceSerials;
    try {
      // Unlike the single-test job, this job uses the returned list as the request's device set.
      deviceSerials = getDeviceSerialsToQueryFor(report.getSerial());
    } catch (UserDeviceAccessException e) {
      IpslaAggregateHealthResult errorResult =
          new IpslaAggregateHealthResult(report.getStartDate(), report.getEndDate());
      ReportAdvisory advisory = new ReportAdvisory(Severity.ERROR, e.getMessage());
      errorResult.addReportAdvisory(advisory);
      setResult(errorResult);
      return;
    }

    IpslaThresholdSettings thresholdSettings = report.getThresholdSettings();
    // The request id is only generated after the access check, so a denied job never creates one.
    nodeRequestId = getServices().getServerNodeDistributionService().generateRequestId();
    nodeRequest =
        new NodeIpslaSingleTypeHealthRequest(
            report.getStartDate(),
            report.getEndDate(),
            deviceSerials,
            thresholdSettings,
            report.getIpslaType());

    Collection<NodeResult> results =
        getServices().getServerNodeDistributionService().process(nodeRequestId, nodeRequest);
    setResult(aggregate(results));
  }

  /**
   * Items are appended in the order the nodes' results arrive and are not merged or deduplicated.
   * Each node exception becomes an error advisory carrying the node id and exception message, and
   * results of any other type are ignored.
   */
  private IpslaAggregateHealthResult aggregate(Collection<NodeResult> results) {

    IpslaReport report = getReport();

    IpslaAggregateHealthResult runningAggregate =
        new IpslaAggregateHealthResult(report.getStartDate(), report.getEndDate());
    for (NodeResult result : results) {
      if (result instanceof IpslaAggregateHealthResult) {
        IpslaAggregateHealthResult aggregatedHealthResult = (IpslaAggregateHealthResult) result;
        List<IpslaAggregateItem> items = aggregatedHealthResult.getItems();
        for (IpslaAggregateItem item : items) {
          runningAggregate.addItem(item);
        }
      } else if (result instanceof NodeExceptionNodeResult) {
        NodeExceptionNodeResult exceptionResult = (NodeExceptionNodeResult) result;
        ReportAdvisory resultMessage =
            new ReportAdvisory(
                Severity.ERROR, exceptionResult.getNodeId(), exceptionResult.getException().getMessage());
        runningAggregate.addReportAdvisory(resultMessage);
      }
    }

    return runningAggregate;
  }

  @Override
  protected void cancelRequest() {
    // Cancels using the same id and request that execute sent.
    getServices().getServerNodeDistributionService().cancelRequest(nodeRequestId, nodeRequest);
  }
}
