/*
 * Declares a query that returns layer 2 QoS data as a Recordset, plus shutdown.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.recordset.Recordset;

public interface Layer2QosManager {
    Recordset getLayer2QosData(Layer2QosStatsRequest request) throws Throwable;

    void shutdown();
}
