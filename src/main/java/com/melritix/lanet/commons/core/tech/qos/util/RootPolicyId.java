/*
 * Pairs a root policy id with a config index, both nullable Integers, and can be built by the
 * constructor or the make factory. Equality and hashing use both fields, which lets
 * QosClassDataKey.createObjectIdToKeyMapWithRoot use it inside map keys.
 */
package com.melritix.lanet.commons.core.tech.qos.util;

import java.util.Objects;

public class RootPolicyId {

    private final Integer rootConfigIndex;
    private final Integer rootPolicyId;

    /**
     * Takes the policy id first and the config index second, the reverse of the field declaration
     * order.
     */
    public RootPolicyId(Integer rootPolicyId, Integer configIndex) {
        this.rootPolicyId = rootPolicyId;
        this.rootConfigIndex = configIndex;
    }

    public static RootPolicyId make (Integer rootPolicyId, Integer configIndex) {
        return new RootPolicyId (rootPolicyId, configIndex);
    }

    public Integer getPolicyId() {
        return this.rootPolicyId;
    }

    public Integer getConfigIndex() {
        return this.rootConfigIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        if (!(o instanceof RootPolicyId))
            return false;

        RootPolicyId k = (RootPolicyId) o;

        return Objects.equals(this.rootConfigIndex, k.rootConfigIndex) &&
                Objects.equals(this.rootPolicyId, k.rootPolicyId);

    }

    @Override
    public int hashCode() {
        // Because Integer.hashCode is the value itself, (1, 2) and (2, 1) both hash to 1^2 = 3
        // while still being unequal.
        return Objects.hashCode(this.rootConfigIndex) ^
                Objects.hashCode(this.rootPolicyId);
    }

    @Override
    public String toString() {
        return "RootPolicyId[policyId=" + this.rootPolicyId +
                ", configIndex=" + this.rootConfigIndex + "]";
    }
}
