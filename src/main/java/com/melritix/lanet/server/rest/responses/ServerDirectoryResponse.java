/*
 * Describes one entry of a server directory listing by name and two flags, as an immutable object
 * that Jackson builds through the annotated constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

/**
 * The response representation of a server directory.
 */
public class ServerDirectoryResponse extends MetadataWrappedResponse {

    private final String name;

    private final boolean isDirectory;

    private final boolean isMountable;

    /**
     * Only name is checked, with checkEmptyString; the two flags are primitives, so a JSON body
     * lacking them gives false under Jackson's default settings.
     */
    @JsonCreator
    public ServerDirectoryResponse(@JsonProperty("name") String name,
                                   @JsonProperty("isDirectory") boolean isDirectory,
                                   @JsonProperty("isMountable") boolean isMountable){
        ValidationUtils.checkEmptyString(name);
        this.name = name;
        this.isDirectory = isDirectory;
        this.isMountable = isMountable;
    }

    public String getName() {
        return name;
    }

    public boolean getIsDirectory() {
        return isDirectory;
    }

    public boolean getIsMountable() {
        return isMountable;
    }
}
