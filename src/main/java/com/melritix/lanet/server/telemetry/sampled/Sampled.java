package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.lanet.server.telemetry.TelemetryEvent;

/**
 * Interface for telemetry samples that map to a single predefined {@link TelemetryEvent}.
 */
public interface Sampled {
    /**
     * @return A {@link TelemetryEvent} of whatever type of data this sample class represents.
     */
    TelemetryEvent<?> takeSample();
}
