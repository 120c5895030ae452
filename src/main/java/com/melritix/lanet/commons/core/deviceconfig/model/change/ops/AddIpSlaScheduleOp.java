/*
 * Wraps a single IpSlaScheduleEntity in the same way. The constructor refuses null, and
 * performChange delegates to ConfigModel.addIpSlaSchedule and returns its result. Equality and
 * hashing compare only the wrapped entity. The class is final and its one field is final, in line
 * with the jcip @Immutable marker.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddIpSlaScheduleOp implements ChangeOp {
    private final IpSlaScheduleEntity ipScheduleEntity;

    public AddIpSlaScheduleOp(final IpSlaScheduleEntity ipScheduleEntity) {
        // A null entity fails here with IllegalArgumentException, when the op is built rather than
        // later when the change is applied.
        if (ipScheduleEntity == null)
            throw new IllegalArgumentException("IpSlaScheduleEntity for IpSla schedule is null");
        this.ipScheduleEntity = ipScheduleEntity;
    }
    
    public IpSlaScheduleEntity getIpScheduleEntity() {
        return ipScheduleEntity;
    }

    @Override
    public ConfigModel performChange(final ConfigModel model) {
        return model.addIpSlaSchedule(this.ipScheduleEntity);
    }

    @Override
    public String toString() {
        return "AddIpSlaSchedule[ipScheduleEntity=" + ipScheduleEntity + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AddIpSlaScheduleOp)){ return false; }
        final AddIpSlaScheduleOp op = (AddIpSlaScheduleOp)o;
        return Objects.equals(this.ipScheduleEntity, op.ipScheduleEntity);
    }

	  /**
	   * Hashes the same single field that equals compares, so equal ops always share a hash.
	   */
	  @Override public int hashCode() {
		    return Objects.hashCode(this.ipScheduleEntity);
	  }
}
