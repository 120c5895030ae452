/*
 * Copies one AlertDisplaySourceField into a JSON view holding its type as text, a label, a display
 * value and the raw value. Only the field itself is null-checked.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;

public class AlertSourceFieldResponse {

    private String type;
    private String label;
    private String displayValue;
    private Object rawValue;

    public AlertSourceFieldResponse(AlertDisplaySourceField field) {
        ValidationUtils.checkNull(field);

        this.type = field.getType().name();
        this.label = field.getLabel();
        this.displayValue = field.getDisplayValue();
        // Kept as Object, so Jackson serializes it according to its runtime type.
        this.rawValue = field.getRawValue();
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public Object getRawValue() {
        return rawValue;
    }
}
