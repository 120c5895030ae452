/*
 * One node in a tree of flex search fields, holding a field name, its full path and a list of
 * child nodes of the same type. Leaves have an empty children list, and nesting depth is limited
 * only by the data supplied.
 */
package com.melritix.lanet.server.rest.responses.flexsearch;

import java.util.ArrayList;
import java.util.List;

public class SingleFlexSearchNodeResponse {
    private String fieldName;
    private String fullPath;
    private List<SingleFlexSearchNodeResponse> children;

    /**
     * The no-argument path starts with an empty, non-null children list, so a node that gets no
     * children still serializes an empty list.
     */
    public SingleFlexSearchNodeResponse() {
        this.children = new ArrayList<>();
    }

    /**
     * Children are copied into a new ArrayList, so later edits to the caller's list do not change
     * this node; a null children argument throws NullPointerException from addAll.
     */
    public SingleFlexSearchNodeResponse(String fieldName, String fullPath, List<SingleFlexSearchNodeResponse> children) {
        this.fieldName = fieldName;
        this.fullPath = fullPath;
        this.children = new ArrayList<>();
        this.children.addAll(children);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public List<SingleFlexSearchNodeResponse> getChildren() {
        return children;
    }

    /**
     * The setter replaces the list with the given reference and does not copy it, so it may also
     * set null.
     */
    public void setChildren(List<SingleFlexSearchNodeResponse> children) {
        this.children = children;
    }
}
