/*
 * Extends a field value with an optional options mapper and a mapped form of type M that
 * implementations can derive with it.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;

public interface FlexFlowFieldMappedValue<M,T, E> extends FlexFlowFieldValue<T, E>
{
  void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper);
  M getMappedObjectValue();
}
