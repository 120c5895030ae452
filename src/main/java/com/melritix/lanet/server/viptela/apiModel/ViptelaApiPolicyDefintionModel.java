package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One policy definition of a given type (/dataservice/template/policy/definition/{type}). Only its
 * id is read, to find the policies that reference it. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiPolicyDefintionModel {

    private String definitionId;

    @JsonProperty("definitionId")
    public String getDefinitionId() {
        return definitionId;
    }

    public void setDefinitionId(String definitionId) {
        this.definitionId = definitionId;
    }

    @Override
    public String toString() {
        return "definitionId: " + definitionId;
    }
}
