/*
 * Carries a saved filter sent by a client: its name, description, public flag and the filter
 * elements it is made of. Jackson builds it through the no-argument constructor and setters and
 * ignores unknown fields. The composedFilter list is never null, because the field starts as an
 * empty list and the setter replaces null with a new empty list.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved filter to create or update: its name, description, whether other users may use it, and
 * the filter elements it is made of.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SavedFilterRequest {

    private String name;
    private String description;
    /**
     * The field, getter and setter all carry the JSON name isPublic, so the property keeps that
     * name instead of the bean name public that an isPublic() getter would give.
     */
    @JsonProperty("isPublic")
    private boolean isPublic;
    private List<FilterElementRequest> composedFilter = new ArrayList<>();

    public SavedFilterRequest() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("isPublic")
    public boolean isPublic() {
        return isPublic;
    }

    @JsonProperty("isPublic")
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public List<FilterElementRequest> getComposedFilter() {
        return composedFilter;
    }

    public void setComposedFilter(List<FilterElementRequest> composedFilter) {
        // A null list, including an explicit JSON null, becomes an empty list, so callers can
        // iterate getComposedFilter without a null check.
        this.composedFilter = composedFilter != null ? composedFilter : new ArrayList<>();
    }
}
