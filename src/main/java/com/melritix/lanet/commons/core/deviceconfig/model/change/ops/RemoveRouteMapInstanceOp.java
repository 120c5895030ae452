/*
 * Wraps one interface name as a change that, when applied, calls the given ConfigModel's
 * removeRouteMapInstance with that name and returns whatever model the call gives back. Instances
 * compare and hash by the name alone, so two ops built from equal strings are interchangeable as
 * set members or map keys.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveRouteMapInstanceOp implements RouteMapChangeOp {
    private final String interfaceName;

    /**
     * Null is rejected here, so every later method can use the name without checking it again.
     */
    public RemoveRouteMapInstanceOp(String interfaceName) {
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
        return model.removeRouteMapInstance(interfaceName);
    }

    @Override
    public String toString() {
        return "RemoveRouteMapInstanceOp[interfaceName=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoveRouteMapInstanceOp)) return false;

        RemoveRouteMapInstanceOp op = (RemoveRouteMapInstanceOp) o;

        return Objects.equals(interfaceName, op.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName);
    }
}
