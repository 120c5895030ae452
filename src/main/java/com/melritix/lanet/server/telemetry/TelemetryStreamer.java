/*
 * Contract for telemetry event sources: a streamer pushes events to each registered StreamListener
 * through addEvent.
 */
package com.melritix.lanet.server.telemetry;

public interface TelemetryStreamer {

    void addListener(StreamListener listener);
    void removeListener(StreamListener listener);

    interface StreamListener {
        void addEvent(TelemetryEvent<?> event);
    }
}
