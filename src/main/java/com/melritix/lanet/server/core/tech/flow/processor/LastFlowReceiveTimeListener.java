/*
 * Callback that receives a snapshot of each exporter's last flow receive time.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.Map;

public interface LastFlowReceiveTimeListener {

    void acceptLastFlowReceiveTimeMap(Map<ExporterId, Long> lastReceiveTimeMap);
}
