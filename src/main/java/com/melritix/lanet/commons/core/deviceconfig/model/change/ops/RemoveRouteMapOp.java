/*
 * Holds the name of a route map to remove but cannot itself be applied, because performChange
 * always throws IllegalModelException. The op still exposes the name through getRouteName and
 * compares and hashes by it, so it can be stored and matched like the other ops.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.IllegalModelException;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveRouteMapOp implements RouteMapChangeOp {
    private final String routeMapName;

    public RemoveRouteMapOp(String routeMapName) {
        if (routeMapName == null) {
            throw new IllegalArgumentException("routeMapName is null");
        }
        this.routeMapName = routeMapName;
    }

    public String getRouteName() {
        return routeMapName;
    }

    /**
     * The model argument is never read; every call, even with a null model, ends in
     * IllegalModelException.
     */
    @Override
    public ConfigModel performChange(ConfigModel model) {
        throw new IllegalModelException("RemoveRouteMapOp is a compound change only." +
                "This should not be called directly.");
    }

    @Override
    public String toString() {
        return "RemoveRouteMapOp[routeMapName=" + routeMapName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoveRouteMapOp)) return false;

        RemoveRouteMapOp op = (RemoveRouteMapOp) o;

        return Objects.equals(routeMapName, op.routeMapName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeMapName);
    }
}
