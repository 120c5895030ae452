/*
 * Declares no methods; AlertStoreMonitorImpl implements it as the alert-store size monitor's type.
 */
package com.melritix.lanet.server.monitor.alertstore;

public interface AlertStoreMonitor {
}
