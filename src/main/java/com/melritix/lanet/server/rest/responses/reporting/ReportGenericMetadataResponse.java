package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

/**
 * A labelled free-text metadata entry ("Site", "Warning", "Bin Interval", ...). The value may be null.
 */
public class ReportGenericMetadataResponse {
    private String label;
    private String value;

    public ReportGenericMetadataResponse() {
    }

    public ReportGenericMetadataResponse(String label, String value) {
        ValidationUtils.checkEmptyString(label);
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
