/*
 * Wraps a ServicePort; applying the op calls the ConfigModel's removeServicePolicy with that port
 * and returns what the call returns. The port alone decides equals and hashCode, so ops built from
 * equal ports are interchangeable.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;

import java.util.Objects;

public final class RemoveServicePolicyOp implements ChangeOp {
    private final ServicePort servicePort;

    /**
     * Null is refused here, so performChange never passes null to the model; a null model given to
     * performChange raises NullPointerException there instead.
     */
    public RemoveServicePolicyOp(ServicePort servicePort) {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }
        this.servicePort = servicePort;
    }

    public ServicePort getServicePort() {
        return servicePort;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeServicePolicy(servicePort);
    }

    @Override
    public String toString() {
        return "RemoveServicePolicyOp[servicePort=" + servicePort + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoveServicePolicyOp)) return false;

        RemoveServicePolicyOp op = (RemoveServicePolicyOp) o;

        return Objects.equals(servicePort, op.servicePort);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(servicePort);
    }
}
