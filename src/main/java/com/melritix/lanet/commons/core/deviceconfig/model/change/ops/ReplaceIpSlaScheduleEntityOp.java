/*
 * Wraps one IpSlaScheduleEntity as a change operation; applying it passes that entity to the
 * model's replace method and returns whatever model that call produces. Equality and hashing
 * depend only on the wrapped entity, so two ops built from equal entities are equal and hash
 * alike.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;

import java.util.Objects;

public class ReplaceIpSlaScheduleEntityOp implements ChangeOp {

    private final IpSlaScheduleEntity ipSlaScheduleEntity;

    /**
     * Rejects null at construction, so the entity later handed to the model is never null.
     */
    public ReplaceIpSlaScheduleEntityOp(IpSlaScheduleEntity ipSlaScheduleEntity) {
        if (ipSlaScheduleEntity == null)
            throw new IllegalArgumentException("ipSla is null");

        this.ipSlaScheduleEntity = ipSlaScheduleEntity;
    }

    public IpSlaScheduleEntity getIpSlaScheduleEntity() {
        return ipSlaScheduleEntity;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Delegates fully to ConfigModel; whether the given model is altered or a new one comes
        // back is decided there, and the result is returned unchanged.
        return model.replaceIpSlaScheduleEntity(ipSlaScheduleEntity);
    }

    @Override
    public String toString() {
        return "ReplaceIpSlaScheduleEntityOp[IpSlaScheduleEntity=" + ipSlaScheduleEntity + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReplaceIpSlaScheduleEntityOp)) {
            return false;
        }

        ReplaceIpSlaScheduleEntityOp op = (ReplaceIpSlaScheduleEntityOp)o;
        // The instanceof test also returns false for a null argument, before any cast.
        return Objects.equals(ipSlaScheduleEntity, op.ipSlaScheduleEntity);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ipSlaScheduleEntity);
    }
}
