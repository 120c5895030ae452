package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

/**
 * Value processor which returns the entire options entry as the value.
 */
public class FlowOptionsTypeEntryValueProcessor implements FlowOptionsTypeValueProcessor<NetFlowEntry> {

  /**
   * Returns the same entry instance without copying it or extracting any field.
   */
  @Override
  public NetFlowEntry getValue(NetFlowEntry entry) {
    return entry;
  }

}
