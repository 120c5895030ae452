/*
 * Kinds of discovery job, each with an API string from getApiName; for example, SEED_DEVICE gives
 * "seedDevice".
 */
package com.melritix.lanet.commons.core.discovery;

public enum DiscoveryJobType {
    APICEM ("apicem"),
    VIPTELA ("viptela"),
    SEED_DEVICE ("seedDevice"),
    IP_RANGE ("ipRange"),
    AUTO ("auto");

    private final String name;
    DiscoveryJobType (String name) {
        this.name = name;
    }

    public String getApiName() {
        return name;
    }
}
