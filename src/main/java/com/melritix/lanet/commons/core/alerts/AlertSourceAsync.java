/*
 * Asynchronous alert listener registration, where each add or remove reports completion through a
 * Void AsyncCallback.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.commons.concurrent.AsyncCallback;

public interface AlertSourceAsync {
    void addAlertListener(AlertListener listener, AsyncCallback<Void> callback);

    void removeAlertListener(AlertListener listener, AsyncCallback<Void> callback);
}
