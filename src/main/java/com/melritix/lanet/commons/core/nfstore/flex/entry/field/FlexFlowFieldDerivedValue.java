package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

/**
 * Marks values computed from other data in their owning entry rather than from their own bytes
 * alone.
 */
public interface FlexFlowFieldDerivedValue<T,E> extends FlexFlowFieldValue<T, E>
{
  /**
   * Sets the FlexDataEntry that holds this field value
   * @param entry the FlexDataEntry that should be set
   */
  void setFlexDataEntry(FlexDataEntry entry);
  /**
   * Both implementations shown ignore this call.
   */
  void setInfoElementId(InfoElementId infoElementId);
}
