/*
 * Holds one RouteMapEntry as a change operation whose application calls the model's
 * replaceRouteMapEntry and returns that model. Equal entries give equal ops and equal hashes.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;

import java.util.Objects;

/**
 * Implementing RouteMapChangeOp instead of ChangeOp directly lets callers pick out this op by that
 * narrower type while it still acts as a ChangeOp.
 */
public final class ReplaceRouteMapEntryOp implements RouteMapChangeOp {

    private final RouteMapEntry routeMapEntry;

    public ReplaceRouteMapEntryOp(RouteMapEntry routeMapEntry) {
        if (routeMapEntry == null)
            throw new IllegalArgumentException("routeMapEntry is null");

        this.routeMapEntry = routeMapEntry;
    }

    public RouteMapEntry getRouteMapEntry() {
        return routeMapEntry;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Passes the entry unchanged to the model and returns its result.
        return model.replaceRouteMapEntry(routeMapEntry);
    }

    @Override
    public String toString() {
        return "ReplaceRouteMapEntryOp[RouteMapEntry=" + routeMapEntry + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReplaceRouteMapEntryOp)) {
            return false;
        }

        ReplaceRouteMapEntryOp op = (ReplaceRouteMapEntryOp)o;
        return Objects.equals(routeMapEntry, op.routeMapEntry);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeMapEntry);
    }
}
