/*
 * Carries a whole IpSlaGroupSchedule and, when applied, hands it to the ConfigModel's
 * replaceIpSlaGroupSchedule, returning that call's result. Equality and hashing depend only on the
 * wrapped schedule, so two ops built from equal schedules are interchangeable as set members or
 * map keys.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class ReplaceIpSlaGroupScheduleOp implements ChangeOp {
    private final IpSlaGroupSchedule ipSlaGroupSchedule;

    /**
     * A null schedule throws IllegalArgumentException, so getIpSlaGroupSchedule and performChange
     * never see null.
     */
    public ReplaceIpSlaGroupScheduleOp(IpSlaGroupSchedule ipSlaGroupSchedule) {
        if (ipSlaGroupSchedule == null) {
            throw new IllegalArgumentException("ipSla is null");
        }
        this.ipSlaGroupSchedule = ipSlaGroupSchedule;
    }

    public IpSlaGroupSchedule getIpSlaGroupSchedule() {
        return ipSlaGroupSchedule;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.replaceIpSlaGroupSchedule(ipSlaGroupSchedule);
    }

    @Override
    public String toString() {
        return "ReplaceIpSlaGroupScheduleOp[ipSlaGroupSchedule=" + ipSlaGroupSchedule + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReplaceIpSlaGroupScheduleOp)) return false;

        ReplaceIpSlaGroupScheduleOp op = (ReplaceIpSlaGroupScheduleOp) o;

        // Two ops are equal exactly when their schedules are equal by the schedule's own equals.
        return Objects.equals(ipSlaGroupSchedule, op.ipSlaGroupSchedule);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ipSlaGroupSchedule);
    }
}
