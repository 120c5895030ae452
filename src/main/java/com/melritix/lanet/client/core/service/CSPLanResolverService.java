/*
 * Client-side LanResolverService that forwards server "data refreshed" notifications to local
 * listeners. The constructor subscribes once to the server through a client stream whose receiver
 * is a wrapped proxy. The proxy relays each notification to an EventDispatcher, and adding or
 * removing a listener only changes the dispatcher's set, never the server subscription.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.remote.listener.LanResolverServiceListener;
import com.melritix.lanet.commons.remote.service.LanResolverService;
import com.melritix.lanet.commons.remote.service.LanResolverServiceAsync;

import org.apache.camel.CamelContext;

public class CSPLanResolverService implements LanResolverService {

   /**
    * Made without an executor argument, unlike the STP service, which passes an EdtExecutor to its
    * dispatcher.
    */
   private final EventDispatcher<LanResolverServiceListener> listeners = EventDispatcher.makeDispatcher(LanResolverServiceListener.class);

   public CSPLanResolverService(final LanResolverServiceAsync lanResolverServiceAsync, final ClientStreamReceiver receiver, final CamelContext context) {

      // All three arguments are checked before any stream exists, so a null argument fails before
      // anything is registered with the server.
      ValidationUtils.checkNull(lanResolverServiceAsync);
      ValidationUtils.checkNull(receiver);
      ValidationUtils.checkNull(context);

      final ClientStreamListenerList<LanResolverServiceListener> clientStreamListener = new ClientStreamListenerList<LanResolverServiceListener>(receiver, context, LanResolverServiceListener.class);
      LanResolverServiceListener resolverProcessor = new LanResolverServiceListenerProxy();
      resolverProcessor = ExecutorProxy.wrap(resolverProcessor).async().onEdt();
      final ClientStreamListenerList.ListenerStream<LanResolverServiceListener> listenerStream = clientStreamListener.createListenerStream(resolverProcessor);
      // The subscription is made once per instance, the stream token is not kept in a field, and
      // this class has no call that unsubscribes it.
      lanResolverServiceAsync.addResolverServiceListener(listenerStream.getStreamToken(), null);
   }

   @Override
   public void addResolverServiceListener(final LanResolverServiceListener listener) {
      this.listeners.addListener(listener);
   }

   @Override
   public void removeResolverServiceListener(final LanResolverServiceListener listener) {
      this.listeners.removeListener(listener);
   }

   private class LanResolverServiceListenerProxy implements LanResolverServiceListener {

      @Override
      public void dataRefreshed() {
         // Calling the dispatching proxy delivers the notification to whatever listeners the
         // dispatcher holds at that moment; with none registered it reaches nobody.
         CSPLanResolverService.this.listeners.getDispatchingProxy().dataRefreshed();
      }

   }

}
