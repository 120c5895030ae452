/*
 * Exposes the configured NetFlow and sFlow collector port numbers.
 */
package com.melritix.lanet.analyticsnode.main;

public interface AnalyticsNodeSettings {
    public int getNetflowPort();

    public int getSflowPort();
}
