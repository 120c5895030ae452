/*
 * Declares the synchronous operations on MSI endpoints. These cover listeners for endpoint,
 * perfmon and threshold changes, adding and removing endpoints, and flows and media traces. They
 * also cover performance monitors, their reports and threshold conditions. Most calls address an
 * endpoint by its IP string, while the threshold and subscription calls take MsiEndpoint objects.
 * The BigInteger returned by createPerformanceMonitor or createHostPerformanceMonitor identifies a
 * monitor in deletePerformanceMonitor, getReportIds, getReports and getReport.
 */
package com.melritix.lanet.commons.core.msi;

import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.node.NodeId;

import java.math.BigInteger;
import java.util.List;

public interface MsiEndpointService {

  public void addMsiEndpointListener(MsiEndpointListener msiEndpointListener);

  public void removeMsiEndpointListener(MsiEndpointListener msiEndpointListener);

  public void addMsiPerfmonListener(MsiPerfmonListener msiPerfmonListener);

  public void removeMsiPerfmonListener(MsiPerfmonListener msiPerfmonListener);

  public void addMsiThresholdListener(MsiThresholdListener msiThresholdListener);

  public void removeMsiThresholdListener(MsiThresholdListener msiThresholdListener);

  public List<MsiEndpoint> getEndpoints();

  public List<MsiPerformanceMonitor> getMonitors(String ip);

  /**
   * Takes the nodeId and nodeName that MsiEndpoint uses in equality alongside IP and port, while
   * removeEndpoint takes only the IP and node ID.
   */
  public void addEndpoint(
      String endpointIp,
      int port,
      String alias,
      MsiAuthenticationProperties authenticationProperties,
      byte[] payload,
      NodeId nodeId,
      String nodeName);

  public void removeEndpoint(String ip, NodeId nodeId);

  public boolean ping(String endpointIp);

  public List<MsiFlow> getFlows(String endpointIp);

  public MediatraceManagerResult executeMediaTrace(
      String endpointIp, MsiFlow flow, int visibility, boolean noCache);

  /**
   * The report ID is a long, unlike the BigInteger monitor IDs used by the monitor calls.
   */
  public MediatraceManagerResult refreshMediaTrace(String endpointIp, long reportId, MsiFlow flow);

  public List<MsiPerformanceMonitor> getPerformanceMonitors(String endpointIp);

  public BigInteger createPerformanceMonitor(
      String endpointIp, MsiFlow flow, FlowStatsType type, int interval);

  public BigInteger createHostPerformanceMonitor(String endpointIp, int interval);

  public String createThresholdCondition(
      MsiEndpoint endpoint, MsiPerformanceMonitor monitor, MsiThreshold threshold);

  public void deleteThresholdCondition(
      MsiEndpoint endpoint, MsiPerformanceMonitor monitor, BigInteger thresholdId);

  public void deletePerformanceMonitor(String endpointIp, BigInteger monitorID);

  public List<Long> getReportIds(String endpointIp, BigInteger monitorID);

  public MsiPerformanceMonitorReportResult getReports(
      String endpointIp, BigInteger monitorId, int maxResults);

  public MsiPerformanceMonitorReportResult getReport(
      String endpointIp, BigInteger monitorId, long reportId);

  public void editPerfMonSettings(
      MsiPerformanceMonitor monitor, MsiPerformanceMonitorSettings settings);

  public List<String> getSupportedModules(String endpointIp);

  public void cancelMediaTrace(MsiFlow msiFlow);

  public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor monitor);

  /**
   * Pairs with unSubscribe, and MsiEndpoint keeps a subscribed flag through setIsSubscribed and
   * isSubscribed.
   */
  public void subscribe(MsiEndpoint endpoint);

  public void unSubscribe(MsiEndpoint endpoint);
}
