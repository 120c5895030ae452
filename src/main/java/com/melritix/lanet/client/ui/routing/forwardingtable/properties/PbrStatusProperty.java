/*
 * Holds the name of the Policy-Based Routing route map applied to the selected interface, shown as
 * the "Route Map Applied" row. setValue updates the value and fires a "value" change only for a
 * differing value; null reads as no value.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.properties;

import com.jidesoft.grid.Property;
import com.jidesoft.swing.JideSwingUtilities;

public class PbrStatusProperty extends Property {
    private Object value;

    public PbrStatusProperty() {
        super("Route Map Applied","The name of the applied Policy-Based Routing Route Map");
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
