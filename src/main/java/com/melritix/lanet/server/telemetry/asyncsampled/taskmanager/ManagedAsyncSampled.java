/*
 * Contract for samplers that do their work through a TelemetrySampleTaskManager and report to the
 * listeners.
 */
package com.melritix.lanet.server.telemetry.asyncsampled.taskmanager;

import com.melritix.lanet.server.telemetry.TelemetryStreamer;

import java.util.List;

public interface ManagedAsyncSampled {
    void takeManagedAsyncSample(List<TelemetryStreamer.StreamListener> streamListeners, TelemetrySampleTaskManager taskManager);
}
