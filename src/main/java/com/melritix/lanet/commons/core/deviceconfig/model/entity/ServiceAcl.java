/*
 * Pairs an interface service port with an ACL id, both required. The direction accessors read
 * through to the port. Each setter returns this when the value is unchanged and a new pair
 * otherwise, so a pair is replaced rather than modified. Equality and hashing combine the port and
 * the id.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represent a pair (ServicePort, aclId)
 */
@Immutable
public final class ServiceAcl implements Serializable {
  private final InterfaceServicePort servicePort;
  private final String aclId;

  /**
   * The port is checked before the id, so when both are null the message names servicePort.
   */
  public ServiceAcl(InterfaceServicePort servicePort, String aclId) {
      if (servicePort == null) {
        throw new IllegalArgumentException("servicePort is null");
      }

      if (aclId == null) {
        throw new IllegalArgumentException("aclId is null");
      }

      this.servicePort = servicePort;
      this.aclId = aclId;
    }

    public InterfaceDirection getInterfaceDirection() {
      return servicePort.getInterfaceDirection();
    }

    /**
     * If the port already has the requested direction, the same pair comes back. Otherwise the
     * port's own setInterfaceDirection builds the new port, and the current aclId is carried over.
     */
    public ServiceAcl setInterfaceDirection(InterfaceDirection interfaceDirection) {
      if (Objects.equals(servicePort.getInterfaceDirection(), interfaceDirection)) {
        return this;
      } else {
        return new ServiceAcl(servicePort.setInterfaceDirection(interfaceDirection), aclId);
      }
    }

    public InterfaceServicePort getServicePort() {
      return servicePort;
    }

    /**
     * A null port fails Objects.equals, and the constructor then throws IllegalArgumentException;
     * setAclId behaves the same way for a null id.
     */
    public ServiceAcl setServicePort(InterfaceServicePort servicePort) {
    if (Objects.equals(this.servicePort, servicePort)) {
      return this;
    } else {
      return new ServiceAcl(servicePort, aclId);
    }
  }

    public String getAclId() {
      return aclId;
    }

    public ServiceAcl setAclId(String aclId) {
    if (Objects.equals(this.aclId, aclId)) {
      return this;
    } else {
      return new ServiceAcl(servicePort, aclId);
    }
  }

    @Override
    public String toString() {
      return "ServiceAcl[servicePort=" + servicePort + ",aclId=" + aclId + "]";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ServiceAcl)) {
        return false;
      }
      ServiceAcl s = (ServiceAcl) o;
      return (Objects.equals(servicePort, s.servicePort) && Objects.equals(aclId, s.aclId));
    }

    @Override
    public int hashCode() {
      // Both fields are non-null after construction, and their hashes are XORed.
      return Objects.hashCode(servicePort) ^ Objects.hashCode(aclId);
    }
}
