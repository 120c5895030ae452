/*
 * Wraps an InterfaceId as a value object: a null id is rejected at construction, and equals,
 * hashCode and toString all delegate to the id, so groups with equal ids stand in for each other
 * in sets and maps.
 */
package com.melritix.lanet.client.core.topology.graph.node;

import com.melritix.lanet.common.domain.device.InterfaceId;

public final class InterfaceEndpointGroup {

  private final InterfaceId interfaceId;

  public InterfaceEndpointGroup(InterfaceId interfaceId) {
    if (interfaceId == null) {
      throw new IllegalArgumentException("interfaceId is null");
    }
    this.interfaceId = interfaceId;
  }

  public InterfaceId getInterfaceId() {
    return interfaceId;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof InterfaceEndpointGroup)) {
      return false;
    }
    final InterfaceEndpointGroup other = (InterfaceEndpointGroup) o;
    // The constructor's null check guarantees this field is set, so no null test is needed here.
    return interfaceId.equals(other.interfaceId);
  }

  @Override
  public int hashCode() {
    return interfaceId.hashCode();
  }

  @Override
  public String toString() {
    return "InterfaceEndpointGroup[interfaceId=" + interfaceId + "]";
  }
}
