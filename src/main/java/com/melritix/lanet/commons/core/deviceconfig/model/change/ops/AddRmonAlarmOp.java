/*
 * Wraps one RmonAlarm as a change operation; performChange passes it to ConfigModel.addRmonAlarm
 * and returns the model that call produces. equals and hashCode both rest on the alarm alone, so
 * ops built from equal alarms count as the same element in hashed collections.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A change operation that adds a rmon alarm to the config model.
 */
@Immutable
public final class AddRmonAlarmOp implements ChangeOp {
    private final RmonAlarm rmonAlarm;

    public AddRmonAlarmOp(RmonAlarm rmonAlarm) {
        // A null alarm fails here with IllegalArgumentException, before any model is touched.
        if (rmonAlarm == null) throw new IllegalArgumentException("rmonAlarm is null");

        this.rmonAlarm = rmonAlarm;
    }

    public RmonAlarm getRmonAlarm() {
        return rmonAlarm;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addRmonAlarm(rmonAlarm);
    }

    @Override
    public String toString() {
        return "AddRmonAlarmOp[rmonAlarm=" + rmonAlarm + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddRmonAlarmOp))
            return false;

        AddRmonAlarmOp thatOp = (AddRmonAlarmOp) that;
        return Objects.equals(this.rmonAlarm, thatOp.rmonAlarm);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rmonAlarm);
    }
}
