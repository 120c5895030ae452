/*
 * Carries the query parameters for raw flow segment data: a time range, two ids, a direction, an
 * application name, a result count, a sort value, an optional flex string and the data sources.
 * Values are set once through the full constructor and read back through getters, with no setters.
 * equals, hashCode and toString all cover the same eleven fields, so two requests with equal
 * values compare and hash alike.
 */
package com.melritix.lanet.server.rest.flow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RawFlowSegmentsRequest {

    private String start;
    private String end;
    /**
     * Fixed at "Flow" for every instance and exposed through getType, so serialized requests
     * always carry this type.
     */
    private final String type = "Flow";
    private String id1;
    private String id2;
    private String direction;
    private String applicationName;
    private int resultCount;
    private String sortValue;
    /**
     * Jackson leaves flexString out of the serialized JSON when it is null, rather than writing a
     * null value.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String flexString;

    private List<FlowSegmentDataSource> source;

    public RawFlowSegmentsRequest() {
    }

    /**
     * Stores every argument as given with no null or range checks; the type field is not a
     * parameter because it is constant.
     */
    public RawFlowSegmentsRequest(String start, String end, String id1, String id2, String direction, String applicationName, int resultCount, String sortValue, String flexString,
                                  List<FlowSegmentDataSource> source) {
        this.start = start;
        this.end = end;
        this.id1 = id1;
        this.id2 = id2;
        this.direction = direction;
        this.applicationName = applicationName;
        this.resultCount = resultCount;
        this.sortValue = sortValue;
        this.flexString = flexString;
        this.source = source;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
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

    public String getDirection() {
        return direction;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getResultCount() {
        return resultCount;
    }

    public String getSortValue() {
        return sortValue;
    }

    public String getFlexString() {
        return flexString;
    }

    public List<FlowSegmentDataSource> getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        // Starts at 3 and, for each field in turn, multiplies the running value by 23 and adds
        // that field's hash. Objects.hashCode gives 0 for null, and resultCount adds its int value
        // directly. Because each step multiplies, the order of fields matters: with all other
        // hashes 0, swapping id1 and id2 changes the result.
        int hash = 3;
        hash = 23 * hash + Objects.hashCode(this.start);
        hash = 23 * hash + Objects.hashCode(this.end);
        hash = 23 * hash + Objects.hashCode(this.type);
        hash = 23 * hash + Objects.hashCode(this.id1);
        hash = 23 * hash + Objects.hashCode(this.id2);
        hash = 23 * hash + Objects.hashCode(this.direction);
        hash = 23 * hash + Objects.hashCode(this.applicationName);
        hash = 23 * hash + this.resultCount;
        hash = 23 * hash + Objects.hashCode(this.sortValue);
        hash = 23 * hash + Objects.hashCode(this.flexString);
        hash = 23 * hash + Objects.hashCode(this.source);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing runtime classes means a subclass instance is never equal to a plain
        // RawFlowSegmentsRequest, even with identical field values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RawFlowSegmentsRequest other = (RawFlowSegmentsRequest) obj;
        if (!Objects.equals(this.start, other.start)) {
            return false;
        }
        if (!Objects.equals(this.end, other.end)) {
            return false;
        }
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (!Objects.equals(this.id1, other.id1)) {
            return false;
        }
        if (!Objects.equals(this.id2, other.id2)) {
            return false;
        }
        if (!Objects.equals(this.direction, other.direction)) {
            return false;
        }
        if (!Objects.equals(this.applicationName, other.applicationName)) {
            return false;
        }
        // resultCount is a primitive, so it is compared with != instead of Objects.equals.
        if (this.resultCount != other.resultCount) {
            return false;
        }
        if (!Objects.equals(this.sortValue, other.sortValue)) {
            return false;
        }
        if (!Objects.equals(this.flexString, other.flexString)) {
            return false;
        }
        if (!Objects.equals(this.source, other.source)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Reads through the getters, so nulls print as "null" and the list prints using its own
        // toString.
        return getClass().getSimpleName() + '[' +
                "start=" + getStart() +
                ", end=" + getEnd() +
                ", type=" + getType() +
                ", id1=" + getId1() +
                ", id2=" + getId2() +
                ", direction=" + getDirection() +
                ", applicationName=" + getApplicationName() +
                ", resultCount=" + getResultCount() +
                ", sortValue=" + getSortValue() +
                ", flexString=" + getFlexString() +
                ", source=" + getSource() + ']';
    }
}
