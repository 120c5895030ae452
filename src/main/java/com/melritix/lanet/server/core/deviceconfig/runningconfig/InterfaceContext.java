/*
 * Tracks which interface is being configured while the context is in the interface state. It pairs
 * the interface name with an InterfaceRelation that callers attach later through its setter.
 * Finishing the state submits no change to the ConfigChanger.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class InterfaceContext implements IRunningConfigContext {

    private String interfaceName;
    /**
     * Not set by the constructor, so getInterfaceRelation returns null until setInterfaceRelation
     * is called.
     */
    private InterfaceRelation interfaceRelation;

    public InterfaceContext(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.INTERFACE;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public InterfaceRelation getInterfaceRelation() {
        return interfaceRelation;
    }

    public void setInterfaceRelation(InterfaceRelation interfaceRelation) {
        this.interfaceRelation = interfaceRelation;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        //nothing to do for now
    }
}
