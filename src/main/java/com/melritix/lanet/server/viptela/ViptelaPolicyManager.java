/*
 * Defines the policy lookups: all policies, the definitions and preview for a policy ID, and
 * combined definitions with a flag for including the definition text. Every method may throw.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.lanet.server.viptela.apiModel.ViptelaApiPolicyDefintionModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiPolicyModel;

import java.util.List;

public interface ViptelaPolicyManager {

    List<ViptelaApiPolicyModel> retrievePolicyData() throws Exception;

    List<ViptelaApiPolicyDefintionModel> retrievePolicyDefinition(String policyId) throws Exception;

    String retrievePolicyPreview(String policyId) throws Exception;

    List<ViptelaPolicyDefinition> getPolicyDefinitions(boolean includeDefinitions) throws Exception;

}
