/*
 * Exposes MSI endpoint operations by forwarding every query and command to one
 * MsiEndpointImplService, returning its results unchanged. The constructor creates one recipient
 * list per listener interface from the given ClientStreamSender and hands the implementation a
 * bean invocation sender for each list. After that, the add and remove listener methods change
 * only who is on those lists, keyed by the caller's session and a stream id, and never call the
 * implementation.
 */
package com.melritix.lanet.commons.core.msi;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.node.NodeId;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;

public class SSPMsiEndpointService implements MsiEndpointService {

    /**
     * Does the actual work for every operation below; it is set once in the constructor and not
     * reassigned in this class.
     */
    private MsiEndpointImplService msiImplementation;
    /**
     * Each of the three lists is created in the constructor from the same ClientStreamSender and
     * is changed only by the matching add and remove listener methods.
     */
    private final ClientStreamSender.RecipientList msiThresholdList;
    private final ClientStreamSender.RecipientList msiEndpointList;
    private volatile MsiEndpointEvent cachedMsiEndpointEvent;

    private final ClientStreamSender.RecipientList msiPerfmonList;
    private volatile MsiPerfmonEvent cachedMsiPerfmonEvent;

    public SSPMsiEndpointService(MsiEndpointImplService msiImplementation, ClientStreamSender sender) {

        // Both arguments are checked before any list is created or the implementation is touched.
        ValidationUtils.checkNull(msiImplementation);
        ValidationUtils.checkNull(sender);

        this.msiImplementation = msiImplementation;
        msiEndpointList = sender.createRecipientList();
        MsiEndpointListener msiEndpointBeanInvocationSender = msiEndpointList.getBeanInvocationSender(MsiEndpointListener.class);

        msiThresholdList = sender.createRecipientList();
        MsiThresholdListener msiThresholdBeanInvocationSender = msiThresholdList.getBeanInvocationSender(MsiThresholdListener.class);

        msiPerfmonList = sender.createRecipientList();
        MsiPerfmonListener msiPerfmonBeanInvocationSender = msiPerfmonList.getBeanInvocationSender(MsiPerfmonListener.class);

        // Each listener interface gets the sender of its own list, so endpoint, perfmon and
        // threshold senders are never crossed.
        this.msiImplementation.setEndpointSender(msiEndpointBeanInvocationSender);
        this.msiImplementation.setPerfMonSender(msiPerfmonBeanInvocationSender);
        this.msiImplementation.setThresholdSender(msiThresholdBeanInvocationSender);
    }

    @Override
    public void addMsiEndpointListener(MsiEndpointListener listener) {
        // The key is built from the current Shiro subject's session, so the call must run with a
        // subject bound to the calling thread.
        msiEndpointList.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeMsiEndpointListener(MsiEndpointListener listener) {
        msiEndpointList.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public void addMsiThresholdListener(MsiThresholdListener listener) {
        msiThresholdList.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeMsiThresholdListener(MsiThresholdListener listener) {
        msiThresholdList.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public void addMsiPerfmonListener(MsiPerfmonListener listener) {
        msiPerfmonList.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeMsiPerfmonListener(MsiPerfmonListener listener) {
        msiPerfmonList.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public List<MsiEndpoint> getEndpoints() {
        // This and the remaining operations pass their arguments and results straight through; any
        // validation or remote work is done by the implementation.
        return msiImplementation.getEndpoints();
    }

    /**
     * Builds the recipient key from the current Shiro session id, cast to String, and the
     * listener's size, read through a Collection cast. Add and remove both go through here, so a
     * remove rebuilds the key from the session and size as they are at that moment.
     */
    private static ClientStreamId getClientStreamId(Object o) {
        ValidationUtils.checkNull(o);
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamId = ((Collection) o).size();
        return new ClientStreamId(sessionId, streamId);
    }

    @Override
    public List<MsiFlow> getFlows(String ipAddress) {
        return msiImplementation.getFlows(ipAddress);
    }

    @Override
    public MediatraceManagerResult executeMediaTrace(String ip, MsiFlow flow, int duration,
            boolean isReverse) {
        return msiImplementation.executeMediaTrace(ip, flow, duration, isReverse);
    }

    @Override
    public void cancelMediaTrace(MsiFlow flow) {
        msiImplementation.cancelMediaTrace(flow);
    }

    @Override
    public MediatraceManagerResult refreshMediaTrace(String ip, long sessionIndex, MsiFlow flow) {
        return msiImplementation.refreshMediaTrace(ip, sessionIndex, flow);
    }

    @Override
    public void addEndpoint(String ip, int port, String alias, MsiAuthenticationProperties authenticationProperties,
            byte[] certFile, NodeId nodeId, String nodeName) {

        // The certificate bytes and authentication properties are handed on without being read in
        // this class.
        msiImplementation.addEndpoint(ip, port, alias, authenticationProperties, certFile, nodeId, nodeName);
    }

    @Override
    public void removeEndpoint(String ip, NodeId nodeId) {
        msiImplementation.removeEndpoint(ip, nodeId);
    }

    @Override
    public boolean ping(String ip) {
        return msiImplementation.ping(ip);
    }

    @Override
    public List<MsiPerformanceMonitor> getPerformanceMonitors(String ip) {
        return msiImplementation.getPerformanceMonitors(ip);
    }

    @Override
    public BigInteger createPerformanceMonitor(String ip, MsiFlow flow, FlowStatsType type,
            int interval) {
        return msiImplementation.createPerformanceMonitor(ip, flow, type, interval);
    }

    @Override
    public BigInteger createHostPerformanceMonitor(String ip, int interval) {
        return msiImplementation.createHostPerformanceMonitor(ip, interval);
    }

    @Override
    public void deletePerformanceMonitor(String ip, BigInteger perfmonId) {
        msiImplementation.deletePerformanceMonitor(ip, perfmonId);
    }

    @Override
    public List<Long> getReportIds(String ip, BigInteger perfmonId) {
        return msiImplementation.getReportIds(ip, perfmonId);
    }

    @Override
    public MsiPerformanceMonitorReportResult getReport(String ip, BigInteger perfmonId, long reportId) {
        return msiImplementation.getReport(ip, perfmonId, reportId);
    }

    @Override
    public void editPerfMonSettings(MsiPerformanceMonitor monitor, MsiPerformanceMonitorSettings settings) {
        msiImplementation.editPerfMonSettings(monitor, settings);
    }

    @Override
    public MsiPerformanceMonitorReportResult getReports(String ip, BigInteger perfmonId, int numResults) {
        return msiImplementation.getReports(ip, perfmonId, numResults);
    }

    @Override
    public List<MsiPerformanceMonitor> getMonitors(String ip) {
        return msiImplementation.getMonitors(ip);
    }

    @Override
    public List<String> getSupportedModules(String ip) {
        return msiImplementation.getSupportedModules(ip);
    }

    @Override
    public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon) {
        return msiImplementation.getThresholds(endpoint, perfMon);
    }

    @Override
    public String createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, MsiThreshold threshold) {
        return msiImplementation.createThresholdCondition(endpoint, perfMon, threshold);
    }

    @Override
    public void deleteThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, BigInteger id) {
        msiImplementation.deleteThresholdCondition(endpoint, perfMon, id);
    }

    @Override
    public void subscribe(MsiEndpoint endpoint) {
        // Subscribing an endpoint adds no recipient; list membership changes only through the add
        // and remove listener methods.
        msiImplementation.subscribe(endpoint);
    }

    @Override
    public void unSubscribe(MsiEndpoint endpoint) {
        msiImplementation.unSubscribe(endpoint);
    }
}
