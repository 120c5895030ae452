/*
 * Replaces the CompressionHeaderIp bound to a Mapping: performChange calls the model's
 * setCompressionHeaderIp with the inherited mapping and this value. ChangeFeatureOp null-checks
 * the mapping, while the header value itself is not checked.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

import java.util.Objects;

public final class ChangeCompressionHeaderIpOp extends ChangeFeatureOp {

  private final CompressionHeaderIp compressionHeaderIp;

  public ChangeCompressionHeaderIpOp(Mapping mapping, CompressionHeaderIp compressionHeaderIp) {
    super(mapping);
    // A null header value is accepted and passed through to the model; equals treats two such ops
    // with equal mappings as equal, and the null adds 0 to the hash.
    this.compressionHeaderIp = compressionHeaderIp;
  }

  public CompressionHeaderIp getCompressionHeaderIp() {
    return compressionHeaderIp;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.setCompressionHeaderIp(mapping, compressionHeaderIp);
  }

  @Override
  public String toString() {
    return "ChangeCompressionHeaderIpOp[mapping=" + mapping + ",compressionHeaderIp=" + compressionHeaderIp + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Because the class is final, this instanceof check admits exactly this type.
    if (!(obj instanceof ChangeCompressionHeaderIpOp)) {
      return false;
    }
    ChangeCompressionHeaderIpOp other = (ChangeCompressionHeaderIpOp) obj;
    return Objects.equals(mapping, other.mapping) && Objects.equals(compressionHeaderIp, other.compressionHeaderIp);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(mapping) ^ Objects.hashCode(compressionHeaderIp);
  }
}
