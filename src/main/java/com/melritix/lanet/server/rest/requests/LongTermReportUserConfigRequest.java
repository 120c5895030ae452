/*
 * Wraps the single longTermEnabled flag from a JSON body; because the field is a primitive
 * boolean, a body that omits it yields false under Jackson's default settings.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.jcip.annotations.Immutable;

@Immutable
public final class LongTermReportUserConfigRequest {

    private final boolean longTermEnabled;

    @JsonCreator
    public LongTermReportUserConfigRequest(
            @JsonProperty("longTermEnabled") boolean longTermEnabled
    ) {
        this.longTermEnabled = longTermEnabled;
    }

    public boolean isLongTermEnabled() {
        return longTermEnabled;
    }
}
