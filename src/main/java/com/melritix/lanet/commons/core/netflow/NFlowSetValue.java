/*
 * Immutable pair of a flow-set type and a flow count that is compared by value. toString shows the
 * type's display name followed by the count.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class NFlowSetValue implements Serializable {

    private final NFResources.NFlowSetType nFlowSetType;
    private final int nFlows;

    public NFlowSetValue(NFResources.NFlowSetType nFlowSetType, int nFlows) {
        // Only the type is checked; the count is stored as given, including zero or negative
        // values.
        ValidationUtils.checkNull(nFlowSetType);

        this.nFlowSetType = nFlowSetType;
        this.nFlows = nFlows;
    }

    public NFResources.NFlowSetType getNFlowSetType() {
        return nFlowSetType;
    }

    public int getNFlows() {
        return nFlows;
    }

    @Override
    public String toString() {
        return nFlowSetType.getDisplayName() + " " + nFlows;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !this.getClass().equals(obj.getClass())) {
            return false;
        }

        final NFlowSetValue otherValue = (NFlowSetValue) obj;

        return this.nFlowSetType.equals(otherValue.getNFlowSetType()) &&
               this.nFlows == otherValue.getNFlows();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The count is added in directly. For example, a type hash h with 10 flows gives 79 × (553
        // + h) + 10.
        hash = 79 * hash + (this.nFlowSetType != null ? this.nFlowSetType.hashCode() : 0);
        hash = 79 * hash + this.nFlows;
        return hash;
    }
}
