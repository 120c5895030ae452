package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.lanet.server.telemetry.TelemetryStreamer;

import java.util.List;

/**
 * Samplers that hand results to listeners rather than returning them.
 */
public interface AsyncSampled {
  /**
   * Takes an async sample and passes it to the listeners.
   */
  public void takeSampleAsync(List<TelemetryStreamer.StreamListener> streamListeners);
}
