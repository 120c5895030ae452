/*
 * Names three SNMP object identifiers of 12 subidentifiers under the prefix ending 41, with last
 * values 1, 2 and 4. Each Oid is built once at enum initialization. getOid and toString both use
 * that stored instance.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum NsRootMib implements OidContainer {
    resCpuUsage                                     (1, 3, 6, 1, 4, 1, 5951, 4, 1, 1, 41, 1),
    resMemUsage                                     (1, 3, 6, 1, 4, 1, 5951, 4, 1, 1, 41, 2),
    memSizeMB                                       (1, 3, 6, 1, 4, 1, 5951, 4, 1, 1, 41, 4),
    ;

    private final Oid oid;

    NsRootMib(Integer ... subidentifiers) {
        this.oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return this.oid;
    }

    @Override
    public String toString() {
        return this.oid.format();
    }

}
