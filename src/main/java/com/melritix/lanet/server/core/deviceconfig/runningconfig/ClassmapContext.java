/*
 * Holds the model Class entity while the running-config context is in the class-map state,
 * reporting CLASSMAP as its state and exposing the entity through a getter and setter. Finishing
 * the state submits no change to the ConfigChanger.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class ClassmapContext implements IRunningConfigContext {

    /**
     * Fully qualified because the model entity is named Class, which would otherwise resolve to
     * java.lang.Class.
     */
    private com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;

    public ClassmapContext(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.CLASSMAP;
    }

    public com.melritix.lanet.commons.core.deviceconfig.model.entity.Class getClazz() {
        return clazz;
    }

    public void setClazz(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        //nothing to do for now
    }
}
