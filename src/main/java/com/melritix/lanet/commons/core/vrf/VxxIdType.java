/*
 * Lists four identifier kinds, each paired with a fixed string key that getKey returns exactly as
 * the constructor set it.
 */
package com.melritix.lanet.commons.core.vrf;

import java.io.Serializable;

public enum VxxIdType implements Serializable {
    VPN_ID("VpnId"),
    VRF_SERVICE_ID("VrfServiceId"),
    VRF_INPUT_ID("VrfInputId"),
    VN_ID("VnId");

    String key;

    VxxIdType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
