package com.melritix.lanet.server.device.vendor;

import com.melritix.lanet.commons.core.snmp.Oid;

/**
 * Each constant wraps one Oid built once at class load, and toString prints it through that Oid's
 * format.
 */
public enum BaseSnmpOID {
    /*Prefix of the private enterprises subtree under which vendor OIDs live*/
    vendor_enterprise_id(1, 3, 6, 1, 4, 1);

    private final Oid oid;

    BaseSnmpOID(Integer... subidentifiers) {
        oid = new Oid(subidentifiers);
    }

    public Oid getOid() {
        return oid;
    }

    @Override
    public String toString() {
        return oid.format();
    }
}
