/*
 * Holds the device name shown in the routing property table. setValue stores the value and fires a
 * "value" change only when JideSwingUtilities.equals says it differs from the old one; hasValue is
 * false while the value is null.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.properties;

import com.jidesoft.grid.Property;
import com.jidesoft.swing.JideSwingUtilities;

public class DeviceNameProperty extends Property {
    private Object value;

    public DeviceNameProperty() {
        super("Device Name","The device hostname");
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        Object old = getValue();
        if (!JideSwingUtilities.equals(old, value)) {
            this.value = value;
            firePropertyChange("value", old, value);
        }
    }

    public boolean hasValue() {
        return value != null;
    }

}
