/*
 * Client-side MsiEndpointService that passes endpoint, flow, media trace, performance monitor and
 * threshold operations unchanged to a delegate, and turns local listener objects into client
 * streams. Each of the three listener kinds has its own ClientStreamListenerList. Adding wraps the
 * listener with ExecutorProxy, creates a stream and registers its token with the delegate.
 * Removing looks the stream up from a wrapped listener, unregisters the token and then removes the
 * stream. Errors from these registration calls are logged at warn level and not thrown to the
 * caller.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.core.msi.MsiEndpointService;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerfmonListener;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorSettings;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiThresholdListener;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.node.NodeId;

import java.math.BigInteger;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPMsiEndpointService implements MsiEndpointService {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * The target of every delegating method and of token registration; it is set once and checked
    * for null.
    */
   private final MsiEndpointService msiEndpointService;

   /**
    * One list per listener interface, each bound to the same receiver and Camel context, so a
    * stream is looked up only in the list of its own kind.
    */
   private final ClientStreamListenerList<MsiEndpointListener> msiEndpointListenerList;
   private final ClientStreamListenerList<MsiThresholdListener> msiThresholdListenerList;
   private final ClientStreamListenerList<MsiPerfmonListener> msiPerfmonListenerList;

   public CSPMsiEndpointService(final MsiEndpointService msiEndpointService, final ClientStreamReceiver receiver, final CamelContext context) {
      ValidationUtils.checkNull(msiEndpointService);
      ValidationUtils.checkNull(receiver);
      ValidationUtils.checkNull(context);

      this.msiEndpointService = msiEndpointService;

      msiEndpointListenerList = new ClientStreamListenerList<>(receiver, context, MsiEndpointListener.class);
      msiThresholdListenerList = new ClientStreamListenerList<>(receiver, context, MsiThresholdListener.class);
      msiPerfmonListenerList = new ClientStreamListenerList<>(receiver, context, MsiPerfmonListener.class);
   }

   @Override
   public void addMsiEndpointListener(MsiEndpointListener listener) {
      // A null listener is rejected before it is wrapped or any stream is created.
      ValidationUtils.checkNull(listener);
      // The wrapper, not the caller's object, is what the stream is created for.
      listener = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<MsiEndpointListener> stream = msiEndpointListenerList.createListenerStream(listener);
      // If no stream comes back, the delegate is not called and nothing is logged.
      if (stream != null) {
         try {
            msiEndpointService.addMsiEndpointListener(stream.getStreamToken());
         }
         catch (Exception e) {
            // A stream the delegate did not register is removed again, so the local list keeps no
            // stream without a server registration.
            LOGGER.warn("Failed to add client stream.", e);
            stream.remove();
         }
      }
   }

   @Override
   public void removeMsiEndpointListener(MsiEndpointListener listener) {
      ValidationUtils.checkNull(listener);
      listener = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<MsiEndpointListener> stream = msiEndpointListenerList.getListenerStream(
            listener);
      // With no matching stream, the method returns without calling the delegate.
      if (stream != null) {
         try {
            msiEndpointService.removeMsiEndpointListener(stream.getStreamToken());
            // Removed only after the delegate unregisters the token; if unregistration throws,
            // this line is skipped and the stream stays in the list.
            stream.remove();
         }
         catch (Exception e) {
            LOGGER.warn("Failed to remove client stream.", e);
         }
      }
   }

   @Override
   public void addMsiThresholdListener(MsiThresholdListener listener) {
      ValidationUtils.checkNull(listener);
      listener = ExecutorProxy.wrap(listener).async().onEdt();
      // Uses the threshold list, separate from the endpoint list, but the same create, register
      // and undo-on-failure steps.
      ClientStreamListenerList.ListenerStream<MsiThresholdListener> stream = msiThresholdListenerList.createListenerStream(listener);
      if (stream != null) {
         try {
            msiEndpointService.addMsiThresholdListener(stream.getStreamToken());
         }
         catch (Exception e) {
            LOGGER.warn("Failed to add client stream.", e);
            // The failed threshold stream is dropped, so a later add starts from an empty slot.
            stream.remove();
         }
      }
   }

   @Override
   public void removeMsiThresholdListener(MsiThresholdListener listener) {
      ValidationUtils.checkNull(listener);
      listener = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<MsiThresholdListener> stream = msiThresholdListenerList.getListenerStream(
            listener);
      if (stream != null) {
         try {
            // The token is unregistered first and the local stream is removed second, as for
            // endpoint listeners.
            msiEndpointService.removeMsiThresholdListener(stream.getStreamToken());
            stream.remove();
         }
         catch (Exception e) {
            LOGGER.warn("Failed to remove client stream.", e);
         }
      }
   }

   @Override
   public void addMsiPerfmonListener(MsiPerfmonListener listener) {
      ValidationUtils.checkNull(listener);
      listener = ExecutorProxy.wrap(listener).async().onEdt();
      // Perfmon streams live in their own list, following the same add sequence as the other two
      // kinds.
      ClientStreamListenerList.ListenerStream<MsiPerfmonListener> stream = msiPerfmonListenerList.createListenerStream(listener);
      if (stream != null) {
         try {
            msiEndpointService.addMsiPerfmonListener(stream.getStreamToken());
         }
         catch (Exception e) {
            LOGGER.warn("Failed to add client stream.", e);
            // A failed perfmon registration is undone locally; the exception itself is only
            // logged.
            stream.remove();
         }
      }
   }

   @Override
   public void removeMsiPerfmonListener(MsiPerfmonListener listener) {
      ValidationUtils.checkNull(listener);
      listener = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<MsiPerfmonListener> stream = msiPerfmonListenerList.getListenerStream(
            listener);
      if (stream != null) {
         try {
            // If this throws, the perfmon stream remains registered locally and only a warning is
            // logged.
            msiEndpointService.removeMsiPerfmonListener(stream.getStreamToken());
            stream.remove();
         }
         catch (Exception e) {
            LOGGER.warn("Failed to remove client stream.", e);
         }
      }
   }

   /**
    * From here on, each method passes its arguments to the delegate unchanged and returns its
    * result; nothing is cached or checked here, so nulls and errors are left to the delegate.
    */
   @Override
   public List<MsiEndpoint> getEndpoints() {
      return msiEndpointService.getEndpoints();
   }

   @Override
   public void addEndpoint(String ip, int port, String alias, MsiAuthenticationProperties authenticationProperties, byte[] certFile, NodeId nodeId, String nodeName) {
      // The certificate bytes and authentication properties are handed over as given, with no copy
      // or check here.
      msiEndpointService.addEndpoint(ip, port, alias, authenticationProperties, certFile, nodeId, nodeName);
   }

   @Override
   public void removeEndpoint(final String ip, NodeId nodeId) {
      // The endpoint is named by IP and node id together.
      msiEndpointService.removeEndpoint(ip, nodeId);
   }

   @Override
   public boolean ping(String ip) {
      // The delegate's boolean is returned as is.
      return msiEndpointService.ping(ip);
   }

   @Override
   public List<MsiFlow> getFlows(String ipAddress) {
      return msiEndpointService.getFlows(ipAddress);
   }

   @Override
   public MediatraceManagerResult executeMediaTrace(String ip, MsiFlow flow, int duration, boolean isReverse) {
      // The duration and reverse flag reach the delegate without range checks.
      return msiEndpointService.executeMediaTrace(ip, flow, duration, isReverse);
   }

   @Override
   public void cancelMediaTrace(MsiFlow flow) {
      msiEndpointService.cancelMediaTrace(flow);
   }

   @Override
   public MediatraceManagerResult refreshMediaTrace(String ip, long sessionIndex, MsiFlow flow) {
      // The session index is passed through untouched to identify the trace to refresh.
      return msiEndpointService.refreshMediaTrace(ip, sessionIndex, flow);
   }

   @Override
   public List<MsiPerformanceMonitor> getPerformanceMonitors(String ip) {
      return msiEndpointService.getPerformanceMonitors(ip);
   }

   @Override
   public BigInteger createPerformanceMonitor(String ip, MsiFlow flow, FlowStatsType type, int interval) {
      // The BigInteger returned is the same type that deletePerformanceMonitor, getReportIds and
      // getReport take as perfmonId.
      return msiEndpointService.createPerformanceMonitor(ip, flow, type, interval);
   }

   @Override
   public BigInteger createHostPerformanceMonitor(String ip, int interval) {
      // Host monitors take only an IP and interval, with no flow or stats type.
      return msiEndpointService.createHostPerformanceMonitor(ip, interval);
   }

   @Override
   public void deletePerformanceMonitor(String ip, BigInteger perfmonId) {
      msiEndpointService.deletePerformanceMonitor(ip, perfmonId);
   }

   @Override
   public List<Long> getReportIds(String ip, BigInteger perfmonId) {
      return msiEndpointService.getReportIds(ip, perfmonId);
   }

   @Override
   public MsiPerformanceMonitorReportResult getReport(String ip, BigInteger perfmonId, long reportId) {
      return msiEndpointService.getReport(ip, perfmonId, reportId);
   }

   @Override
   public void editPerfMonSettings(MsiPerformanceMonitor monitor, MsiPerformanceMonitorSettings settings) {
      msiEndpointService.editPerfMonSettings(monitor, settings);
   }

   @Override
   public MsiPerformanceMonitorReportResult getReports(String ip, BigInteger perfmonId, int numResults) {
      // The result count is passed on as is; a zero or negative value is left to the delegate.
      return msiEndpointService.getReports(ip, perfmonId, numResults);
   }

   @Override
   public List<String> getSupportedModules(String ip) {
      return msiEndpointService.getSupportedModules(ip);
   }

   @Override
   public List<MsiPerformanceMonitor> getMonitors(String ip) {
      return msiEndpointService.getMonitors(ip);
   }

   @Override
   public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon) {
      return msiEndpointService.getThresholds(endpoint, perfMon);
   }

   @Override
   public String createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, MsiThreshold threshold) {
      // The delegate's String result is returned unchanged.
      return msiEndpointService.createThresholdCondition(endpoint, perfMon, threshold);
   }

   @Override
   public void deleteThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, BigInteger id) {
      // The condition is named by a BigInteger id together with its endpoint and monitor.
      msiEndpointService.deleteThresholdCondition(endpoint, perfMon, id);
   }

   @Override
   public void subscribe(MsiEndpoint endpoint) {
      // Subscription state lives in the delegate; this class tracks none of it.
      msiEndpointService.subscribe(endpoint);
   }

   @Override
   public void unSubscribe(MsiEndpoint endpoint) {
      msiEndpointService.unSubscribe(endpoint);
   }

}
