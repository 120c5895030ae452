/*
 * Holds an IpFlowTopTalkers entity while the context is in the IP flow top-talkers state;
 * finishing the state submits no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class IpFlowTopTalkersContext implements IRunningConfigContext {

    private IpFlowTopTalkers flowTopTalkers;

    /**
     * Leaves the entity null, so getFlowTopTalkers returns null until setFlowTopTalkers supplies
     * one.
     */
    public IpFlowTopTalkersContext() {
        //nohing to do
    }

    /**
     * Stores the given entity directly, so no separate setter call is needed.
     */
    public IpFlowTopTalkersContext(IpFlowTopTalkers flowTopTalkers) {
        this.flowTopTalkers = flowTopTalkers;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.IP_FLOW_TOP_TALKERS;
    }

    public IpFlowTopTalkers getFlowTopTalkers() {
        return flowTopTalkers;
    }

    public void setFlowTopTalkers(IpFlowTopTalkers flowTopTalkers) {
        this.flowTopTalkers = flowTopTalkers;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        //nothing to do
    }
}
