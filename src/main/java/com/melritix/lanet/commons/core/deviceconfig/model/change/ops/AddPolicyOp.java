/*
 * Wraps one Policy; performChange passes it to ConfigModel.addPolicy and returns the model that
 * call yields, the same call the queueing test uses to build its setup model. Equality and hashing
 * defer to the Policy alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;

import java.util.Objects;

/**
 * A change operation that adds a policy to the config model.
 */
public final class AddPolicyOp implements ChangeOp {
    private final Policy policy;

    public AddPolicyOp(Policy policy) {
        // Null is rejected at construction, so performChange never forwards a null policy.
        if (policy == null) throw new IllegalArgumentException("policy is null");

        this.policy = policy;
    }

    public Policy getPolicy() {
        return policy;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addPolicy(policy);
    }

    @Override
    public String toString() {
        return "AddPolicyOp[policy=" + policy + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddPolicyOp))
            return false;

        AddPolicyOp thatOp = (AddPolicyOp) that;
        return Objects.equals(this.policy, thatOp.policy);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(policy);
    }
}
