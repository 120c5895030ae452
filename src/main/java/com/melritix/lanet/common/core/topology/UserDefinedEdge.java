package com.melritix.lanet.common.core.topology;

import java.io.Serializable;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * An edge of the topology drawn by the user between two vertices. The edge holds no data of its
 * own; it only marks the connection. Each new edge gets a random UUID, which alone decides
 * equality, so an edge sent to the server and back is still the same edge.
 */
@Immutable
public class UserDefinedEdge implements Serializable {

  private static final long serialVersionUID = 1L;

  private final UUID uuid;

  /**
   * Constructs a new edge with a randomly generated identity.
   */
  public UserDefinedEdge() {
    uuid = UUID.randomUUID();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UserDefinedEdge)) {
      return false;
    }
    return uuid.equals(((UserDefinedEdge) o).uuid);
  }

  @Override
  public int hashCode() {
    return uuid.hashCode();
  }

  @Override
  public String toString() {
    return "UserDefinedEdge{" + uuid + "}";
  }
}
