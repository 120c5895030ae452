/*
 * Wraps a Cef value and, when applied, passes it to the model's setCef, returning the result.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;

import java.util.Objects;

public final class ChangeCefOp implements ChangeOp {

  private final Cef cef;

  /**
   * No null check is made, so a null Cef is stored and later handed to setCef; equals then matches
   * another op holding null, and hashCode returns 0.
   */
  public ChangeCefOp(Cef cef) {
    this.cef = cef;
  }

  public Cef getCef() {
    return cef;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.setCef(cef);
  }

  @Override
  public String toString() {
    return "ChangeCefOp[cef=" + cef + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ChangeCefOp)) {
      return false;
    }
    ChangeCefOp other = (ChangeCefOp) obj;
    return Objects.equals(cef, other.cef);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(cef);
  }
}
