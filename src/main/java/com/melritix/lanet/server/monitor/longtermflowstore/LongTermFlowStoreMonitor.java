/*
 * Declares the long-term flow store monitor type, which has no methods.
 */
package com.melritix.lanet.server.monitor.longtermflowstore;

public interface LongTermFlowStoreMonitor {

}
