/*
 * Carries the identifier of one IP SLA entry while the context is in the IP SLA state; finishing
 * the state submits no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class IpSlaContext implements IRunningConfigContext {

    /**
     * Final, so it is fixed at construction and read only through getId.
     */
    private final String id;

    public IpSlaContext(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.IP_SLA;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        //nothing to do for now
    }
}
