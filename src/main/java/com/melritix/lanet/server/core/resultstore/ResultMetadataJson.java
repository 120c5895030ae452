/*
 * Converts a ResultMetadata to a flat Jackson bean of strings and back: the constructor turns each
 * value into text, and toMetadata parses the text into a new ResultMetadata. Every conversion
 * keeps null as null except type, which always goes through the type stringer. Unknown JSON
 * properties are skipped when reading, and any parse failure in toMetadata surfaces as a single
 * IOException.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.ex.ConversionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.UUID;

/**
 * The JSON form of {@link ResultMetadata}, written to the result store's metadata files and sent in
 * REST responses. Instants are ISO-8601 text (so Instant.MAX, the placeholder start time, round-trips)
 * and enums use their stringers; {@link #toMetadata()} reads it back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultMetadataJson {
    /**
     * Shared by all instances; each enum field uses the same stringer for writing and reading, so
     * the text written here is the text it parses back.
     */
    private static final ResultVisibilityStringer VISIBILITY_STRINGER = new ResultVisibilityStringer();
    private static final ReportExecutionQueueStateStringer STATE_STRINGER = new ReportExecutionQueueStateStringer();
    private static final ResultTypeStringer TYPE_STRINGER = new ResultTypeStringer();

    @JsonProperty private int version;
    @JsonProperty private String id;
    @JsonProperty private String name;
    @JsonProperty private String queuedTime;
    @JsonProperty private String executionStartTime;
    @JsonProperty private String insertionTime;
    @JsonProperty private String expirationTime;
    @JsonProperty private String username;
    @JsonProperty private String visibility;
    @JsonProperty private String state;
    @JsonProperty private String queueName;
    @JsonProperty private String priority;
    @JsonProperty private String type;
    @JsonProperty private JobMetadata additionalMetadata;

    // Used by Jackson to read a metadata file.
    public ResultMetadataJson() {
    }

    public ResultMetadataJson(ResultMetadata metadata) {
        this.version = metadata.getVersion();
        // The id is stored as standard UUID text and read back with UUID.fromString in toMetadata.
        this.id = metadata.getId() == null ? null : metadata.getId().toString();
        this.name = metadata.getName();
        this.queuedTime = format(metadata.getQueuedTime());
        this.executionStartTime = format(metadata.getExecutionStartTime());
        this.insertionTime = format(metadata.getInsertionTime());
        this.expirationTime = format(metadata.getExpirationTime());
        this.username = metadata.getUsername();
        this.visibility = metadata.getVisibility() == null ? null : VISIBILITY_STRINGER.toString(metadata.getVisibility());
        this.state = metadata.getState() == null ? null : STATE_STRINGER.toString(metadata.getState());
        this.queueName = metadata.getQueueName();
        // Priority is stored by enum constant name and read back with valueOf, so renaming a
        // ReportExecutionPriority constant makes stored files that use the old name fail in
        // toMetadata.
        this.priority = metadata.getPriority() == null ? null : metadata.getPriority().name();
        this.type = TYPE_STRINGER.toString(metadata.getType());
        // Passed through as an object; Jackson writes and reads JobMetadata with its own mapping.
        this.additionalMetadata = metadata.getAdditionalMetadata();
    }

    /**
     * @throws IOException if a stored id, time, visibility, state or priority cannot be read back
     */
    public ResultMetadata toMetadata() throws IOException {
        // Arguments are converted in order, and the first value that cannot be parsed ends the
        // call.
        try {
            return new ResultMetadata(version, id == null ? null : UUID.fromString(id), name, parse(queuedTime), parse(executionStartTime),
                    parse(insertionTime), parse(expirationTime), username,
                    visibility == null ? null : VISIBILITY_STRINGER.fromString(visibility),
                    state == null ? null : STATE_STRINGER.fromString(state),
                    queueName, priority == null ? null : ReportExecutionPriority.valueOf(priority),
                    TYPE_STRINGER.fromString(type), additionalMetadata);
        } catch (ConversionException | IllegalArgumentException | DateTimeParseException e) {
            // Turns the unchecked parse errors (bad UUID text, unknown enum name, bad instant
            // text, stringer failure) into a checked IOException with the cause attached.
            throw new IOException("invalid result metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Instant.toString gives ISO-8601 UTC text, which parse below reads back with Instant.parse to
     * the same instant.
     */
    private static String format(Instant instant) {
        return instant == null ? null : instant.toString();
    }

    private static Instant parse(String text) {
        return text == null ? null : Instant.parse(text);
    }

    public int getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getQueuedTime() {
        return queuedTime;
    }

    public String getExecutionStartTime() {
        return executionStartTime;
    }

    public String getInsertionTime() {
        return insertionTime;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public String getUsername() {
        return username;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getState() {
        return state;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getPriority() {
        return priority;
    }

    public String getType() {
        return type;
    }

    public JobMetadata getAdditionalMetadata() {
        return additionalMetadata;
    }
}
