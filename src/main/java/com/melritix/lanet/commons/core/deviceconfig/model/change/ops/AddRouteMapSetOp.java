/*
 * Records a set clause to be added to one sequence of a named route map; performChange passes the
 * name, sequence and set to the model's addRouteMapSet and returns what that call returns. Name
 * and set must be non-null, while the int sequence is stored unchecked.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddRouteMapSetOp implements RouteMapChangeOp {

  private final String name;
  private final int sequence;
  private final RouteMapSet set;

  public AddRouteMapSetOp(String name, int sequence, RouteMapSet set) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    if (set == null) {
      throw new IllegalArgumentException("set is null");
    }
    this.name = name;
    this.sequence = sequence;
    this.set = set;
  }

  public String getRouteMapName() {
    return name;
  }

  public int getRouteMapSequence() {
    return sequence;
  }

  public RouteMapSet getRouteMapSet() {
    return set;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addRouteMapSet(name, sequence, set);
  }

  @Override
  public String toString() {
    return "AddRouteMapSetOp[name=" + name + ",sequence=" + sequence + ",set=" + set + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddRouteMapSetOp)) {
      return false;
    }
    final AddRouteMapSetOp other = (AddRouteMapSetOp) obj;
    // Boxing the sequence does not change the comparison: two ops with sequence 20 and equal names
    // and sets are equal.
    return Objects.equals(name, other.name)
        && Objects.equals(sequence, other.sequence)
        && Objects.equals(set, other.set);
  }

  @Override
  public int hashCode() {
    // With sequence 20 the boxed Integer hashes to 20, which is XORed with the name and set
    // hashes.
    return Objects.hashCode(name) ^ Objects.hashCode(sequence) ^ Objects.hashCode(set);
  }
}
