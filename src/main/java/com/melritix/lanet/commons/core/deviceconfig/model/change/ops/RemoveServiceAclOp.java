/*
 * Wraps an InterfaceServicePort; applying the op calls the ConfigModel's removeServiceAcl with
 * that port and returns what the call returns. The port alone decides equals and hashCode, so ops
 * built from equal ports are interchangeable.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;

import java.util.Objects;

public final class RemoveServiceAclOp implements ChangeOp {
    private final InterfaceServicePort servicePort;

    /**
     * Null is refused here, so performChange never passes null to the model; a null model given to
     * performChange raises NullPointerException there instead.
     */
    public RemoveServiceAclOp(InterfaceServicePort servicePort) {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }
        this.servicePort = servicePort;
    }

    public InterfaceServicePort getServicePort() {
        return servicePort;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeServiceAcl(servicePort);
    }

    @Override
    public String toString() {
        return "RemoveServiceAclOp[servicePort=" + servicePort + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoveServiceAclOp)) return false;

        RemoveServiceAclOp op = (RemoveServiceAclOp) o;

        return Objects.equals(servicePort, op.servicePort);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(servicePort);
    }
}
