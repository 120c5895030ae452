/*
 * A change operation that removes an IP SLA group schedule from a ConfigModel. The schedule object
 * is stored whole, but performChange sends only its id to removeIpSlaGroupSchedule, so the removal
 * targets whatever entry in the model has that id. Equality and hash, by contrast, use the whole
 * schedule object. Two ops can therefore remove the same id while still comparing unequal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.util.Objects;

/**
 * Removes existing IP Sla group schedule.
 */
public class RemoveIpSlaGroupScheduleOp implements ChangeOp {

	private final IpSlaGroupSchedule ipslaGroupSchedule;

	public RemoveIpSlaGroupScheduleOp(final IpSlaGroupSchedule ipslaGroupSchedule) {
		// Uses checkNull without a message, unlike the other checks in these ops.
		checkNull(ipslaGroupSchedule);
		this.ipslaGroupSchedule = ipslaGroupSchedule;
	}

	public IpSlaGroupSchedule getIpSlaGroupSchedule() {
		return ipslaGroupSchedule;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		// Only getId() reaches the model. Fields of the stored schedule other than its id play no
		// part in which entry is removed.
		return model.removeIpSlaGroupSchedule(ipslaGroupSchedule.getId());
	}

	@Override
	public String toString() {
		return "RemoveIpSla[" //
				+ "ipSlaGroupSchedule=" + ipslaGroupSchedule
				+ "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveIpSlaGroupScheduleOp)) {
			return false;
		}
		RemoveIpSlaGroupScheduleOp op = (RemoveIpSlaGroupScheduleOp) o;
		return Objects.equals(ipslaGroupSchedule, op.ipslaGroupSchedule);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(ipslaGroupSchedule);
	}
}
