/*
 * Client-side front for IP address properties: it sends lists of property change operations to the
 * server and manages a listener stream that receives replicated property updates. addStream and
 * removeStream each keep a local stream from the shared listener list in step with the server's
 * registration of its token, removing the local side when the server call throws.
 */
package com.melritix.lanet.client.core.service.remote;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;
import com.melritix.lanet.remote.service.IpAddressPropertiesService;
import com.melritix.lanet.remote.service.IpAddressPropertiesServiceAsync;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpAddressPropertiesRemote {

   /**
    * Blocking service for stream registration, so a failed server call arrives as an exception
    * caught in the stream methods.
    */
   private final IpAddressPropertiesService ipService;
   /**
    * Async service, used only by performChanges.
    */
   private final IpAddressPropertiesServiceAsync ipServiceAsync;
   private final ClientStreamListenerList<ReplicateIpAddressPropertiesListener> streamListenerList;

   private final static Logger LOGGER = LogManager.getLogger();

   public IpAddressPropertiesRemote(IpAddressPropertiesService ipService,
                                    IpAddressPropertiesServiceAsync ipServiceAsync,
                                    ClientStreamListenerList<ReplicateIpAddressPropertiesListener> streamListenerList) {
      ValidationUtils.checkNull(ipService);
      ValidationUtils.checkNull(ipServiceAsync);
      ValidationUtils.checkNull(streamListenerList);

      this.ipService = ipService;
      this.ipServiceAsync = ipServiceAsync;
      this.streamListenerList = streamListenerList;
   }

   public void addStream(ReplicateIpAddressPropertiesListener listener) {
      ValidationUtils.checkNull(listener);

      // The local stream is created for the proxy, so removeStream has to rebuild a matching proxy
      // to find it again.
      ReplicateIpAddressPropertiesListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<ReplicateIpAddressPropertiesListener> stream = streamListenerList.createListenerStream(listenerProxy);
      if (stream != null) {
         try {
            ipService.addStream(stream.getStreamToken());
         } catch (Exception e) {
            // Removes the local stream when the server call with its token throws; the exception
            // is only logged.
            stream.remove();
            LOGGER.fatal(e);
         }
      }
   }

   public void removeStream(ReplicateIpAddressPropertiesListener listener) {
      ValidationUtils.checkNull(listener);

      // If this second wrap does not match the proxy registered in addStream, no stream is found
      // and the method does nothing.
      ReplicateIpAddressPropertiesListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<ReplicateIpAddressPropertiesListener> stream = streamListenerList.getListenerStream(listenerProxy);
      if (stream != null) {
         try {
            ipService.removeStream(stream.getStreamToken());
            // Whether the server call succeeds or throws, the local stream ends up removed.
            stream.remove();
         } catch (Exception e) {
            stream.remove();
            LOGGER.fatal(e);
         }
      }
   }

   /**
    * The list is only checked for null, so an empty list is still sent; the call goes through the
    * async service and nothing is returned to the caller.
    */
   public void performChanges(List<IpAddressPropertyChangeOp> changes){
      ValidationUtils.checkNull(changes);

      ipServiceAsync.performChanges(changes, null);
   }
}
