/*
 * Wraps a ServiceAcl so it can be applied to a ConfigModel through the model's addServiceAcl,
 * returning the model that call returns. Unlike several neighbouring ops it carries no @Immutable
 * marker, though its single field is final and set once.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;

import java.util.Objects;

public final class AddServiceAclOp implements ChangeOp {

  private final ServiceAcl serviceAcl;

  public AddServiceAclOp(ServiceAcl serviceAcl) {
    // A null ACL is refused here, so equality and hashing always delegate to a real ServiceAcl's
    // equals and hashCode.
    if (serviceAcl == null) {
      throw new IllegalArgumentException("serviceAcl is null");
    }
    this.serviceAcl = serviceAcl;
  }

  public ServiceAcl getServiceAcl() {
    return serviceAcl;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addServiceAcl(serviceAcl);
  }

  @Override
  public String toString() {
    return "AddServiceAclOp[serviceAcl=" + serviceAcl + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddServiceAclOp)) {
      return false;
    }
    AddServiceAclOp other = (AddServiceAclOp) obj;
    return Objects.equals(serviceAcl, other.serviceAcl);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(serviceAcl);
  }
}
