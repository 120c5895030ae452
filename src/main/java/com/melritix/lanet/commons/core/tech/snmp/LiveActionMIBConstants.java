/*
 * Builds the SNMP object identifiers for LiveAction's enterprise subtree. Each constant is made by
 * appending to the one before it, so declaration order matters.
 */
package com.melritix.lanet.commons.core.tech.snmp;

import com.melritix.lanet.commons.core.snmp.Oid;

/**
 * LiveAction MIB definition
 */
public class LiveActionMIBConstants {

    public static final int LIVEACTION_ENTERPRISE_NUMBER = 35874;

    // LiveAction data
    public static final Oid PRIVATE_ENTERPRISE_ROOT_OID = new Oid(1, 3, 6, 1, 4, 1);
    /**
     * 35874 is the enterprise number under the private enterprises arc.
     */
    public static final Oid LIVEACTION_ROOT_OID = PRIVATE_ENTERPRISE_ROOT_OID.append(LIVEACTION_ENTERPRISE_NUMBER);

    // LiveNX data
    public static final Oid LIVENX_ROOT_OID = LIVEACTION_ROOT_OID.append(1);
    public static final Oid LIVENX_ALERTS_ROOT_OID = LIVENX_ROOT_OID.append(1);

    public static final Oid LIVENX_ALERTS_NOTIFICATION_OID = LIVENX_ALERTS_ROOT_OID.append(1);
}
