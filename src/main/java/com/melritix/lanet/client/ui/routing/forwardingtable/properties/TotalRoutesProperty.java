/*
 * Holds the total route count for a device or interface, with one per-protocol child row for each
 * display protocol attached by the panel. setValue fires a "value" change only when the count
 * differs, and null means no count.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.properties;

import com.jidesoft.grid.Property;
import com.jidesoft.swing.JideSwingUtilities;

public class TotalRoutesProperty extends Property {
    private Object value;

    public TotalRoutesProperty() {
        super("Total Routes","The total number of routes by protocol");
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
