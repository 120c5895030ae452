/*
 * Copies an InfoElementResource into a view once, at construction. Every field except href is
 * final, so only href can change later, through setHref.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

/**
 * REST view of one info element. The label is the resource's custom label when one was set, else
 * its default label. href is left out while null.
 */
public class InfoElementResponse {

    /**
     * With NON_NULL, a response built from a resource that has no href leaves the key out instead
     * of writing null; setHref can add it later.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String href;
    private final String id;
    private final String enterpriseNumber;
    private final String fieldId;
    private final String name;
    private final String infoElementType;
    private final String semanticType;
    private final String label;
    private final String units;

    /**
     * The resource must not be null: it is read without a check, so null throws
     * NullPointerException.
     */
    public InfoElementResponse(InfoElementResource resource) {
        this.href = resource.getHref();
        this.id = resource.getId();
        this.enterpriseNumber = resource.getEnterpriseNumber();
        this.fieldId = resource.getFieldId();
        this.name = resource.getName();
        this.infoElementType = resource.getInfoElementType();
        this.semanticType = resource.getSemanticType();
        // A non-null custom label wins. With a null label and a default label of "Bytes", label
        // becomes "Bytes". An empty custom label still wins, since only null is tested.
        this.label = resource.getLabel() != null ? resource.getLabel() : resource.getDefaultLabel();
        this.units = resource.getUnits();
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getId() {
        return id;
    }

    public String getEnterpriseNumber() {
        return enterpriseNumber;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public String getInfoElementType() {
        return infoElementType;
    }

    public String getSemanticType() {
        return semanticType;
    }

    public String getLabel() {
        return label;
    }

    public String getUnits() {
        return units;
    }
}
