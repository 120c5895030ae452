/*
 * Holds the "Routes Updated" row's text; unlike the other properties here, setValue stores an
 * empty string in place of null and fires no change event.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.properties;

import com.jidesoft.grid.Property;

public class RoutesUpdatedProperty extends Property {
    Object value;

    public RoutesUpdatedProperty() {
        super("Routes Updated","Last Update Time");
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        if (value == null) {
            this.value = "";
        } else this.value = value;
    }

}
