/*
 * Removes an RMON alarm from a ConfigModel, identified by its numeric id. Any int is taken as the
 * id without checks, and that id alone drives removal, equality and hashing.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

public final class RemoveRmonAlarmOp implements ChangeOp {
    private final int alarmId;

    public RemoveRmonAlarmOp(int alarmId) {
        this.alarmId = alarmId;
    }

    public int getAlarmId() {
        return alarmId;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeRmonAlarm(alarmId);
    }

    @Override
    public String toString() {
        return "RemoveRmonAlarmOp[alarmId=" + alarmId + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveRmonAlarmOp)) {
            return false;
        }

        RemoveRmonAlarmOp op = (RemoveRmonAlarmOp) o;
        return alarmId == op.alarmId;
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash: alarm 5 hashes to 5, so equal ids give equal hashes.
        return alarmId;
    }
}
