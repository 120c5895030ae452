/*
 * Client-side front for the flow color mapping service: one method pushes a complete set of six
 * color mapping tables to the server, and two methods register and unregister a listener for
 * replicated updates. Registration pairs a local stream, taken from the shared listener list, with
 * a server call that carries that stream's token, and when the server call throws the local half
 * is undone so both sides stay in step.
 */
package com.melritix.lanet.client.core.service.remote;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
import com.melritix.lanet.remote.listener.ReplicateFlowColorMappingManagerListener;
import com.melritix.lanet.remote.service.FlowColorMappingManagerService;
import com.melritix.lanet.remote.service.FlowColorMappingManagerServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowColorMappingManagerRemote {

   private final static Logger LOGGER = LogManager.getLogger();

   /**
    * Blocking service, used for the stream add and remove calls so that their failures surface as
    * exceptions caught here.
    */
   private final FlowColorMappingManagerService service;
   /**
    * Async service, used only to send the color mappings.
    */
   private final FlowColorMappingManagerServiceAsync serviceAsync;
   /**
    * Shared registry that creates and looks up the local stream, and its token, tied to each
    * wrapped listener.
    */
   private final ClientStreamListenerList<ReplicateFlowColorMappingManagerListener> streamListenerList;

   public FlowColorMappingManagerRemote(FlowColorMappingManagerService service,
                                        FlowColorMappingManagerServiceAsync serviceAsync,
                                        ClientStreamListenerList<ReplicateFlowColorMappingManagerListener> streamListenerList) {
      ValidationUtils.checkNull(service);
      ValidationUtils.checkNull(serviceAsync);
      ValidationUtils.checkNull(streamListenerList);

      this.service = service;
      this.serviceAsync = serviceAsync;
      this.streamListenerList = streamListenerList;
   }

   /**
    * All six mapping tables travel together in one call, so a caller changing one table must still
    * supply the other five, each non-null.
    */
   public void setNetflowColorMappings(DscpColorMappings dscpColorMappings,
                                       PortColorMappings portColorMappings,
                                       IpAddressColorMappings ipAddressColorMappings,
                                       ByteCountColorMappings byteCountColorMappings,
                                       RateColorMappings rateColorMappings,
                                       PerformanceColorMappings performanceColorMappings){
      ValidationUtils.checkNull(dscpColorMappings);
      ValidationUtils.checkNull(portColorMappings);
      ValidationUtils.checkNull(ipAddressColorMappings);
      ValidationUtils.checkNull(byteCountColorMappings);
      ValidationUtils.checkNull(rateColorMappings);
      ValidationUtils.checkNull(performanceColorMappings);

      // The mappings go out through the async service rather than the blocking one; null fills the
      // final parameter of that call.
      serviceAsync.setNetflowColorMappings(dscpColorMappings, portColorMappings, ipAddressColorMappings, byteCountColorMappings, rateColorMappings, performanceColorMappings, null);
   }

   public void addStream(ReplicateFlowColorMappingManagerListener listener) {
      ValidationUtils.checkNull(listener);

      // The listener is wrapped through the ExecutorProxy async().onEdt() chain, and the local
      // stream is created for this proxy, not for the raw listener.
      ReplicateFlowColorMappingManagerListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<ReplicateFlowColorMappingManagerListener> stream = streamListenerList.createListenerStream(listenerProxy);
      // When the listener list gives back no stream, the server is never contacted.
      if (stream != null) {
         try {
            service.addStream(stream.getStreamToken());
         } catch (Exception e) {
            // If the server call throws, the local stream is removed so no listener stays
            // registered locally without a server counterpart; the error is logged and not
            // rethrown, so the caller sees no failure.
            stream.remove();
            LOGGER.fatal("adding stream has failed", e);
         }
      }
   }

   public void removeStream(ReplicateFlowColorMappingManagerListener listener) {
      ValidationUtils.checkNull(listener);

      // A fresh proxy is built from the same listener; the lookup finds the stream from addStream
      // only if this proxy matches the one stored there, otherwise stream is null and nothing
      // happens.
      ReplicateFlowColorMappingManagerListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<ReplicateFlowColorMappingManagerListener> stream = streamListenerList.getListenerStream(listenerProxy);
      if (stream != null) {
         try {
            // The server is told first, and the local stream is removed only once that call
            // returns.
            service.removeStream(stream.getStreamToken());
            stream.remove();
         } catch (Exception e) {
            // The local stream is also removed when the server call throws. The error is logged
            // and not rethrown.
            stream.remove();
            LOGGER.fatal("removing stream has failed", e);
         }
      }
   }
}
