/*
 * Reports whether a flex search value is valid, with a message and, optionally, the entities the
 * search resolved to. The searched value is always written to JSON, while the resolved entities
 * are left out when absent.
 */
package com.melritix.lanet.server.rest.responses.flexsearch;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class FlexSearchValidationResponse extends MetadataWrappedResponse {
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final String value;
    /**
     * The flag is a primitive boolean, so the Boolean given to the constructors is unboxed, and a
     * null Boolean throws NullPointerException.
     */
    private final boolean valid;
    private final String message;

    /**
     * NON_NULL drops the "resolvedEntities" key entirely when no entities were given, which is the
     * case for the three-argument constructor.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final FlexResolvedEntitiesResponse resolvedEntities;

    /**
     * Delegates with null entities, for results that have no resolved devices or interfaces.
     */
    public FlexSearchValidationResponse(String value, Boolean valid, String message) {
        this(value, valid, message, null);
    }

    public FlexSearchValidationResponse(String value, Boolean valid, String message, FlexResolvedEntitiesResponse flexResolvedEntitiesResponse) {
        this.value = value;
        this.valid = valid;
        this.message = message;
        this.resolvedEntities = flexResolvedEntitiesResponse;
    }

    public String getValue() {
        return value;
    }

    /**
     * The getter name makes Jackson expose the flag as "valid".
     */
    public boolean getValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public FlexResolvedEntitiesResponse getResolvedEntities() {
        return resolvedEntities;
    }
}
