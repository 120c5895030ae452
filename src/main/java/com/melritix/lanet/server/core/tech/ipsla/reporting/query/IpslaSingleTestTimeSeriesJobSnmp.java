/*
 * Runs an IP SLA time-series report for one test on one device. After the base setup it gets a
 * request id and checks that the user may view the report's device; on denial it stores a new
 * result carrying an error advisory. Otherwise it sends a request for that device, type and test
 * id through the node distribution service and folds the returned items into a single item. The
 * request id and request are kept in fields so cancelRequest can cancel the same request.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaSingleTestTSRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaSingleTestTimeSeriesJobSnmp
    extends IpslaTimeSeriesJobSnmp<IpslaTimeSeriesResult> {

  /**
   * Shared between execute and cancelRequest, these stay null until execute assigns them.
   */
  private UUID nodeRequestId;
  private NodeRequest nodeRequest;

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {

    super.execute(context);

    nodeRequestId = getServices().getServerNodeDistributionService().generateRequestId();

    IpslaSingleTestTimeSeriesReport report = (IpslaSingleTestTimeSeriesReport) getReport();

    try {
      // Only the access check matters here. The returned list is ignored because the request below
      // always targets the report's own serial.
      getDeviceSerialsToQueryFor(report.getSerial());
    } catch (UserDeviceAccessException e) {
      IpslaTimeSeriesResult errorResult =
          new IpslaTimeSeriesResult(report.getStartDate(), report.getEndDate());
      ReportAdvisory advisory = new ReportAdvisory(Severity.ERROR, e.getMessage());
      errorResult.addReportAdvisory(advisory);
      setResult(errorResult);
      // Returning here leaves nodeRequest unset, since no request is sent.
      return;
    }

    IpslaThresholdSettings thresholdSettings = report.getThresholdSettings();
    nodeRequest =
        new NodeIpslaSingleTestTSRequest(
            report.getStartDate(),
            report.getEndDate(),
            Arrays.asList(new DeviceSerial[] {report.getSerial()}),
            thresholdSettings,
            report.getType(),
            report.getTestId());

    Collection<NodeResult> results =
        getServices().getServerNodeDistributionService().process(nodeRequestId, nodeRequest);
    setResult(aggregate(results));
  }

  /**
   * Works in two passes. It first separates time-series results from node exceptions, ignoring any
   * other result type, and then merges every item into the first one. The returned result
   * therefore holds at most one item, or none when no node returned items, plus one error advisory
   * per failed node.
   */
  private IpslaTimeSeriesResult aggregate(Collection<NodeResult> results) {

    IpslaReport report = getReport();
    List<IpslaTimeSeriesItem> timeSeriesItems = new ArrayList<>();
    List<NodeExceptionNodeResult> exceptionResults = new ArrayList<>();
    for (NodeResult result : results) {
      if (result instanceof IpslaTimeSeriesResult) {
        IpslaTimeSeriesResult timeSeriesResult = (IpslaTimeSeriesResult) result;
        timeSeriesItems.addAll(timeSeriesResult.getItems());
      } else if (result instanceof NodeExceptionNodeResult) {
        exceptionResults.add((NodeExceptionNodeResult) result);
      }
    }

    // The first item is changed in place: items A, B and C end up as A after A.aggregate(B) and
    // A.aggregate(C).
    IpslaTimeSeriesItem runningAggregate = null;
    for (IpslaTimeSeriesItem item : timeSeriesItems) {
      if (runningAggregate == null) {
        runningAggregate = item;
      } else {
        runningAggregate.aggregate(item);
      }
    }

    IpslaTimeSeriesResult aggregate =
        new IpslaTimeSeriesResult(report.getStartDate(), report.getEndDate());

    if (runningAggregate != null) {
      aggregate.addItem(runningAggregate);
    }

    for (NodeExceptionNodeResult exceptionResult : exceptionResults) {
      ReportAdvisory resultMessage =
          new ReportAdvisory(
              Severity.ERROR, exceptionResult.getNodeId(), exceptionResult.getException().getMessage());
      aggregate.addReportAdvisory(resultMessage);
    }

    return aggregate;
  }

  @Override
  protected void cancelRequest() {
    getServices().getServerNodeDistributionService().cancelRequest(nodeRequestId, nodeRequest);
  }
}
