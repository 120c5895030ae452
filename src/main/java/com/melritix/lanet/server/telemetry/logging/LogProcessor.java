package com.melritix.lanet.server.telemetry.logging;

import java.util.List;

/**
 * Handles one batch of logged telemetry events, each a line of JSON.
 */
public interface LogProcessor {

    void processLogBatch(List<String> logBatch);
}
