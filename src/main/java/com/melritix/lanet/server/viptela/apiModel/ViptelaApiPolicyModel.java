package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One vSmart policy (/dataservice/template/policy/vsmart). policyType is the API name matched by
 * SdwanPolicyType ("cli", "feature"). policyDefinition is kept as the raw text sent; for feature
 * policies it lists the ids of the definitions the policy uses. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiPolicyModel {

    private String policyId;
    private String policyName;
    private String policyDescription;
    private String policyType;
    private String policyDefinition;
    /**
     * A missing key reads as false.
     */
    private boolean policyActivated;

    @JsonProperty("policyId")
    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    @JsonProperty("policyName")
    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    @JsonProperty("policyDescription")
    public String getPolicyDescription() {
        return policyDescription;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }

    @JsonProperty("policyType")
    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    @JsonProperty("policyDefinition")
    public String getPolicyDefinition() {
        return policyDefinition;
    }

    public void setPolicyDefinition(String policyDefinition) {
        this.policyDefinition = policyDefinition;
    }

    @JsonProperty("isPolicyActivated")
    public boolean getPolicyActivated() {
        return policyActivated;
    }

    public void setPolicyActivated(boolean policyActivated) {
        this.policyActivated = policyActivated;
    }

    @Override
    public String toString() {
        return "policyId: " + policyId + ", policyName: " + policyName + ", policyDescription: " + policyDescription
                + ", policyType: " + policyType + ", policyActivated: " + policyActivated + ", policyDefinition: " + policyDefinition;
    }
}
