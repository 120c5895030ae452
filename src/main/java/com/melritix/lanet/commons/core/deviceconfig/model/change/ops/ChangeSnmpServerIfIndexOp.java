/*
 * Carries one SnmpServerIfIndex value for the config model as a whole and applies it with
 * ConfigModel.setSnmpServerIfIndex, returning the model that call produces. No interface name is
 * involved, and the value is stored without a null check.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;

import java.util.Objects;

public final class ChangeSnmpServerIfIndexOp implements ChangeOp {

    private final SnmpServerIfIndex snmpServerIfIndex;

    public ChangeSnmpServerIfIndexOp(SnmpServerIfIndex snmpServerIfIndex) {
        this.snmpServerIfIndex = snmpServerIfIndex;
    }

    public SnmpServerIfIndex getSnmpServerIfIndex() {
        return snmpServerIfIndex;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setSnmpServerIfIndex(snmpServerIfIndex);
    }

    @Override
    public String toString() {
        return "ChangeSnmpServerIfIndexOp[snmpServerIfIndex=" + snmpServerIfIndex + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeSnmpServerIfIndexOp)) {
            return false;
        }
        ChangeSnmpServerIfIndexOp other = (ChangeSnmpServerIfIndexOp) o;
        // Equality rests on the single value. Two ops holding null are equal, and an op holding
        // null never equals one that holds a value.
        return Objects.equals(snmpServerIfIndex, other.snmpServerIfIndex);
    }

    @Override
    public int hashCode() {
        // Returns the value's own hash, or 0 when it is null, matching the null handling in
        // equals.
        return Objects.hashCode(snmpServerIfIndex);
    }
}
