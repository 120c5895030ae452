/*
 * Carries an identifier while the context is in the IP SLA type state, exposed through getId;
 * finishing the state submits no change to the ConfigChanger.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class IpSlaTypeContext implements IRunningConfigContext {

    /**
     * Final and assigned only in the constructor, so getId always returns the value passed there.
     */
    private final String id;

    public IpSlaTypeContext(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.IP_SLA_TYPE;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        //nothing to do for now
    }
}
