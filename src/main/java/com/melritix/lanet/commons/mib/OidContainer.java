/*
 * Lets callers take an Oid from any of these identifier enums alike.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public interface OidContainer {

    Oid getOid();
}
