/*
 * Switch interface whose stats object is a PortQosInterfaceStats built from an INTERFACE-type
 * instance identifier on the same index and the owning Interfaces set, which holds the port QoS
 * counter map.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;

public class PortQoSInterface extends BaseSwitchInterface<PortQosInterfaceStats> {
    public PortQoSInterface(Router router, ObjectIndex ifIndex, SwitchportConfig switchportConfig, Interfaces interfaces) {
        super(router, ifIndex, switchportConfig, 
                new PortQosInterfaceStats(new InstanceIdentifier(ifIndex, InstanceIdentifier.InstanceType.INTERFACE), interfaces));
    }
}
