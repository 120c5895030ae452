/*
 * Sets the Drop value for a Mapping: performChange calls the model's setDrop with the inherited
 * mapping and this drop and returns the result. The base class guarantees a non-null mapping.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

import java.util.Objects;

public final class ChangeDropOp extends ChangeFeatureOp {

  private final Drop drop;

  public ChangeDropOp(Mapping mapping, Drop drop) {
    super(mapping);
    // The drop itself may be null; it is then stored and forwarded as is, and it contributes 0 to
    // hashCode.
    this.drop = drop;
  }

  public Drop getDrop() {
    return drop;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.setDrop(mapping, drop);
  }

  @Override
  public String toString() {
    return "ChangeDropOp[mapping=" + mapping + ",drop=" + drop + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ChangeDropOp)) {
      return false;
    }
    ChangeDropOp other = (ChangeDropOp) obj;
    return Objects.equals(mapping, other.mapping) && Objects.equals(drop, other.drop);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(mapping) ^ Objects.hashCode(drop);
  }
}
