/*
 * A labelled numeric value with optional units. The argument constructors and setters require a
 * label that passes checkEmptyString and a non-null value, and leave units unchecked. The no-arg
 * constructor skips these checks and leaves label and value null.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

public class NumericMetadataResponse {
    private String label;
    private Number value;
    private String units;

    public NumericMetadataResponse() {
    }


    /**
     * Delegates with null units, so the same validation applies.
     */
    public NumericMetadataResponse(String label, Number value) {
        this(label, value, null);
    }

    public NumericMetadataResponse(String label, Number value, String units) {
        ValidationUtils.checkEmptyString(label);
        ValidationUtils.checkNull(value);
        this.label = label;
        this.value = value;
        this.units = units;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        ValidationUtils.checkEmptyString(label);
        this.label = label;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        ValidationUtils.checkNull(value);
        this.value = value;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
