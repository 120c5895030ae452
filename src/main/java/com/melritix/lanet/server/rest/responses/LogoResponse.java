/*
 * Exposes a Logo's id, name and modification time as JSON, copying them once at construction.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.logo.Logo;

import java.util.UUID;

public class LogoResponse  extends MetadataWrappedResponse {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("name")
    private String name;

    /**
     * The annotation renames the whole property that getModifiedTime also belongs to, so the JSON
     * key is lastLogoUpdateTime rather than modifiedTime.
     */
    @JsonProperty("lastLogoUpdateTime")
    private long modifiedTime;

    public LogoResponse(Logo logo) {
        ValidationUtils.checkNull(logo);
        this.id = logo.getId();
        this.name = logo.getName();
        this.modifiedTime = logo.getModifiedTime();
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

}
