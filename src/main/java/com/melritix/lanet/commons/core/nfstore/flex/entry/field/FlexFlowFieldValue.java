/*
 * A serializable field value seen as raw bytes, a decoded object T and a raw value E; newInstance
 * builds another from bytes.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import java.io.Serializable;

public interface FlexFlowFieldValue<T, E> extends Serializable
{
  FlexFlowFieldValue<T, E> newInstance(byte[] value);
  byte[] getByteValue();
  T getObjectValue();
  E getRawValue();
}
