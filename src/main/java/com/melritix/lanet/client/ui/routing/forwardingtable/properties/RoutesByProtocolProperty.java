/*
 * Holds a route count for one routing protocol, in a row named by that protocol's short display
 * name. The panel reads getRoutingProtocol to pick the count from a protocol-grouped forwarding
 * table, and the table model reads it to tint the row's swatch icon.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.properties;

import com.jidesoft.grid.Property;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

public class RoutesByProtocolProperty extends Property {
    private Object value;
    private RoutingProtocol routingProtocol;

    public RoutesByProtocolProperty(RoutingProtocol routingProtocol) {
        // routingProtocol must be non-null, since toString is called on it to build the
        // description.
        super(RoutingProtocol.getShortDisplayNameForEnum(routingProtocol), "Total Number of Routes for protocol " + routingProtocol.toString());
        this.routingProtocol = routingProtocol;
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

    public RoutingProtocol getRoutingProtocol() {
        return routingProtocol;
    }
}
