package com.melritix.lanet.commons.core.advisory;

import com.melritix.commons.concurrent.AsyncCallback;

/**
 * Asynchronous form of AdvisorySource: the outcome of each add or remove is reported through its
 * callback.
 */
public interface AdvisorySourceAsync {
    /**
     * Add the advisory listener (asynchronous).
     *
     * @param listener the listener to add
     * @param callback the callback when the operation has completed
     */
    void addAdvisoryListener(AdvisoryListener listener, AsyncCallback<Void> callback);

    /**
     * Remove the advisory listener (asynchronous).
     *
     * @param listener the listener to remove
     * @param callback the callback when the operation has completed
     */
    void removeAdvisoryListener(AdvisoryListener listener, AsyncCallback<Void> callback);
}
