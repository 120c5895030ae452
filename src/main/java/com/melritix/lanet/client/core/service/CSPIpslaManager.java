/*
 * Client-side IpslaManager that shares one server stream subscription among any number of local
 * listeners. The constructor builds a single processor, wraps it with ExecutorProxy and creates a
 * client stream for it. addListener and removeListener register that stream's token with the async
 * service only when the local list goes from empty to one entry, or back to empty. Each incoming
 * event reaches the processor, which checks the current user's device access and passes permitted
 * events to every registered listener in list order.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDataEvent;
import com.melritix.lanet.commons.remote.service.IpslaDataListener;
import com.melritix.lanet.commons.remote.service.IpslaManager;
import com.melritix.lanet.commons.remote.service.IpslaManagerAsync;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPIpslaManager implements IpslaManager {
   private static final Logger LOGGER = LogManager.getLogger();

   private final ClientStreamListenerList<IpslaDataListener> streamListeners;
   private final IpslaManagerAsync ipslaManager;
   private final CurrentUserManager currentUserManager;

   /**
    * Created once in the constructor from the wrapped processor, and its token is what the server
    * side is given; the null checks below skip server registration if creation returned null.
    */
   private ClientStreamListenerList.ListenerStream<IpslaDataListener> stream;

   private IpslaDataListener processor;
   private List<IpslaDataListener> listeners = new ArrayList<>();

   public CSPIpslaManager(final IpslaManagerAsync ipslaManager, final ClientStreamReceiver receiver, final CamelContext context, final CurrentUserManager currentUserManager) {
      this.streamListeners = new ClientStreamListenerList<>(receiver, context, IpslaDataListener.class);
      this.ipslaManager = ipslaManager;

      this.processor = new IpslaDataProcessor();
      // The raw processor is replaced by its wrapper, so the stream created next delivers events
      // through ExecutorProxy instead of calling IpslaDataProcessor directly.
      this.processor = ExecutorProxy.wrap(this.processor).async().onEdt();

      this.stream = this.streamListeners.createListenerStream(this.processor);

      this.currentUserManager = currentUserManager;
   }

   @Override
   public void addListener(final IpslaDataListener eventListener) {
      LOGGER.debug("addListener");
      listeners.add(eventListener);
      // Only the first listener subscribes the stream; adding a second listener makes the size 2
      // and skips this call, and adding the same listener twice also counts twice.
      if (listeners.size() == 1 && stream != null) {
         ipslaManager.addListener(stream.getStreamToken(), null);
      }
      // Runs on every add, not only the first one that subscribed the stream.
      ipslaManager.fireState(null);
   }

   @Override
   public void removeListener(final IpslaDataListener eventListener) {
      LOGGER.debug("removeListener");
      listeners.remove(eventListener);
      // remove drops a single occurrence, so a listener added twice must be removed twice before
      // the list is empty and the stream is unsubscribed.
      if (listeners.isEmpty() && stream != null) {
         ipslaManager.removeListener(stream.getStreamToken(), null);
      }
   }

   private class IpslaDataProcessor implements IpslaDataListener {

      @Override
      public void dataFired(final IpslaDeviceDataEvent deviceDataEvent) {
         UserDeviceAccess userDeviceAccess = currentUserManager.getDeviceAccess();
         DeviceSerial serial = deviceDataEvent.getSerial();

         // Access is read again for each event, so a change to the current user's access applies
         // to later events; an event for a device without view access reaches no listener at all.
         if (userDeviceAccess.hasViewAccess(serial)) {
            for (final IpslaDataListener listener : listeners) {
               listener.dataFired(deviceDataEvent);
            }
         }
      }

   }
}
