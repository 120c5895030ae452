package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

/**
 * Template fields whose return type implements this are gathered by
 * MedianetFlexFlowFieldValueHelper.
 */
public interface InvalidFlexFlowFieldValue<T, E> extends FlexFlowFieldValue<T,E>
{
  /**
   * This is used into cases where the value associated with the InfoElementId in the FlexDataEntry is invalid
   * (invalid checks needs to be define for each type).
   * @return true if the value associated with the InfoElementId in the FlexDataEntry is invalid, false otherwise
   */
  boolean isInvalid();
}
