/*
 * Holds the ObjectGroup being built while the OBJECT_GROUP config state is active. Finishing the
 * state submits no change, so the group is only available through getAcl.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class ObjectGroupContext implements IRunningConfigContext {
    private ObjectGroup objectGroup;

    public ObjectGroupContext( ObjectGroup acl ) {
        this.setObjectGroup( acl );
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.OBJECT_GROUP;
    }

    /**
     * Returns the object group, the same reference that was passed to the constructor or to
     * setObjectGroup.
     */
    public ObjectGroup getAcl() {
        return objectGroup;
    }

    public void setObjectGroup( ObjectGroup acl ) {
        this.objectGroup = acl;
    }

    /**
     * Does nothing; edits made to the held group are not submitted from here.
     */
    @Override
    public void finishConfigState( ConfigChanger configChanger ) throws InvalidChangeException {
    }
}
