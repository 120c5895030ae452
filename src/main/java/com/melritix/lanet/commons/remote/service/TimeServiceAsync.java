/*
 * Callback form of TimeServiceService for adding and removing a TimeServiceListener, each
 * confirmed through an AsyncCallback<Void>.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.listener.TimeServiceListener;

public interface TimeServiceAsync {
    void addListener(TimeServiceListener listener, AsyncCallback<Void> callback);

    void removeListener(TimeServiceListener listener, AsyncCallback<Void> callback);
}
