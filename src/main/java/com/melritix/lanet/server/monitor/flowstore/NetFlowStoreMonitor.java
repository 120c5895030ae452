/*
 * Declares no methods; NetFlowStoreMonitorImpl implements it as the flow-store size monitor's
 * type.
 */
package com.melritix.lanet.server.monitor.flowstore;

public interface NetFlowStoreMonitor {
}
