/*
 * Wraps a ServicePolicy as a change operation; applying it calls the model's addServicePolicy with
 * that policy and returns the result. Equality and hash code follow the policy's own equals and
 * hashCode, so two ops holding equal policies behave as one key in a hash set or map.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;

import java.util.Objects;

public final class AddServicePolicyOp implements ChangeOp {

  private final ServicePolicy servicePolicy;

  public AddServicePolicyOp(ServicePolicy servicePolicy) {
    // The check runs before the field is assigned, so a null policy never yields an op.
    if (servicePolicy == null) {
      throw new IllegalArgumentException("servicePolicy is null");
    }
    this.servicePolicy = servicePolicy;
  }

  public ServicePolicy getServicePolicy() {
    return servicePolicy;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addServicePolicy(servicePolicy);
  }

  @Override
  public String toString() {
    return "AddServicePolicyOp[servicePolicy=" + servicePolicy + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddServicePolicyOp)) {
      return false;
    }
    AddServicePolicyOp other = (AddServicePolicyOp) obj;
    return Objects.equals(servicePolicy, other.servicePolicy);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(servicePolicy);
  }
}
