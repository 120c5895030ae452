package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.rest.resources.SdwanPolicyResource;

/**
 * A Cisco SD-WAN policy; the type is written as its API display name ("cli", "feature",
 * "unknown"), or null when the controller reported an unknown type.
 */
public class SdwanPolicyResponse extends MetadataWrappedResponse {

    private String id;
    private String name;
    private String description;
    private String type;
    private String definition;
    private boolean activated;

    public SdwanPolicyResponse() {
    }

    public SdwanPolicyResponse(SdwanPolicyResource resource) {
        this.id = resource.getId();
        this.name = resource.getName();
        this.description = resource.getDescription();
        this.type = resource.getType() == null ? null : resource.getType().getDisplayName();
        this.definition = resource.getDefinition();
        this.activated = resource.isActivated();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getDefinition() {
        return definition;
    }

    public boolean isActivated() {
        return activated;
    }
}
