/*
 * Completion callback for an asynchronous call that returns no value and is tied to one listener
 * stream. A successful result is ignored. A failed call makes the callback call remove() on the
 * stream it was built with, and the throwable goes no further.
 */
package com.melritix.lanet.client.core.service.callback;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;

/**
 * The type parameter T only types the held stream; the result passed to the callback is always
 * Void.
 */
public class AddStreamCallback<T> implements AsyncCallback<Void> {

    /*
     * ***********************************************************************************************************************************************************
     * =================================================================== INSTANCE
     * ===================================================================
     * ***********************************************************************************************************************************************************
     */

    private final ClientStreamListenerList.ListenerStream<T> stream;

    /*
     * ***********************************************************************************************************************************************************
     * ================================================================= CONSTRUCTOR
     * ==================================================================
     * ***********************************************************************************************************************************************************
     */

    public AddStreamCallback(final ClientStreamListenerList.ListenerStream<T> stream) {
        // The stream is required up front because onFailure uses it directly.
        ValidationUtils.checkNull(stream);

        this.stream = stream;
    }

    /*
     * ***********************************************************************************************************************************************************
     * ================================================================ INTERFACE
     * ================================================================
     * ***********************************************************************************************************************************************************
     */

    @Override
    public void onSuccess(final Void result) {
        // Nothing to do on success.
    }

    /**
     * Failure is neither logged nor rethrown here, and the throwable is dropped once the stream's
     * remove() has been called.
     */
    @Override
    public void onFailure(final Throwable throwable) {
        this.stream.remove();
    }

}
