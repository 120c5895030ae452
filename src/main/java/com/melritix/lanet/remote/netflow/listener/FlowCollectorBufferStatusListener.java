/*
 * Defines a single callback that receives new buffer overflow statistics when a status change is
 * reported.
 */
package com.melritix.lanet.remote.netflow.listener;

import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;

public interface FlowCollectorBufferStatusListener {
  void netFlowStatusChanged(FlowCollectorBufferOverflowStats newStatus);
}
