/*
 * Removes one route-map entry from a ConfigModel, as a RouteMapChangeOp. The whole RouteMapEntry
 * is held, but removal uses only its route-map name and sequence number. Equality and hashing use
 * the entry's own equals and hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveRouteMapEntryOp implements RouteMapChangeOp {
    private final RouteMapEntry entry;

    public RemoveRouteMapEntryOp(RouteMapEntry entry) {
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }
        this.entry = entry;
    }

    public RouteMapEntry getRouteMapEntry() {
        return entry;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Only the route-map name and the sequence number reach the model, so the entry's other
        // contents have no effect on what gets removed.
        return model.removeRouteMapEntry(entry.getRouteMapName(), entry.getSequence());
    }

    @Override
    public String toString() {
        return "RemoveRouteMapEntryOp[entry=" + entry + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveRouteMapEntryOp)) {
            return false;
        }

        RemoveRouteMapEntryOp op = (RemoveRouteMapEntryOp) o;
        return Objects.equals(entry, op.entry);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entry);
    }
}
