/*
 * Pairs a Mapping with an UnknownFeature and, when applied, asks the model to add that feature
 * under that mapping through addUnknownFeature, returning the result. Both parts are required, and
 * two ops are equal only if mapping and feature both match.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.util.Objects;

public final class AddUnknownFeatureOp implements ChangeOp {

  private final Mapping mapping;
  private final UnknownFeature unknownFeature;

  /**
   * The mapping is checked before the feature, so when both are null the exception message names
   * the mapping.
   */
  public AddUnknownFeatureOp(Mapping mapping, UnknownFeature unknownFeature) {
    if (mapping == null) {
      throw new IllegalArgumentException("mapping is null");
    }
    if (unknownFeature == null) {
      throw new IllegalArgumentException("unknownFeature is null");
    }
    this.mapping = mapping;
    this.unknownFeature = unknownFeature;
  }

  public Mapping getMapping() {
    return mapping;
  }

  public UnknownFeature getUnknownFeature() {
    return unknownFeature;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addUnknownFeature(mapping, unknownFeature);
  }

  @Override
  public String toString() {
    return "AddUnknownFeatureOp[mapping=" + mapping + ",unknownFeature=" + unknownFeature + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddUnknownFeatureOp)) {
      return false;
    }
    AddUnknownFeatureOp other = (AddUnknownFeatureOp) obj;
    return Objects.equals(mapping, other.mapping) && Objects.equals(unknownFeature, other.unknownFeature);
  }

  @Override
  public int hashCode() {
    // XOR makes the result independent of field order, and equal mapping and feature hashes give
    // 0; equals still decides real equality.
    return Objects.hashCode(mapping) ^ Objects.hashCode(unknownFeature);
  }
}
