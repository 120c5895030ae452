/*
 * Generic contract for data flow: listeners for events of type T register and unregister, streams
 * of type S are attached or detached, a request of type R starts a data stream, and fireDataEvent
 * takes an event of the listeners' type T.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.commons.remote.listener.DataListener;

public interface DataController<T, S, R> {

    public void addListener(DataListener<T> dataListener);

    public void removeListener(DataListener<T> dataListener);

    public void addStream(S stream);

    public void removeStream(S stream);

    public void startDataStream(R request);

    public void fireDataEvent(T event);
}
