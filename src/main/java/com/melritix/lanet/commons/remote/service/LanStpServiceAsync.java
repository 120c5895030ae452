/*
 * Callback form of LanStpService, with each method adding a trailing AsyncCallback<Void>;
 * fireDataCache takes only the callback.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;

public interface LanStpServiceAsync
{
    void addDataListener(StpDataListener dataListener, AsyncCallback<Void> result);

    void removeDataListener(StpDataListener dataListener, AsyncCallback<Void> result);

    void fireDataCache(AsyncCallback<Void> result);
}
