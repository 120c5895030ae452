/*
 * Callback that receives the system time at which a render completed.
 */
package com.melritix.lanet.client.ui.topology;

public interface RenderPerformanceListener {
    void renderCompletedEvent(long systemTime);
}
