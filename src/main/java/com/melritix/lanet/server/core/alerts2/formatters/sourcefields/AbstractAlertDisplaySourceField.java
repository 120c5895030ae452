/*
 * Base for alert source fields: holds a fixed type, label and display value, and leaves
 * getRawValue to each subclass. The two-argument constructor copies the label from the type's enum
 * entry, so a DEVICE field is labelled "Device" unless a subclass passes its own label.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.melritix.commons.util.ValidationUtils;

public abstract class AbstractAlertDisplaySourceField implements AlertDisplaySourceField
{
    private final AlertDisplaySourceFieldType type;
    private final String label;
    private final String displayValue;

    AbstractAlertDisplaySourceField(AlertDisplaySourceFieldType type, String displayValue)
    {
        this(type, type.getLabel(), displayValue);
    }

    AbstractAlertDisplaySourceField(AlertDisplaySourceFieldType type, String label, String displayValue)
    {
        // All three values go through the ValidationUtils checks before any field is assigned.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkEmptyString(label);
        ValidationUtils.checkEmptyString(displayValue);

        this.type = type;
        this.label = label;
        this.displayValue = displayValue;
    }

    @Override public AlertDisplaySourceFieldType getType()
    {
        return type;
    }

    @Override public String getLabel()
    {
        return label;
    }

    @Override public String getDisplayValue()
    {
        return displayValue;
    }
}
