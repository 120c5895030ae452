package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One APIC-EM policy (/api/v1/policy). The first entry of actions names what the policy does, and
 * actionProperty carries its relevance level; resource lists the applications it applies to.
 * Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmPolicy {
    private String id;
    private String policyName;
    private String policyScope;
    /**
     * Empty rather than null when the JSON has no actions field.
     */
    private List<String> actions = new ArrayList<>();
    private ApicEmActionProperty actionProperty;
    private ApicEmPolicyResource resource;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyScope() {
        return policyScope;
    }

    public void setPolicyScope(String policyScope) {
        this.policyScope = policyScope;
    }

    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    public ApicEmActionProperty getActionProperty() {
        return actionProperty;
    }

    public void setActionProperty(ApicEmActionProperty actionProperty) {
        this.actionProperty = actionProperty;
    }

    public ApicEmPolicyResource getResource() {
        return resource;
    }

    public void setResource(ApicEmPolicyResource resource) {
        this.resource = resource;
    }
}
