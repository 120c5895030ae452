/*
 * Pairs a policy's type and API model with its definition text. All three are required, and the
 * final fields never change after construction.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.SdwanPolicyType;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiPolicyModel;

import net.jcip.annotations.Immutable;

@Immutable
public final class ViptelaPolicyDefinition {

    private final SdwanPolicyType type;
    private final ViptelaApiPolicyModel policyModel;
    private final String definition;

    public ViptelaPolicyDefinition(SdwanPolicyType type,
                                   ViptelaApiPolicyModel policyModel,
                                   String definition) {
        // Each argument is checked separately before any field is set.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(policyModel);
        ValidationUtils.checkNull(definition);
        this.type = type;
        this.policyModel = policyModel;
        this.definition = definition;
    }

    public SdwanPolicyType getType() {
        return type;
    }

    public ViptelaApiPolicyModel getPolicyModel() {
        return policyModel;
    }

    public String getDefinition() {
        return definition;
    }
}
