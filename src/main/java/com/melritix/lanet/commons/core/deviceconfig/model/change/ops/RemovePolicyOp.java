/*
 * Removes a policy from a ConfigModel, identified by name. The constructor rejects null and stores
 * the name in a final field. performChange passes that name to the model, and it alone defines
 * equality and hashing.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

public final class RemovePolicyOp implements ChangeOp {
    private final String policyName;

    public RemovePolicyOp(String policyName) {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        this.policyName = policyName;
    }

    public String getPolicyName() {
        return policyName;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removePolicy(policyName);
    }

    @Override
    public String toString() {
        return "RemovePolicyOp[policyName=" + policyName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemovePolicyOp)) {
            return false;
        }

        RemovePolicyOp op = (RemovePolicyOp) o;
        return Objects.equals(policyName, op.policyName);
    }

    @Override
    public int hashCode() {
        // For equal policy names this is String.hashCode of that name, which keeps hashing
        // consistent with equals.
        return Objects.hashCode(policyName);
    }
}
