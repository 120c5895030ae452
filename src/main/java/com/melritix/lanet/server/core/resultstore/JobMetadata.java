package com.melritix.lanet.server.core.resultstore;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * The base class for supplemental information associated with a job result.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // The "type" property picks the subclass on deserialization, so renaming "adhoc" or
        // "scheduled" breaks existing JSON.
        @JsonSubTypes.Type(value = AdHocMetadata.class, name = "adhoc"),
        @JsonSubTypes.Type(value = ScheduleMetadata.class, name = "scheduled")
})
public abstract class JobMetadata implements Serializable {

    // resultType is not serialized. Each subclass constructor sets it again when the object is
    // rebuilt.
    @JsonIgnore
    private final ResultType resultType;

    public JobMetadata(ResultType resultType) {
        this.resultType = resultType;
    }

    /**
     * Saved group identifier associated with the job.
     *
     * @return Identifier
     */
    @JsonIgnore
    public abstract String getSavedGroupId();

    /**
     * The result type as defined in the metadata.
     *
     * @return ResultType
     */
    @JsonIgnore
    public ResultType getResultType() {
        return resultType;
    }
}
