/*
 * Declares the operations of a service for MSI endpoints: registering and removing endpoints,
 * listing flows, running, refreshing and cancelling mediatrace queries, creating and deleting
 * performance monitors and threshold conditions, and reading monitor reports. Eighteen of the
 * methods take a NodeId that identifies a node, and every method except close and the four setters
 * declares NodeUnavailableException. The three listener setters register callbacks for endpoint,
 * performance monitor and threshold events. The type also extends the JAXB ValidationEventHandler,
 * the JDK HTTP server's HttpHandler and MsiNotificationEventHandler, so one implementation
 * receives XML validation events, HTTP exchanges and notifications as well as service calls.
 */
package com.melritix.lanet.server.core.msi.distributed;

import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiNotificationEventHandler;
import com.melritix.lanet.commons.core.msi.MsiPerfmonListener;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorSettings;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiThresholdListener;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.sun.net.httpserver.HttpHandler;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.ValidationEventHandler;

public interface MsiEndpointDistributedService extends ValidationEventHandler,
        HttpHandler, MsiNotificationEventHandler {

	void setMsiEndpointListener(MsiEndpointListener listener);

	void setMsiPerfmonListener(MsiPerfmonListener listener);

	void setMsiThresholdListener(MsiThresholdListener listener);

	/**
	 * Unlike getEndpoints, this takes no NodeId and declares no exception.
	 */
	void setEndpoints(List<MsiEndpoint> endpoints);

	List<MsiEndpoint> getEndpoints(NodeId nodeId) throws NodeUnavailableException;

	List<MsiPerformanceMonitor> getMonitors(String ip, NodeId nodeId) throws NodeUnavailableException;

	/**
	 * Takes both a NodeId and a node name, together with the endpoint's address, port, alias,
	 * authentication settings and certificate bytes.
	 */
	void addEndpoint(String ip, int port, String alias, MsiAuthenticationProperties authentication, byte[] certificate, NodeId nodeId, String nodeName) throws NodeUnavailableException;

	void removeEndpoint(String ip, NodeId nodeId) throws NodeUnavailableException;

	boolean ping(String ip, NodeId nodeId) throws NodeUnavailableException;

	public List<MsiFlow> getFlows(String ipAddress, NodeId nodeId) throws NodeUnavailableException;

	public MediatraceManagerResult executeMediaTrace(String ip, MsiFlow flow, int numPackets, boolean saveQueryRecord, NodeId nodeId) throws NodeUnavailableException;

	public MediatraceManagerResult refreshMediaTrace(String ip, long reportId, MsiFlow flow, NodeId nodeId) throws NodeUnavailableException;

	List<MsiPerformanceMonitor> getPerformanceMonitors(String ip, NodeId nodeId) throws NodeUnavailableException;

	/**
	 * Returns the new monitor's id as a BigInteger, the same type that deletePerformanceMonitor
	 * and the three report methods take to name a monitor.
	 */
	BigInteger createPerformanceMonitor(String ip, MsiFlow flow, FlowStatsType flowStatsType, int xrPeriod, NodeId nodeId) throws NodeUnavailableException;

	BigInteger createHostPerformanceMonitor(String ip, int xrPeriod, NodeId nodeId) throws NodeUnavailableException;

	/**
	 * Addresses the endpoint and monitor as objects instead of an ip and NodeId, and returns a
	 * String; deleting takes a BigInteger flowRequestId instead of that String.
	 */
	String createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor performanceMonitor, MsiThreshold threshold) throws NodeUnavailableException;

	void deleteThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor performanceMonitor, BigInteger flowRequestId) throws NodeUnavailableException;

	void deletePerformanceMonitor(String ip, BigInteger id, NodeId nodeId) throws NodeUnavailableException;

	List<Long> getReportIds(String ip, BigInteger performanceMonitorId, NodeId nodeId) throws NodeUnavailableException;

	/**
	 * Reports come back grouped in one MsiPerformanceMonitorReportResult, while getReport asks for
	 * a single long report id, the element type that getReportIds returns.
	 */
	MsiPerformanceMonitorReportResult getReports(String ip, BigInteger performanceMonitorId, int fromIndex, NodeId nodeId) throws NodeUnavailableException;

	MsiPerformanceMonitorReportResult getReport(String ip, BigInteger performanceMonitorId, long reportId, NodeId nodeId) throws NodeUnavailableException;

	void editPerfMonSettings(MsiPerformanceMonitor performanceMonitor, MsiPerformanceMonitorSettings settings, NodeId nodeId) throws NodeUnavailableException;

	List<String> getSupportedModules(String ip, NodeId nodeId) throws NodeUnavailableException;

	void cancelMediaTrace(MsiFlow flow, NodeId nodeId) throws NodeUnavailableException;

	/**
	 * Like the threshold and subscription methods around it, this takes no NodeId, yet it still
	 * declares NodeUnavailableException.
	 */
	List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon) throws NodeUnavailableException;

	void subscribe(MsiEndpoint endpoint) throws NodeUnavailableException;

	void unSubscribe(MsiEndpoint endpoint) throws NodeUnavailableException;

	/**
	 * Declares no exception, unlike the service calls above it.
	 */
	void close();
}
