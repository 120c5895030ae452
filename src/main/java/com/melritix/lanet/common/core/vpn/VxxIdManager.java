package com.melritix.lanet.common.core.vpn;

import com.melritix.lanet.commons.core.vrf.VxxIdType;

import java.util.Set;

/**
 * Object persisting received VPN IDs
 */
public interface VxxIdManager extends VxxIdCollectorListener {

    /**
     * Get all received VPN IDs.
     *
     * @return Received VPN IDs.
     */
    public Set<Integer> getVxxIds();

    /**
     * Get all received VPN IDs for a certain type.
     *
     * @param type the VxxIdType to filter with
     * @return Received VPN IDs.
     */
    public Set<Integer> getVxxIds(VxxIdType type);
}
