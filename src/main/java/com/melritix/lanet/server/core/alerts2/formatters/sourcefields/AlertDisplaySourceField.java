/*
 * Read-only contract for one alert source field: its type, label, display text and a raw payload
 * for serialization.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

public interface AlertDisplaySourceField
{
    AlertDisplaySourceFieldType getType();

    String getLabel();

    String getDisplayValue();

    Object getRawValue();
}
