package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

/**
 * Context for a named ACL block ("ip access-list standard|extended <name>"). The remark and rule
 * lines that follow are added to its ACL as they are read, so nothing is left to submit when the
 * block ends.
 */
public class AclContext implements IRunningConfigContext {
    private final Acl acl;

    /**
     * @throws IllegalArgumentException if acl is null.
     */
    public AclContext(Acl acl) {
        if (acl == null) {
            throw new IllegalArgumentException("acl is null");
        }
        this.acl = acl;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.NAMED_ACL;
    }

    public Acl getAcl() {
        return acl;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        // Every line of the block was applied when it was read.
    }
}
