/*
 * Holds a named terminal node where a null or empty name becomes "Unknown"; named nodes compare
 * and hash by name, while "Unknown" nodes equal only themselves.
 */
package com.melritix.lanet.client.core.topology.graph.node;

import java.util.Objects;

public class IpSlaTerminalNode {

  private static final String UNKNOWN = "Unknown";

  private String name;
  /**
   * Cached once in the constructor, since the name is not reassigned afterwards.
   */
  private final int hashCode;

  public IpSlaTerminalNode(String name) {

    if (name == null || name.isEmpty()) {
      this.name = UNKNOWN;
      // The identity hash keeps each "Unknown" node distinct, in line with equals treating it as
      // unequal to every other node.
      hashCode = super.hashCode();
    } else {
      this.name = name;
      hashCode = Objects.hashCode(this.name);
    }
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  public String getToolTip() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof IpSlaTerminalNode))
      return false;
    final IpSlaTerminalNode other = (IpSlaTerminalNode) o;

    // "Unknown" can never be equal to another Node.
    if (name.equals(UNKNOWN) || other.name.equals(UNKNOWN)) {
      return false;
    }

    return Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return hashCode;
  }
}
