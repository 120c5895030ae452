/*
 * Callback form of ShutdownService. Here shutdown takes no TimeUnit for executionDelay and
 * declares FileNotFoundException and IOException.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface ShutdownServiceAsync {
    void shutdown(String reason, long executionDelay, AsyncCallback<Void> callback) throws FileNotFoundException,
            IOException;

    void shutdownOrKill(String reason, AsyncCallback<Void> callback);
}
