/*
 * Runs the IP SLA system health report over every device the user may view, optionally narrowed by
 * the report's flex search string. After the base setup it collects the permitted devices into a
 * set and filters them through the report's device resolver. It then picks either every configured
 * system test or the single test named by the report. One request with those tests and devices
 * goes through the node distribution service, and the items from all nodes are concatenated into
 * one result with an error advisory per failed node.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.google.common.base.Strings;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaSystemHealthRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IpslaSystemHealthJobSnmp
    extends IpslaTimeSeriesJobSnmp<IpslaOverallHealthResult> {

  private UUID nodeRequestId;
  private NodeRequest nodeRequest;

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {

    super.execute(context);

    IpslaSystemHealthReport report = (IpslaSystemHealthReport) getReport();

    Set<DeviceSerial> deviceSerialsToQueryFor;
    try {
      // Passing null asks for all permitted devices: the user's view devices, or every historical
      // device for all-view users. The set drops duplicates.
      deviceSerialsToQueryFor = new HashSet<DeviceSerial>(getDeviceSerialsToQueryFor(null));
    } catch (UserDeviceAccessException e) {
      IpslaOverallHealthResult errorResult =
          new IpslaOverallHealthResult(report.getStartDate(), report.getEndDate());
      ReportAdvisory advisory = new ReportAdvisory(Severity.ERROR, e.getMessage());
      errorResult.addReportAdvisory(advisory);
      setResult(errorResult);
      return;
    }

    FlexSearchStringDeviceResolver deviceResolver = report.getDeviceResolver();
    String flexSearch = report.getFlexSearch();
    // Filtering runs only when both a resolver and a non-empty search are present, and retainAll
    // can only shrink the set: devices {a, b, c} with a resolved {b, d} leave {b}.
    if (deviceResolver != null && !Strings.isNullOrEmpty(flexSearch)) {
      deviceSerialsToQueryFor.retainAll(
          deviceResolver.resolveDevices(flexSearch, deviceSerialsToQueryFor));
    }

    // Without a test id, every configured test is used. With one, the list holds exactly one
    // element, which is null when no configured test has that id.
    List<IpSlaSystemTest> systemTests =
        report.getSystemTestId() == null
            ? getAllIpSlaSystemTests()
            : Arrays.asList(new IpSlaSystemTest[] {getSystemTestForId(report.getSystemTestId())});

    IpslaThresholdSettings thresholdSettings = report.getThresholdSettings();

    // The id is generated only after the access check, so a denied job leaves it null.
    nodeRequestId = getServices().getServerNodeDistributionService().generateRequestId();
    nodeRequest =
        new NodeIpslaSystemHealthRequest(
            report.getStartDate(),
            report.getEndDate(),
            systemTests,
            deviceSerialsToQueryFor,
            thresholdSettings);

    Collection<NodeResult> results =
        getServices().getServerNodeDistributionService().process(nodeRequestId, nodeRequest);
    setResult(aggregate(results));
  }

  /**
   * Appends items in result order without merging. Node exceptions become error advisories with
   * the node id and message, and other result types are ignored.
   */
  private IpslaOverallHealthResult aggregate(Collection<NodeResult> results) {

    IpslaReport report = getReport();

    IpslaOverallHealthResult runningAggregate =
        new IpslaOverallHealthResult(report.getStartDate(), report.getEndDate());
    for (NodeResult result : results) {
      if (result instanceof IpslaOverallHealthResult) {
        IpslaOverallHealthResult overallHealthResult = (IpslaOverallHealthResult) result;
        List<IpslaAggregateItem> items = overallHealthResult.getItems();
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

  /**
   * Copies the configured tests into a new list for the request.
   */
  private List<IpSlaSystemTest> getAllIpSlaSystemTests() {
    Collection<IpSlaSystemTest> systemTests =
        getServices().getConfigManager().getIpSlaSystemTests();
    return new ArrayList<IpSlaSystemTest>(systemTests);
  }

  /**
   * A linear search that returns the first test whose uuid equals the id, or null when none
   * matches.
   */
  private IpSlaSystemTest getSystemTestForId(UUID id) {
    for (IpSlaSystemTest systemTest : getServices().getConfigManager().getIpSlaSystemTests()) {
      if (systemTest.getUuid().equals(id)) {
        return systemTest;
      }
    }
    return null;
  }

  @Override
  protected void cancelRequest() {
    getServices().getServerNodeDistributionService().cancelRequest(nodeRequestId, nodeRequest);
  }
}
