package com.melritix.lanet.common.core.vpn;

import com.melritix.lanet.commons.core.vrf.VxxIdType;

/**
 * Listener for {@link VxxIdCollector}.
 */
public interface VxxIdCollectorListener {

    /**
     * Called when a new vxx id has been added.
     *
     * @param vxxId the added vxx id.
     * @param type the type of added VPN, VRF or VN ID.
     */
    void vxxIdAdded(int vxxId, VxxIdType type);
}
