/*
 * Pairs a probe with the monitor it belongs to, so the probe can be switched on or off by
 * registering or unregistering it.
 */
package com.melritix.commons.monitor;

public class MonitorProbe<P extends Probe> {

    private final Monitor<? super P> monitor;
    private final P probe;

    public MonitorProbe(Monitor<? super P> monitor, P probe) {
        if (monitor == null) {
            throw new IllegalArgumentException("monitor is null");
        }
        if (probe == null) {
            throw new IllegalArgumentException("probe is null");
        }
        this.monitor = monitor;
        this.probe = probe;
    }

    public Monitor<? super P> getMonitor() {
        return monitor;
    }

    public P getProbe() {
        return probe;
    }

    public void setEnabled(boolean enabled) {
        // Not idempotent: enabling twice registers the probe twice, and a single disable then
        // leaves one copy.
        if (enabled) {
            monitor.addProbe(probe);
        } else {
            monitor.removeProbe(probe);
        }
    }
}
