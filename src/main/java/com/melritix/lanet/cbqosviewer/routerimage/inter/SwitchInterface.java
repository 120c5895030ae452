/*
 * Models a switch port interface by pairing its ifIndex and switchport configuration with a
 * BaseSwitchInterfaceStats object for its counters.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;

public class SwitchInterface extends BaseSwitchInterface<BaseSwitchInterfaceStats> {

    public SwitchInterface(Router router, ObjectIndex ifIndex, SwitchportConfig switchportConfig) {
        // The stats identifier reuses the same ifIndex, typed INTERFACE.
        super(router, ifIndex, switchportConfig, new BaseSwitchInterfaceStats(new InstanceIdentifier(ifIndex, InstanceIdentifier.InstanceType.INTERFACE)));
    }
}
