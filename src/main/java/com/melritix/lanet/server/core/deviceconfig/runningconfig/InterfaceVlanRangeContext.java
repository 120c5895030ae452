/*
 * Records an interface name and a VLAN name while the context is in the interface VLAN-range
 * state; finishing the state submits no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class InterfaceVlanRangeContext implements IRunningConfigContext {

    private String interfaceName;
    /**
     * Assigned only by the constructor and, unlike the interface name, given no setter here, so it
     * keeps the value passed at construction.
     */
    private String vlanName;

    public InterfaceVlanRangeContext(String interfaceName, String vlanName) {
        this.interfaceName = interfaceName;
        this.vlanName = vlanName;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.INTERFACE_VLAN_RANGE;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getVlanName() {
        return vlanName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        //nothing to do for now
    }
}
