/*
 * Property-grid entry for one IP SLA property type. It takes its name, description, value class
 * and category from that type and holds its own value instead of using the superclass's. A value
 * change event fires only when the new value differs from the old one.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.jidesoft.grid.Property;
import com.jidesoft.swing.JideSwingUtilities;

public class IpSlaProperty extends Property {

    private IpSlaProperties.IpSlaPropertyType ipslaPropertyType;
    private Object value;

    /**
     * Creates a read-only property with no value yet, so hasValue returns false.
     */
    public IpSlaProperty(IpSlaProperties.IpSlaPropertyType ipslaPropertyType) {
        super(ipslaPropertyType.getName(), ipslaPropertyType.getDescription(), ipslaPropertyType.getClassType(), ipslaPropertyType.getCategory());
        this.ipslaPropertyType = ipslaPropertyType;
        this.value = null;
        setEditable(false);
    }

    public IpSlaProperty(IpSlaProperties.IpSlaPropertyType ipslaPropertyType, Object value, boolean isEditable) {
        super(ipslaPropertyType.getName(), ipslaPropertyType.getDescription(), ipslaPropertyType.getClassType(), ipslaPropertyType.getCategory());
        this.ipslaPropertyType = ipslaPropertyType;
        this.value = value;
        setEditable(isEditable);
    }

    public IpSlaProperties.IpSlaPropertyType getIpslaPropertyType() {
        return ipslaPropertyType;
    }

    @Override
    public void setValue(Object value) {
        Object old = getValue();
        // JideSwingUtilities.equals compares the old and new values, so setting the same value
        // again fires no change event.
        if (!JideSwingUtilities.equals(old, value)) {
            this.value = value;
            firePropertyChange("value", old, value);
        }
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    public boolean hasValue() {
        return this.value != null;
    }
}
