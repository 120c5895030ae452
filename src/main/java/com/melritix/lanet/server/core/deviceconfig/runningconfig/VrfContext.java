package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

/**
 * Context for a VRF block. It always holds a non-null Vrf, because both the constructor and setVrf
 * reject null.
 */
public class VrfContext implements IRunningConfigContext {
    private Vrf vrf;

    /**
     * Constructor for setting the vrf.
     *
     * @param vrf the vrf.
     * @throws IllegalArgumentException if vrf is null.
     */
    public VrfContext(Vrf vrf) {
        if (vrf == null) {
            throw new IllegalArgumentException("vrf is null");
        }
        this.vrf = vrf;
    }

    @Override
    public ConfigState getConfigState() {
        // Reports VRF so callers can tell this context apart from the interface, ACL and map
        // contexts.
        return ConfigState.VRF;
    }

    /**
     * Gets the vrf of this context.
     *
     * @return the vrf of this vrfContext.
     */
    public Vrf getVrf() {
        return vrf;
    }

    /**
     * Sets the vrf with the provided vrf.
     *
     * @param vrf the vrf to set
     * @throws IllegalArgumentException if vrf is null.
     */
    public void setVrf(Vrf vrf) {
        if (vrf == null) {
            throw new IllegalArgumentException("vrf is null");
        }
        this.vrf = vrf;

    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
    }
}
