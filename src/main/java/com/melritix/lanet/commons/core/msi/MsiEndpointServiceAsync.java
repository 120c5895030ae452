/*
 * Mirrors MsiEndpointService in callback form. Each method takes the synchronous method's
 * arguments in the same order, plus a trailing AsyncCallback. The callback is typed with the
 * synchronous return type: Void where that method returns nothing, and Boolean where it returns
 * boolean. Results reach the caller through that callback rather than as return values, so every
 * method here returns void.
 */
package com.melritix.lanet.commons.core.msi;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.node.NodeId;

import java.math.BigInteger;
import java.util.List;

public interface MsiEndpointServiceAsync {

  public void addMsiEndpointListener(
      MsiEndpointListener msiEndpointListener, AsyncCallback<Void> cb);

  public void removeMsiEndpointListener(
      MsiEndpointListener msiEndpointListener, AsyncCallback<Void> cb);

  public void addMsiThresholdListener(
      MsiThresholdListener msiThresholdListener, AsyncCallback<Void> cb);

  public void removeMsiThresholdListener(
      MsiThresholdListener msiThresholdListener, AsyncCallback<Void> cb);

  public void addMsiPerfmonListener(MsiPerfmonListener msiPerfmonListener, AsyncCallback<Void> cb);

  public void removeMsiPerfmonListener(
      MsiPerfmonListener msiPerfmonListener, AsyncCallback<Void> cb);

  public void getEndpoints(AsyncCallback<List<MsiEndpoint>> cb);

  /**
   * The arguments match the synchronous addEndpoint, and completion is signalled only through the
   * Void callback.
   */
  public void addEndpoint(
      String endpointIp,
      int port,
      String alias,
      MsiAuthenticationProperties authenticationProperties,
      byte[] payload,
      NodeId nodeId,
      String nodeName,
      AsyncCallback<Void> cb);

  public void removeEndpoint(String endpointIp, NodeId nodeId, AsyncCallback<Void> cb);

  /**
   * The boolean reachability result is boxed as Boolean for the callback.
   */
  public void ping(String endpointIp, AsyncCallback<Boolean> cb);

  public void getFlows(String endpointIp, AsyncCallback<List<MsiFlow>> cb);

  public void executeMediaTrace(
      String endpointIp,
      MsiFlow flow,
      int visibility,
      boolean noCache,
      AsyncCallback<MediatraceManagerResult> cb);

  public void cancelMediaTrace(MsiFlow flow, AsyncCallback<Void> cb);

  public void refreshMediaTrace(
      String endpointIp, long reportId, MsiFlow flow, AsyncCallback<MediatraceManagerResult> cb);

  public void getPerformanceMonitors(String endpointIp, AsyncCallback<List<MsiPerformanceMonitor>> cb);

  /**
   * The BigInteger handed to cb identifies the new monitor for later deletePerformanceMonitor,
   * getReportIds, getReports and getReport calls.
   */
  public void createPerformanceMonitor(
      String endpointIp,
      MsiFlow flow,
      FlowStatsType monitorType,
      int interval,
      AsyncCallback<BigInteger> cb);

  public void createHostPerformanceMonitor(
      String endpointIp, int interval, AsyncCallback<BigInteger> cb);

  public void deletePerformanceMonitor(
      String endpointIp, BigInteger monitorID, AsyncCallback<Void> cb);

  /**
   * Delivers report IDs as List<Long>, and any of them can then be passed to getReport as
   * reportId.
   */
  public void getReportIds(String endpointIp, BigInteger monitorId, AsyncCallback<List<Long>> cb);

  public void getReports(
      String endpointIp,
      BigInteger monitorId,
      int maxResults,
      AsyncCallback<MsiPerformanceMonitorReportResult> cb);

  public void getReport(
      String endpointIp,
      BigInteger monitorId,
      long reportId,
      AsyncCallback<MsiPerformanceMonitorReportResult> cb);

  public void editPerfMonSettings(
      MsiPerformanceMonitor monitor,
      MsiPerformanceMonitorSettings settings,
      AsyncCallback<Void> cb);

  public void getSupportedModules(String endpointIp, AsyncCallback<List<String>> cb);

  /**
   * Takes an endpoint IP and yields List<MsiPerformanceMonitor>, the same shapes as
   * getPerformanceMonitors.
   */
  public void getMonitors(String endpointIp, AsyncCallback<List<MsiPerformanceMonitor>> cb);

  public void getThresholds(
      MsiEndpoint endpoint, MsiPerformanceMonitor monitor, AsyncCallback<List<MsiThreshold>> cb);

  /**
   * The callback receives the new condition's ID as a String, while deleteThresholdCondition takes
   * a BigInteger ID.
   */
  public void createThresholdCondition(
      MsiEndpoint endpoint,
      MsiPerformanceMonitor monitor,
      MsiThreshold threshold,
      AsyncCallback<String> cb);

  public void deleteThresholdCondition(
      MsiEndpoint endpoint,
      MsiPerformanceMonitor monitor,
      BigInteger thresholdId,
      AsyncCallback<Void> cb);

  /**
   * Completion comes through a Void callback, and unSubscribe takes the same MsiEndpoint to
   * reverse it.
   */
  public void subscribe(MsiEndpoint endpoint, AsyncCallback<Void> cb);

  public void unSubscribe(MsiEndpoint endpoint, AsyncCallback<Void> cb);
}
