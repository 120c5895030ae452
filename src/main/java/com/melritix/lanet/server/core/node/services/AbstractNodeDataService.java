/*
 * Keeps one QueryManager per serial and key pair for node-side data streams, and wires each
 * manager to the single shared data listener and to the flow store notifier. addDataStream creates
 * a manager through the subclass's getQueryManager only for a key not yet present, so repeated
 * requests for the same key reuse it. removeDataStream detaches, closes and drops that manager.
 * Both run under the instance lock, while the listener reference is set and cleared without it.
 * The listener must be set before addDataStream, because each new manager gets whatever listener
 * is current when it is created, and addDataListener does not update managers that already exist.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.QueryManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for node data services.
 * <p>
 * Manages one {@link QueryManager} per {@link QueryKey}.
 *
 */
public abstract class AbstractNodeDataService<T> implements DataStreamQueryService<T> {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Only one downstream listener is held: a second addDataListener replaces the first, and
   * removeDataListener clears the field whichever listener is passed.
   */
  protected DataListener<T> serverNodeServiceListener;
  protected final QosNodeDataServices services;
  private final Map<QueryKey, QueryManager<T>> queryManagerMap;
  private final FlowStoreNotifier notificationManager;

  AbstractNodeDataService(final QosNodeDataServices services,
                          final Map<QueryKey, QueryManager<T>> queryManagerMap,
                          final Map<QueryKey, ClientStreamSender.RecipientList> recipientMap) {
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(queryManagerMap);

    this.services = services;
    this.queryManagerMap = queryManagerMap;
    // The notifier is read once here, and every manager created later is registered with this same
    // instance.
    this.notificationManager = this.services.getNotificationManager();
  }

  public AbstractNodeDataService(final QosNodeDataServices services) {
    this(services, new HashMap<QueryKey, QueryManager<T>>(), new HashMap<QueryKey, ClientStreamSender.RecipientList>());
  }

  /**
   * not synchronized, as it only replaces the listener reference
   *
   * @see DataStreamQueryService#addDataListener(DataListener)
   */
  @Override
  public void addDataListener(DataListener<T> listener) {
    LOGGER.debug("adding data listener: {}", listener);
    serverNodeServiceListener = listener;
  }

  @Override
  public void removeDataListener(DataListener<T> listener) {
    LOGGER.debug("removing data listener: {}", listener);
    serverNodeServiceListener = null;
  }

  @Override
  public void addDataStream(DataStreamRequest request) {
    synchronized (this) {
      // Streams are identified by serial and key only, so two requests that differ in other
      // fields, such as their listener, share one manager.
      QueryKey queryKey = new QueryKey(request.getSerial(), request.getKey());
      if (!queryManagerMap.containsKey(queryKey)) {
        // create and register a query manager for a new key
        QueryManager<T> queryManager = getQueryManager(services, request);
        queryManager.addDataListener(serverNodeServiceListener);
        // Registering with the notifier lets the manager receive flow store insertions;
        // removeDataStream undoes this registration.
        notificationManager.addFlowStoreInserationListener(queryManager);
        queryManagerMap.put(queryKey, queryManager);
      }

    }
  }

  @Override
  public void removeDataStream(final DataStreamRequest request) {
    synchronized (this) {
      final QueryKey queryKey = new QueryKey(request.getSerial(), request.getKey());
      if (queryManagerMap.containsKey(queryKey)) {
        QueryManager<T> queryManager = queryManagerMap.remove(queryKey);
        // Undo the steps of addDataStream in turn, detaching listeners and the notifier
        // registration before the manager is closed.
        queryManager.clearListeners();
        notificationManager.removeFlowStoreInserationListener(queryManager);
        queryManager.close();
        queryManager = null;
      }
    }
  }

  /**
   * Factory for the manager of a new key; it is called under the instance lock, once per key until
   * that key is removed.
   */
  protected abstract QueryManager<T> getQueryManager(
      final QosNodeDataServices services,
      final DataStreamRequest request
  );

  @Override
  public abstract T getData(DataRequest request);
}
