/*
 * Client-side LanStpService that relays STP device data from the server to local listeners.
 * Construction subscribes a wrapped proxy stream to the server once. Each event goes from the
 * proxy to an EventDispatcher built with an EdtExecutor, which passes it on to the registered
 * listeners. Adding a listener also asks the async service to fire its data cache, and those
 * events travel the same path to every registered listener.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.remote.dto.DeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.LanStpServiceAsync;
import com.melritix.lanet.commons.remote.service.StpDataListener;

import org.apache.camel.CamelContext;

public class CSPLanStpService implements LanStpService {

   /**
    * The dispatcher is given an EdtExecutor, while incoming events have already passed through the
    * ExecutorProxy wrapper before reaching the proxy.
    */
   private final EventDispatcher<StpDataListener> listeners = EventDispatcher.makeDispatcher(StpDataListener.class, new EdtExecutor());
   private final LanStpServiceAsync lanStpServiceAsync;

   public CSPLanStpService(final LanStpServiceAsync lanStpServiceAsync, final ClientStreamReceiver receiver, final CamelContext context) {
      ValidationUtils.checkNull(lanStpServiceAsync);
      ValidationUtils.checkNull(receiver);
      ValidationUtils.checkNull(context);

      // Kept in a field because addDataListener calls it again after construction.
      this.lanStpServiceAsync = lanStpServiceAsync;

      final ClientStreamListenerList<StpDataListener> clientStreamListener = new ClientStreamListenerList<StpDataListener>(receiver, context, StpDataListener.class);
      StpDataListener stpProcessor = new StpDataListenerProxy();
      stpProcessor = ExecutorProxy.wrap(stpProcessor).async().onEdt();
      final ClientStreamListenerList.ListenerStream<StpDataListener> listenerStream = clientStreamListener.createListenerStream(stpProcessor);
      // Registered once per instance; the token is not stored, and no method here unsubscribes it.
      lanStpServiceAsync.addDataListener(listenerStream.getStreamToken(), null);
   }

   @Override
   public void fireDataCache() {
      // On this client, cache firing goes through the async service in addDataListener; calling
      // this method directly always throws.
      throw new UnsupportedOperationException("Not used on the client.");
   }

   @Override
   public void addDataListener(final StpDataListener listener) {
      listeners.addListener(listener);
      // Every add triggers a cache fire, so listeners added earlier receive the cached data again
      // as well.
      lanStpServiceAsync.fireDataCache(null);
   }

   @Override
   public void removeDataListener(final StpDataListener listener) {
      listeners.removeListener(listener);
   }

   private class StpDataListenerProxy implements StpDataListener {

      @Override
      public void dataFired(final DeviceDataEvent<StpDeviceDataDto> event) {
         // Passes the same event object on to the dispatcher without filtering it.
         CSPLanStpService.this.listeners.getDispatchingProxy().dataFired(event);
      }

   }

}
