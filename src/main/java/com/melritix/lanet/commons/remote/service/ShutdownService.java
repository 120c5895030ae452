/*
 * Two shutdown calls that both take a reason; one also takes a delay and its TimeUnit.
 */
package com.melritix.lanet.commons.remote.service;

import java.util.concurrent.TimeUnit;

public interface ShutdownService {
    void shutdown(String reason, long executionDelay, TimeUnit executionDelayUnit);

    void shutdownOrKill(String reason);
}
