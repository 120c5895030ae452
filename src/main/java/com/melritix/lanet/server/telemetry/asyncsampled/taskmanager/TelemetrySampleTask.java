/*
 * A unit of sampling work that gives its typed result to a callback.
 */
package com.melritix.lanet.server.telemetry.asyncsampled.taskmanager;

public interface TelemetrySampleTask<T> {
    void executeTask(TelemetrySampleTaskCallback<T> callback);
}
