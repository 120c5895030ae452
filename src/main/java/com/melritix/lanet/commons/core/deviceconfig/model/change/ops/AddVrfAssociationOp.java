/*
 * Binds an interface to a VRF by name: performChange calls the model's addVrfAssociation with the
 * interface name, then the VRF name, and returns what it returns. Both names are required and both
 * take part in equality.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

public final class AddVrfAssociationOp implements ChangeOp {

  private final String interfaceName;
  private final String vrfName;

  public AddVrfAssociationOp(String interfaceName, String vrfName) {
    // The interface name is checked first, so if both are null the exception reports the
    // interface.
    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }
    this.interfaceName = interfaceName;
    this.vrfName = vrfName;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public String getVrfName() {
    return vrfName;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addVrfAssociation(interfaceName, vrfName);
  }

  @Override
  public String toString() {
    return "AddVrfAssociationOp[interfaceName=" + interfaceName + ",vrfName=" + vrfName + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddVrfAssociationOp)) {
      return false;
    }
    AddVrfAssociationOp other = (AddVrfAssociationOp) obj;
    return Objects.equals(interfaceName, other.interfaceName) && Objects.equals(vrfName, other.vrfName);
  }

  @Override
  public int hashCode() {
    // For interface "x" and VRF "x" the two equal hashes XOR to 0, and swapping the names keeps
    // the hash, though equals still tells the ops apart.
    return Objects.hashCode(interfaceName) ^ Objects.hashCode(vrfName);
  }
}
