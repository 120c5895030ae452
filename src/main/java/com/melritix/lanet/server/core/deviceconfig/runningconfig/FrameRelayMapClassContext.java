/*
 * Holds the FrameRelayMapClass entity while the context is in the frame-relay map-class state.
 * Callers read or replace it through the getter and setter, and finishing the state submits
 * nothing to the ConfigChanger.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class FrameRelayMapClassContext implements IRunningConfigContext {

    private FrameRelayMapClass mapClass;

    /**
     * Stores the given entity as is; a null argument is kept and later returned by getMapClass.
     */
    public FrameRelayMapClassContext(FrameRelayMapClass mapClass) {
        this.mapClass = mapClass;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.FRAME_RELAY_MAPCLASS;
    }

    public FrameRelayMapClass getMapClass() {
        return mapClass;
    }

    public void setMapClass(FrameRelayMapClass mapClass) {
        this.mapClass = mapClass;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        //nothing to do for now
    }
}
