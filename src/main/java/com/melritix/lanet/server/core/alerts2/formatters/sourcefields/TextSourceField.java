/*
 * Free-text alert source field labelled by the caller, whose raw value is the same string as its
 * display value.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

public class TextSourceField extends AbstractAlertDisplaySourceField
{
    public TextSourceField(String value, String label)
    {
        super(AlertDisplaySourceFieldType.TEXT, label, value);
    }

    @Override
    public Object getRawValue()
    {
        return getDisplayValue();
    }
}
