/*
 * Pairs a NetFlowEntry with its attribute mapper for display filtering: the superclass holds both
 * for attribute access, while this class keeps its own reference to the entry so it can hand out
 * the entry's FlexDataRecord.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

/**
 * <p>
 * Helper class to extract attributes from a {@link NetFlowEntry}
 *
 */
public class NetFlowEntryWrapper extends AbstractFlowValueObjectWrapper<NetFlowEntry> implements NFValueObject {

  private final NetFlowEntry entry;

  public NetFlowEntryWrapper(NFValueObjectAttributeMapper<NetFlowEntry> valueObjectAttributeMapper, NetFlowEntry valueObject) {
    super(valueObjectAttributeMapper, valueObject);
    entry = valueObject;
  }

  @Override
  public FlexDataRecord getFlexDataRecord() {
   return entry.getFlexDataRecord();
  }


}
