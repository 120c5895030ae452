/*
 * Immutable, serializable value describing a network equipment vendor by its display name, its
 * vendor OID and a second OID used for serial numbers. The name constants list recognized vendor
 * names, with deprecated older spellings beside the current ones. UNKNOWN and NON_SNMP are
 * ready-made instances that both use the SNMP private-enterprises prefix 1.3.6.1.4.1 for both
 * OIDs. Equality and hashing use all three fields, so two vendors with the same name but different
 * OIDs are distinct.
 */
package com.melritix.lanet.commons.device.vendor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class Vendor implements Serializable {

    public final static String ALCATEL_NAME = "Alcatel";
    public final static String CISCO_NAME = "Cisco";
    public final static String HP_NAME = "HP";
    public final static String NON_SNMP_NAME = "Non-SNMP";
    /**
     * Deprecated spellings sit next to the current constant for the same vendor; prefer the
     * current one.
     */
    @Deprecated
    public final static String HP_LEGACY_NAME = "Hewlett-Packard";
    public final static String JUNIPER_NAME = "Juniper";
    public final static String EXTREME_NAME = "ExtremeNetworks";
    @Deprecated
    public final static String EXTREME_LEGACY_NAME = "Extreme";
    public final static String VIPTELA_NAME = "Viptela";
    public final static String NETSCALER_NAME = "NetScaler";
    public final static String PALO_ALTO_NETWORKS_NAME = "PaloAlto";
    @Deprecated
    public final static String PALO_ALTO_NETWORKS_LEGACY_NAME = "Palo Alto Networks";
    public final static String SILVER_PEAK_NAME = "SilverPeak";
    @Deprecated
    public final static String SILVER_PEAK_LEGACY_NAME = "Silverpeak";
    public final static String MERAKI_NAME = "Meraki";

    public static final Vendor UNKNOWN = new Vendor("Unknown", new Oid(1, 3, 6, 1, 4, 1), new Oid(1, 3, 6, 1, 4, 1));
    /**
     * Its name equals NON_SNMP_NAME, and it differs from UNKNOWN only in that name, so the two are
     * unequal.
     */
    public static final Vendor NON_SNMP = new Vendor("Non-SNMP", new Oid(1, 3, 6, 1, 4, 1), new Oid(1, 3, 6, 1, 4, 1));

    private final String vendorName;
    private final Oid vendorOid;
    private final Oid vendorSerialOid;

    public Vendor(final String vendorName, final Oid vendorOid, final Oid vendorSerialOid) {
        // Construction requires a non-empty name and both OIDs, so each instance carries all three
        // fields.
        ValidationUtils.checkEmptyString(vendorName);
        ValidationUtils.checkNull(vendorOid);
        ValidationUtils.checkNull(vendorSerialOid);

        this.vendorName = vendorName;
        this.vendorOid = vendorOid;
        this.vendorSerialOid = vendorSerialOid;
    }

    public String getVendorName() {
        return vendorName;
    }

    public Oid getVendorOid() {
        return vendorOid;
    }

    public Oid getVendorSerialOid() {
        return vendorSerialOid;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal vendors always share a hash code.
        return Objects.hash(vendorName, vendorOid, vendorSerialOid);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // Vendor and equals stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Vendor vendorObject = (Vendor) obj;
        return Objects.equals(this.vendorName, vendorObject.vendorName)
                && Objects.equals(this.vendorOid, vendorObject.vendorOid)
                && Objects.equals(this.vendorSerialOid, vendorObject.vendorSerialOid);
    }

    @Override
    public String toString() {
        return "Vendor [vendorName=" + vendorName + ", vendorOid=" + vendorOid + ", vendorSerialOid=" + vendorSerialOid + "]";
    }

}
