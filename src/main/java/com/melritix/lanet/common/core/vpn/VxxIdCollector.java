package com.melritix.lanet.common.core.vpn;

import com.melritix.lanet.commons.core.vrf.VxxIdType;

/**
 * Object collecting all VPN, VRF and VN IDs found anywhere (flows, interfaces, nodes, ...).
 */
public interface VxxIdCollector {

    /**
     * The same number can be recorded separately under each type, since IDs are kept per type.
     */
    void addVxxId(int vxxId, VxxIdType type);

    void addVxxIdCollectorListener(VxxIdCollectorListener listener);

    void removeVxxIdCollectorListener(VxxIdCollectorListener listener);
}
