/*
 * Abstract base for ops tied to a Mapping: it rejects a null mapping once in its constructor and
 * exposes the mapping to subclasses through a protected final field and a final getter.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

public abstract class ChangeFeatureOp implements ChangeOp {

  protected final Mapping mapping;

  public ChangeFeatureOp(Mapping mapping) {
    if (mapping == null) {
      throw new IllegalArgumentException("mapping is null");
    }
    this.mapping = mapping;
  }

  public final Mapping getMapping() {
    return mapping;
  }
}
