/*
 * Carries one Policy as a change operation; applying it calls the model's replacePolicy and
 * returns that result. Equality and hashing follow the wrapped policy alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;

import java.util.Objects;

public final class ReplacePolicyOp implements ChangeOp {

    private final Policy policy;

    /**
     * Throws IllegalArgumentException on null so the op always holds a usable policy.
     */
    public ReplacePolicyOp(Policy policy) {
        if (policy == null)
            throw new IllegalArgumentException("policy is null");

        this.policy = policy;
    }

    public Policy getPolicy() {
        return policy;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // All replace logic lives in ConfigModel; this op only supplies the policy.
        return model.replacePolicy(policy);
    }

    @Override
    public String toString() {
        return "ReplacePolicyOp[policy=" + policy + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReplacePolicyOp)) {
            return false;
        }

        ReplacePolicyOp op = (ReplacePolicyOp) o;
        return Objects.equals(policy, op.policy);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(policy);
    }
}
