/*
 * A change operation that removes an IP SLA schedule from a ConfigModel, identified by the
 * schedule entity itself. The entity is checked for null in the constructor, which throws
 * IllegalArgumentException, and is then kept unchanged. performChange passes the whole entity, not
 * an id, to removeIpSlaSchedule and returns the resulting model. Op equality and hash delegate to
 * IpSlaScheduleEntity.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Removes existing IP Sla schedule.
 */
@Immutable
public final class RemoveIpSlaScheduleOp implements ChangeOp {

	private final IpSlaScheduleEntity ipSlaScheduleEntity;

	public RemoveIpSlaScheduleOp(final IpSlaScheduleEntity ipSlaScheduleEntity) {
		if (ipSlaScheduleEntity == null) {
			throw new IllegalArgumentException("ipSlaScheduleEntity is null");
		}
		this.ipSlaScheduleEntity = ipSlaScheduleEntity;
	}

	public IpSlaScheduleEntity getIpScheduleEntity() {
		return ipSlaScheduleEntity;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeIpSlaSchedule(ipSlaScheduleEntity);
	}

	@Override
	public String toString() {
		return "RemoveIpSlaScheduleOp[" //
				+ "ipScheduleEntity=" + ipSlaScheduleEntity
				+ "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveIpSlaScheduleOp)) {
			return false;
		}
		RemoveIpSlaScheduleOp op = (RemoveIpSlaScheduleOp) o;
		return Objects.equals(ipSlaScheduleEntity, op.ipSlaScheduleEntity);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(ipSlaScheduleEntity);
	}
}
