/*
 * Callback form of RoutingNeighborService with the same three operations, each reporting
 * completion through an AsyncCallback<Void> because none returns a value.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;

public interface RoutingNeighborServiceAsync {

    void addListener(RoutingDataListener listener, AsyncCallback<Void> callback);

    void removeListener(RoutingDataListener listener, AsyncCallback<Void> callback);

    void fireState(AsyncCallback<Void> callback);
}
