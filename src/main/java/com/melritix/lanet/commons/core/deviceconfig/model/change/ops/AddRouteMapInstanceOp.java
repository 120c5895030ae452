/*
 * Describes attaching a named route map to a named interface; performChange passes the interface
 * name first and the route map name second to the model's addRouteMapInstance and returns what it
 * returns. Both names must be non-null, and equality requires both to match.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddRouteMapInstanceOp implements RouteMapChangeOp {

  private final String interfaceName;
  private final String routeMapName;

  public AddRouteMapInstanceOp(String interfaceName, String routeMapName) {
    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }
    this.interfaceName = interfaceName;
    this.routeMapName = routeMapName;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public String getRouteMapName() {
    return routeMapName;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addRouteMapInstance(interfaceName, routeMapName);
  }

  @Override
  public String toString() {
    return "AddRouteMapInstanceOp[interfaceName=" + interfaceName + ",routeMapName=" + routeMapName + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddRouteMapInstanceOp)) {
      return false;
    }
    final AddRouteMapInstanceOp other = (AddRouteMapInstanceOp) obj;
    return Objects.equals(interfaceName, other.interfaceName) && Objects.equals(routeMapName, other.routeMapName);
  }

  @Override
  public int hashCode() {
    // The two hashes are XORed, so swapping the values gives the same hash, and equal names such
    // as "a" and "a" cancel to 0; equals still separates such ops, so only hash buckets are
    // shared.
    return Objects.hashCode(interfaceName) ^ Objects.hashCode(routeMapName);
  }
}
