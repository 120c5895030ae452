/*
 * Wraps an interface name as a change operation that, when applied, asks the ConfigModel to add
 * that interface to its route cache flow interfaces and returns the model that call gives back.
 * Each instance holds one non-null string, and equality and hashing rest on it alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddRouteCacheFlowInterfaceOp implements ChangeOp {

  private final String interfaceName;

  public AddRouteCacheFlowInterfaceOp(String interfaceName) {
    // Null is refused here, so performChange, equals and hashCode never see a null name.
    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    this.interfaceName = interfaceName;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addRouteCacheFlowEnabledInterface(interfaceName);
  }

  @Override
  public String toString() {
    return "AddRouteCacheFlowInterfaceOp[interfacename=" + interfaceName + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddRouteCacheFlowInterfaceOp)) {
      return false;
    }
    AddRouteCacheFlowInterfaceOp other = (AddRouteCacheFlowInterfaceOp) obj;
    return Objects.equals(interfaceName, other.interfaceName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(interfaceName);
  }
}
