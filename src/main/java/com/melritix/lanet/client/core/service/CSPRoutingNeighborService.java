/*
 * Fans routing-neighbor data from a client stream out to local RoutingDataListener objects. It
 * stays registered with the remote RoutingNeighborServiceAsync only while at least one local
 * listener exists. The constructor builds a stream whose processor is the inner
 * RoutingNeighborProcessor, wrapped by ExecutorProxy. Events arriving on that stream go to every
 * registered listener.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDataEvent;
import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.remote.service.RoutingNeighborServiceAsync;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPRoutingNeighborService implements RoutingNeighborService {
  private static final Logger LOGGER = LogManager.getLogger();

  private final ClientStreamListenerList<RoutingDataListener> streamListeners;
  private final RoutingNeighborServiceAsync routingNeighborService;
  /**
   * Local listeners, kept free of duplicates by addListener; the processor iterates this list when
   * data arrives.
   */
  private List<RoutingDataListener> listeners = new ArrayList<>();

  private RoutingDataListener processor;
  private ClientStreamListenerList.ListenerStream<RoutingDataListener> stream;

  public CSPRoutingNeighborService(RoutingNeighborServiceAsync routingNeighborService,
                                   ClientStreamReceiver receiver, CamelContext context) {
    this.streamListeners = new ClientStreamListenerList<>(receiver, context, RoutingDataListener.class);
    this.routingNeighborService = routingNeighborService;
    this.processor = new RoutingNeighborProcessor();
    // Wrapped before createListenerStream, so the stream delivers through the proxy set up by
    // async().onEdt() rather than calling the processor directly.
    this.processor = ExecutorProxy.wrap(this.processor).async().onEdt();
    stream = this.streamListeners.createListenerStream(this.processor);
  }

  @Override
  public void addListener(RoutingDataListener eventListener) {
    if (!this.listeners.contains(eventListener)) {
      this.listeners.add(eventListener);
      // Registers the stream token remotely only on the step from zero to one listener; later
      // listeners share that one registration.
      if (this.listeners.size() == 1 && stream != null) {
        this.routingNeighborService.addListener(stream.getStreamToken(), null);
      }
      // Requests a state fire for each newly added listener, even when the remote registration
      // already existed.
      this.routingNeighborService.fireState(null);
    }
  }

  @Override
  public void removeListener(RoutingDataListener eventListener) {
    this.listeners.remove(eventListener);
    // Unregisters once the list is empty; this check runs even when the listener passed in was not
    // in the list.
    if (this.listeners.isEmpty() && stream != null) {
      this.routingNeighborService.removeListener(stream.getStreamToken(), null);
    }
  }

  @Override
  public void fireState() {
    this.routingNeighborService.fireState(null);
  }

  private class RoutingNeighborProcessor implements RoutingDataListener {
    @Override
    public void dataFired(RoutingDataEvent routingNeighborDataEvent) {
      LOGGER.debug("data fired: {}", routingNeighborDataEvent);
      // Each listener is called in turn; an exception from one is logged, and the rest still
      // receive the event.
      for (RoutingDataListener listener : CSPRoutingNeighborService.this.listeners) {
        try {
          listener.dataFired(routingNeighborDataEvent);
        } catch (Exception e) {
          LOGGER.error("", e);
        }
      }
    }
  }
}
