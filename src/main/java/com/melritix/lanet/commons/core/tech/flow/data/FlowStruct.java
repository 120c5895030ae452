/*
 * Describes one set parsed from or built for a flow export: flow version, template or options
 * kind, set type, set id and raw bytes.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

public interface FlowStruct {
  public FlowVersion getFlowVersion();
  public boolean isTemplate();
  public boolean isOptions();
  public SetType getSetType();
  public int getSetId();
  public ImmutableByteBuffer getBuffer();
}
