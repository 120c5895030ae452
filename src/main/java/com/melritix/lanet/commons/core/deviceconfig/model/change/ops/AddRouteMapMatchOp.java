/*
 * Records a match clause to be added to one sequence of a named route map; performChange forwards
 * name, sequence and match to the model's addRouteMapMatch and returns its result. The sequence is
 * a plain int with no range check, so any value, zero or negative included, is stored as given.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddRouteMapMatchOp implements RouteMapChangeOp {

  private final String name;
  private final int sequence;
  private final RouteMapMatch match;

  public AddRouteMapMatchOp(String name, int sequence, RouteMapMatch match) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    if (match == null) {
      throw new IllegalArgumentException("match is null");
    }
    this.name = name;
    this.sequence = sequence;
    this.match = match;
  }

  public String getRouteMapName() {
    return name;
  }

  public int getRouteMapSequence() {
    return sequence;
  }

  public RouteMapMatch getRouteMapMatch() {
    return match;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addRouteMapMatch(name, sequence, match);
  }

  @Override
  public String toString() {
    return "AddRouteMapMatchOp[name=" + name + ",sequence=" + sequence + ",match=" + match + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddRouteMapMatchOp)) {
      return false;
    }
    final AddRouteMapMatchOp other = (AddRouteMapMatchOp) obj;
    // The int sequence is boxed to Integer for Objects.equals, which still compares values, so
    // sequence 10 equals sequence 10.
    return Objects.equals(name, other.name)
        && Objects.equals(sequence, other.sequence)
        && Objects.equals(match, other.match);
  }

  @Override
  public int hashCode() {
    // An Integer hashes to its own value, so sequence 10 contributes 10 to the XOR with the name
    // and match hashes.
    return Objects.hashCode(name) ^ Objects.hashCode(sequence) ^ Objects.hashCode(match);
  }
}
