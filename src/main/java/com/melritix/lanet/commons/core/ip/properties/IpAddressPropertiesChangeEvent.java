/*
 * Event that carries the list of change operations behind a properties change; the list reference
 * is stored and returned as given, without copying.
 */
package com.melritix.lanet.commons.core.ip.properties;

import java.util.EventObject;
import java.util.List;

public class IpAddressPropertiesChangeEvent extends EventObject {

    private final List<IpAddressPropertyChangeOp> changes;
    
    public IpAddressPropertiesChangeEvent(Object source, List<IpAddressPropertyChangeOp> changes) {
        super(source);
        this.changes = changes;
    }
    
    public List<IpAddressPropertyChangeOp> getChanges() {
        return changes;
    }
    
}
