/*
 * One edge between two identified endpoints in a flow topology response, serialized with the fixed
 * type Flow. It carries an optional status, the data sources that reported it, identifying strings
 * and the FlowData for the edge. Every constructor validates both ids. The list and map fields
 * start empty and are omitted from JSON when empty, while data is omitted when null.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.rest.flow.FlowSegmentDataSource;
import com.melritix.lanet.server.rest.flow.StringsMap;

import java.util.ArrayList;
import java.util.List;

public class FlowSegment {

    /**
     * Constant discriminator returned by getType for every segment.
     */
    private final String type = "Flow";

    private final String id1;
    private final String id2;

    private FlowStatus status;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<FlowSegmentDataSource> source = new ArrayList<>();

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private StringsMap identifier = new StringsMap();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private FlowData data;

    /**
     * Leaves status and data null, and keeps source and identifier as their empty defaults.
     */
    public FlowSegment(String id1, String id2) {
        ValidationUtils.checkEmptyString(id1);
        ValidationUtils.checkEmptyString(id2);
        this.id1 = id1;
        this.id2 = id2;
    }

    /**
     * This form keeps identifier at its empty default.
     */
    public FlowSegment(String id1, String id2, FlowStatus status, List<FlowSegmentDataSource> source, FlowData data) {
        ValidationUtils.checkEmptyString(id1);
        ValidationUtils.checkEmptyString(id2);
        this.id1 = id1;
        this.id2 = id2;
        this.status = status;
        // The caller's list is stored as given, replacing the empty default, so later changes to
        // that list show through getSource.
        this.source = source;
        this.data = data;
    }

    public FlowSegment(String id1, String id2, FlowStatus status, List<FlowSegmentDataSource> source,
                       StringsMap identifier, FlowData data) {
        ValidationUtils.checkEmptyString(id1);
        ValidationUtils.checkEmptyString(id2);
        this.id1 = id1;
        this.id2 = id2;
        this.status = status;
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getId1() {
        return id1;
    }

    public String getId2() {
        return id2;
    }

    public FlowStatus getStatus() {
        return status;
    }

    public void setStatus(FlowStatus status) {
        this.status = status;
    }

    public List<FlowSegmentDataSource> getSource() {
        return source;
    }

    public StringsMap getIdentifier() {
        return identifier;
    }

    public FlowData getData() {
        return data;
    }

    public void setData(FlowData data) {
        this.data = data;
    }

    /**
     * Lists every property through its getter, including the nested data's own toString.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[type=" + getType() + ", id1=" + getId1() + ", id2=" + getId2() + ", status=" + getStatus() + ", source=" + getSource() + ", identifier=" + getIdentifier() + ", data=" + getData() + "]";
    }

}
