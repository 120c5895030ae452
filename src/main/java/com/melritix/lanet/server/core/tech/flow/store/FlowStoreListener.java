package com.melritix.lanet.server.core.tech.flow.store;

/**
 * Callbacks run on the store's own event thread. Slow work here delays event handling, so it
 * should be handed to another thread.
 */
public interface FlowStoreListener {

  /**
   * Notifies listeners that a flow store event occurred.
   * <ul>
   *   <li>The notification is done in the same thread as the flow store's thread that is handling the
   *       flow store event.</li>
   *   <li>Listeners <b>must not</b> block this thread so that the flow store
   *       can handle events quickly.</li>
   *   <li>Listeners <b>must not</b> perform resource intensive operations in this
   *       thread.</li>
   * </ul>
   * @param flowStoreEvent the flow store event that occurred.
   */
  void flowStoreEvent(FlowStoreEvent flowStoreEvent);

}
